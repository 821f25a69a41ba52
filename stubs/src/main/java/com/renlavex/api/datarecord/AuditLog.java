/* Stand-in for the LIMS server API (not the real one): the audit log of record changes (the stand-in store's AUDITLOG table, written on commit). */
package com.renlavex.api.datarecord;

import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class AuditLog {
	private final Server server;

	public AuditLog(Server server) {
		this.server = server;
	}

	/** The record's log entries, oldest first (the flag, for child records too, is not kept apart by the stand-in). */
	public List<AuditLogEntry> getAuditLogHistory(DataRecord record, boolean includeChildren, User user) throws RemoteException {
		List<AuditLogEntry> entries = new ArrayList<>();
		for (Object[] row : server.select("SELECT EVENTTYPE, USERCOMMENT, EVENTTIME FROM AUDITLOG WHERE RECORDID = ? ORDER BY EVENTTIME",
				record.getRecordId())) {
			entries.add(new AuditLogEntry(record.getRecordId(), ((Number) row[0]).intValue(), (String) row[1], ((Number) row[2]).longValue()));
		}
		return entries;
	}
}
