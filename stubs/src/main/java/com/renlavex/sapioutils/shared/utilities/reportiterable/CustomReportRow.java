/* Stand-in for the maker's plugin utilities (not the real library): one row of a report that has been run, read by data type and field. */
package com.renlavex.sapioutils.shared.utilities.reportiterable;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

public class CustomReportRow {
	private final CustomReport report;
	private final int row;

	CustomReportRow(CustomReport report, int row) {
		this.report = report;
		this.row = row;
	}

	/** The row's value of the column of that data type and field; null when the report has no such column. */
	public Object get(String dataTypeName, String dataFieldName) {
		for (ReportColumn c : report.getColumnList()) {
			if (dataTypeName.equalsIgnoreCase(c.getDataTypeName()) && dataFieldName.equalsIgnoreCase(c.getDataFieldName())) {
				return report.getResult(row, c.getColumnNumber() - 1);
			}
		}
		return null;
	}
}
