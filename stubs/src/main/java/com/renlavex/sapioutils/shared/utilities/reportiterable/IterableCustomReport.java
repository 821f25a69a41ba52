/* Stand-in for the maker's plugin utilities (not the real library): the rows of a report that has been run, one by one. */
package com.renlavex.sapioutils.shared.utilities.reportiterable;

import com.renlavex.api.report.CustomReport;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IterableCustomReport implements Iterable<CustomReportRow> {
	private final CustomReport report;

	public IterableCustomReport(CustomReport report) {
		this.report = report;
	}

	@Override
	public Iterator<CustomReportRow> iterator() {
		return new Iterator<>() {
			private int row;

			@Override
			public boolean hasNext() {
				return row < report.getRowCount();
			}

			@Override
			public CustomReportRow next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return new CustomReportRow(report, row++);
			}
		};
	}
}
