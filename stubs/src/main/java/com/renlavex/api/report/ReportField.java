/* Stand-in for the LIMS server API (not the real server): a field of a data type named in a custom report. */
package com.renlavex.api.report;

public class ReportField {
	final String dataTypeName;
	final String fieldName;

	public ReportField(String dataTypeName, String fieldName) {
		this.dataTypeName = dataTypeName;
		this.fieldName = fieldName;
	}
}
