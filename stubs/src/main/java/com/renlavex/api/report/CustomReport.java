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

	public ReportColumn addColumn(String dataTypeName, String fieldName) {
		ReportColumn column = new ReportColumn(dataTypeName, fieldName, columns.size() + 1);
		columns.add(column);
		return column;
	}

	public ReportTerm addTerm(String dataTypeName, String fieldName, int operator, Object value) {
		ReportTerm term = new ReportTerm(dataTypeName, fieldName, operator, value, null, null);
		rootTerm = rootTerm == null ? term : rootTerm;
		return term;
	}

	/** Joins two terms with AND (4) or OR (5); the joined term becomes the report's condition. */
	public ReportTerm combineTerms(ReportTerm left, int operator, ReportTerm right) {
		rootTerm = new ReportTerm(null, null, operator, null, left, right);
		return rootTerm;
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
