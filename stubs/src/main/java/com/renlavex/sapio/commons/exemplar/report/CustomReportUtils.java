/* Stand-in for the maker's exemplar library (not the real library): reads the results of a custom report that has been run. */
package com.renlavex.sapio.commons.exemplar.report;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.ArrayList;
import java.util.List;

public class CustomReportUtils {
	private CustomReportUtils() {
	}

	/** The column's value in each row of the report, in row order (none when the report has not been run). */
	public static List<Object> getResultValueList(CustomReport report, ReportColumn column) {
		List<Object> values = new ArrayList<>();
		for (int row = 0; row < report.getRowCount(); row++) {
			values.add(report.getResult(row, column.getColumnNumber() - 1));
		}
		return values;
	}
}
