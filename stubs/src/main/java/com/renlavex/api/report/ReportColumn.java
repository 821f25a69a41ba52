/* Stand-in for the LIMS server API (not the real server): a column of a custom report. */
package com.renlavex.api.report;

public class ReportColumn {
	final String dataTypeName;
	final String fieldName;
	final int columnNumber;
	int sortBy;

	ReportColumn(String dataTypeName, String fieldName, int columnNumber) {
		this.dataTypeName = dataTypeName;
		this.fieldName = fieldName;
		this.columnNumber = columnNumber;
	}

	/** 0 unsorted, 1 ascending, 2 descending. */
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	/** 1-based. */
	public int getColumnNumber() {
		return columnNumber;
	}
}
