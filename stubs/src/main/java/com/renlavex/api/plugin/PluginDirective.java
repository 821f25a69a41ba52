/* Stand-in for the LIMS server API (not the real server): what a plugin asks the client to do next. */
package com.renlavex.api.plugin;

public class PluginDirective {
	/** What the client is asked to do. */
	public enum Action {
		/** Show the records in a table. */
		SHOW_DATARECORD_TABLE
	}

	private final Action action;
	private final java.util.List<com.renlavex.api.datarecord.DataRecord> dataRecordList;

	/** A directive of a kind of its own (the subclasses). */
	public PluginDirective() {
		this(null, java.util.List.of());
	}

	public PluginDirective(Action action, java.util.List<com.renlavex.api.datarecord.DataRecord> dataRecordList) {
		this.action = action;
		this.dataRecordList = dataRecordList;
	}

	/** The records the action is about. */
	public java.util.List<com.renlavex.api.datarecord.DataRecord> getDataRecordList() {
		return dataRecordList;
	}
}
