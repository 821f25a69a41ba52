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

	public CustomReport runCustomReport(CustomReport report, User user) throws RemoteException {
		String table = report.columns.get(0).dataTypeName.toUpperCase();
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ");
		List<String> order = new ArrayList<>();
		for (ReportColumn c : report.columns) {
			String column = '"' + c.fieldName.toUpperCase() + '"';
			sql.append(c.columnNumber > 1 ? ", " : "").append(column);
			if (c.sortBy != 0) {
				order.add(column + (c.sortBy == 2 ? " DESC" : " ASC"));
			}
		}
		sql.append(" FROM \"").append(table).append('"');
		if (report.rootTerm != null) {
			sql.append(" WHERE ").append(report.rootTerm.sql(params));
		}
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
}
