/* Stand-in for the maker's exemplar library (not the real library): reads the results of a custom report that has been run. */
package com.renlavex.sapio.commons.exemplar.report;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.List;

public class CustomReportUtil {
	private CustomReportUtil() {
	}

	/** A new list of the column's value in each row as text (null stays null), in row order. */
	public static List<String> getResultValueListCopy(CustomReport report, ReportColumn column) {
		List<String> list = new java.util.ArrayList<>();
		for (Object value : CustomReportUtils.getResultValueList(report, column)) {
			list.add(value == null ? null : value.toString());
		}
		return list;
	}

	/** A new list of the report's rows, each as its columns' field names to values. */
	public static List<java.util.Map<String, Object>> getResultFieldNameListCopy(CustomReport report) {
		return com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender.getListOfFieldsFromReportResult(report);
	}
}
