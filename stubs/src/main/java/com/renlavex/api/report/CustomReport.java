/* Stand-in for the LIMS server API (not the real server): a report of chosen fields of one data type, its conditions and, once run, its rows. */
package com.renlavex.api.report;

import java.util.ArrayList;
import java.util.List;

public class CustomReport {
	final List<ReportColumn> columns = new ArrayList<>();
	ReportTerm rootTerm;
	int pageNumber;
	int pageSize = -1;
	List<Object[]> rows = new ArrayList<>();

	/** What the client does with the report: shows its rows, or lets the user edit them and search. */
	public enum ReportType {
		SEARCH, EDITABLE_SEARCH
	}

	private String searchDataType;
	private ReportType reportType = ReportType.SEARCH;
	private String reportName;

	/** The data type whose records the report gives as rows. */
	public void setSearchDataType(String searchDataType) {
		this.searchDataType = searchDataType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportName() {
		return reportName;
	}

	public ReportColumn addColumn(String dataTypeName, String fieldName) {
		ReportColumn column = new ReportColumn(dataTypeName, fieldName, columns.size() + 1);
		columns.add(column);
		return column;
	}

	/** Adds a column made by the caller, after the others; a column with no field shows the records' RecordId. */
	public ReportColumn addColumn(ReportColumn column) {
		if (column.fieldName == null) {
			column.fieldName = "RecordId";
		}
		column.columnNumber = columns.size() + 1;
		columns.add(column);
		return column;
	}

	public ReportTerm addTerm(String dataTypeName, String fieldName, int operator, Object value) {
		ReportTerm term = new ReportTerm(dataTypeName, fieldName, operator, value, null, null);
		rootTerm = rootTerm == null ? term : rootTerm;
		return term;
	}

	/** Adds a column for each of the fields of the data type, in order. */
	public void addColumns(String dataTypeName, String[] fieldNames) {
		for (String fieldName : fieldNames) {
			addColumn(dataTypeName, fieldName);
		}
	}

	/** The report's columns, in order. */
	public List<ReportColumn> getColumnList() {
		return new ArrayList<>(columns);
	}

	public ReportTerm addTerm(ReportField field, int operator, Object value) {
		return addTerm(field.dataTypeName, field.fieldName, operator, value);
	}

	/** The report's condition, or null. */
	public ReportTerm getRootTerm() {
		return rootTerm;
	}

	/** Joins two terms with AND (4) or OR (5); the joined term becomes the report's condition. */
	public ReportTerm combineTerms(ReportTerm left, int operator, ReportTerm right) {
		rootTerm = new ReportTerm(null, null, operator, null, left, right);
		return rootTerm;
	}

	/** The data types of the report's columns, in column order. */
	public List<String> getDataTypeNameList() {
		List<String> names = new ArrayList<>();
		for (ReportColumn c : columns) {
			if (!names.contains(c.dataTypeName)) {
				names.add(c.dataTypeName);
			}
		}
		return names;
	}

	/** Drops the report's conditions. */
	public void removeAllTerms() {
		rootTerm = null;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The value at a row and 0-based column. */
	public Object getResult(int row, int column) {
		return rows.get(row)[column];
	}
}
