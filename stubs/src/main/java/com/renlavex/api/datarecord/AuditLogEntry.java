/* Stand-in for the LIMS server API (not the real one): one entry of the audit log. */
package com.renlavex.api.datarecord;

public class AuditLogEntry {
	public final long recordId;
	/** 0 added, 1 changed, 2 deleted. */
	public final int eventType;
	public final String userComment;
	public final long timestamp;

	public AuditLogEntry(long recordId, int eventType, String userComment, long timestamp) {
		this.recordId = recordId;
		this.eventType = eventType;
		this.userComment = userComment;
		this.timestamp = timestamp;
	}
}
