/* Stand-in for the LIMS server API (not the real server): runs custom reports on the stand-in's store. */
package com.renlavex.api.report;

import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CustomReportManager {
	private final Server server;

	public CustomReportManager(Server server) {
		this.server = server;
	}

	/** The stored report of that name (Server.customReports), or null. */
	public CustomReport getCustomReport(User user, String reportName) throws RemoteException {
		return server.customReports.get(reportName);
	}

	/** The same, with the arguments the other way round, as some callers give them. */
	public CustomReport runCustomReport(User user, CustomReport report) throws RemoteException {
		return runCustomReport(report, user);
	}

	/**
	 * Runs the report. When its columns and conditions name several data types, their records are
	 * joined: each type to the first type before it that is its parent or child type (else the one
	 * just before it), a row for each pair of records that are parent and child.
	 */
	public CustomReport runCustomReport(CustomReport report, User user) throws RemoteException {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ");
		List<String> order = new ArrayList<>();
		for (ReportColumn c : report.columns) {
			String column = '"' + c.dataTypeName.toUpperCase() + "\".\"" + c.fieldName.toUpperCase() + '"';
			sql.append(c.columnNumber > 1 ? ", " : "").append(column);
			if (c.sortBy != 0) {
				order.add(column + (c.sortBy == 2 ? " DESC" : " ASC"));
			}
		}
		sql.append(fromWhere(report, types(report), params));
		if (!order.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(", ", order));
		}
		if (report.pageSize > 0) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(report.pageSize);
			params.add(report.pageSize * report.pageNumber);
		}
		report.rows = server.select(sql.toString(), params.toArray());
		return report;
	}

	/** The data types of the report's columns, then those only its conditions name. */
	private static List<String> types(CustomReport report) {
		List<String> types = report.getDataTypeNameList();
		if (report.rootTerm != null) {
			report.rootTerm.dataTypes(types);
		}
		return types;
	}

	/** " FROM" the types joined, with the report's conditions as " WHERE" (their values go to params). */
	private String fromWhere(CustomReport report, List<String> types, List<Object> params) {
		String sql = " FROM " + joined(types);
		return report.rootTerm == null ? sql : sql + " WHERE " + report.rootTerm.sql(params);
	}

	private String joined(List<String> types) {
		StringBuilder from = new StringBuilder('"' + types.get(0).toUpperCase() + '"');
		for (int k = 1; k < types.size(); k++) {
			String type = types.get(k);
			com.renlavex.host.DataTypeDef def = server.getDataType(type);
			String other = types.get(k - 1);
			for (String earlier : types.subList(0, k)) {
				if (def != null && (def.getParentTypes().stream().anyMatch(earlier::equalsIgnoreCase)
						|| def.getChildTypes().stream().anyMatch(earlier::equalsIgnoreCase))) {
					other = earlier;
					break;
				}
			}
			String t = '"' + type.toUpperCase() + '"';
			String o = '"' + other.toUpperCase() + '"';
			from.append(" JOIN ").append(t).append(" ON EXISTS (SELECT 1 FROM LINKS L WHERE (L.PARENTID = ").append(o)
					.append(".RECORDID AND L.CHILDID = ").append(t).append(".RECORDID) OR (L.PARENTID = ").append(t)
					.append(".RECORDID AND L.CHILDID = ").append(o).append(".RECORDID))");
		}
		return from.toString();
	}

	/** The records of the report's first data type that its conditions select (joined as runCustomReport joins). */
	public List<com.renlavex.api.datarecord.DataRecord> runReport(User user, CustomReport report) throws RemoteException {
		List<String> types = types(report);
		List<Object> params = new ArrayList<>();
		String id = '"' + types.get(0).toUpperCase() + "\".RECORDID";
		StringBuilder sql = new StringBuilder("SELECT DISTINCT ").append(id).append(fromWhere(report, types, params));
		List<com.renlavex.api.datarecord.DataRecord> records = new ArrayList<>();
		for (Object[] row : server.select(sql.append(" ORDER BY ").append(id).toString(), params.toArray())) {
			records.add(server.getRecord(((Number) row[0]).longValue()));
		}
		return records;
	}

	/** Adds a column for each field of the data type (RecordId first); gives the report. */
	public CustomReport addAllDataFields(String dataTypeName, CustomReport report) throws RemoteException {
		report.addColumn(dataTypeName, "RecordId");
		for (com.renlavex.host.Field field : server.getDataType(dataTypeName).getFields()) {
			report.addColumn(dataTypeName, field.name());
		}
		return report;
	}

	/** The records of the report's (first column's) data type that its conditions select. */
	public List<com.renlavex.api.datarecord.DataRecord> runCustomReportForRecords(CustomReport report, User user) throws RemoteException {
		String table = report.columns.get(0).dataTypeName.toUpperCase();
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT RECORDID FROM \"").append(table).append('"');
		if (report.rootTerm != null) {
			sql.append(" WHERE ").append(report.rootTerm.sql(params));
		}
		List<com.renlavex.api.datarecord.DataRecord> records = new ArrayList<>();
		for (Object[] row : server.select(sql.append(" ORDER BY RECORDID").toString(), params.toArray())) {
			com.renlavex.api.datarecord.DataRecord r = server.getRecord(((Number) row[0]).longValue());
			if (r != null) {
				records.add(r);
			}
		}
		return records;
	}
}
