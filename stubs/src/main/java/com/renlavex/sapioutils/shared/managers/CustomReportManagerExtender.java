/* Stand-in for the maker's plugin utilities (not the real library): helpers over the custom report manager. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.List;
import java.util.stream.Collectors;

public class CustomReportManagerExtender {
	private final CustomReportManager customReportManager;

	public CustomReportManagerExtender(CustomReportManager customReportManager) {
		this.customReportManager = customReportManager;
	}

	/** The stored report of that name, or null. */
	public CustomReport getCustomReport(User user, String reportName) throws RemoteException {
		return customReportManager.getCustomReport(user, reportName);
	}

	/** The report with its conditions replaced by one that selects exactly the records (of the first record's type). */
	public CustomReport changeCustomReport(CustomReport report, List<DataRecord> records) {
		report.removeAllTerms();
		String ids = records.stream().map(r -> r.getRecordId().toString()).collect(Collectors.joining(","));
		report.addTerm(records.isEmpty() ? report.getDataTypeNameList().get(0) : records.get(0).getDataTypeName(), "RecordId", 2,
				"{" + ids + "}");
		return report;
	}

	/** The rows of a report that has been run, each as its columns' field names to values. */
	public static List<java.util.Map<String, Object>> getListOfFieldsFromReportResult(CustomReport report) {
		List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
		List<com.renlavex.api.report.ReportColumn> columns = report.getColumnList();
		for (int row = 0; row < report.getRowCount(); row++) {
			java.util.Map<String, Object> fields = new java.util.HashMap<>();
			for (com.renlavex.api.report.ReportColumn column : columns) {
				fields.put(column.getDataFieldName(), report.getResult(row, column.getColumnNumber() - 1));
			}
			rows.add(fields);
		}
		return rows;
	}
}
