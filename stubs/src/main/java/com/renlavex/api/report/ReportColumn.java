/* Stand-in for the LIMS server API (not the real server): a column of a custom report. */
package com.renlavex.api.report;

public class ReportColumn {
	String dataTypeName;
	String fieldName;
	int columnNumber;
	int sortBy;

	ReportColumn(String dataTypeName, String fieldName, int columnNumber) {
		this.dataTypeName = dataTypeName;
		this.fieldName = fieldName;
		this.columnNumber = columnNumber;
	}

	/** A column of a data type's records (their RecordId) until a field is set; CustomReport.addColumn places it. */
	public ReportColumn() {
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public void setDataFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** 0 unsorted, 1 ascending, 2 descending. */
	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDataFieldName() {
		return fieldName;
	}

	/** The column's place in the report's rows, from 1 (the order columns were added in by default). */
	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
