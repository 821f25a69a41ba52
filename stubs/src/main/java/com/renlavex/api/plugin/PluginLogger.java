/* Stand-in for the LIMS server API (not the real server): the log of a plugin run. */
package com.renlavex.api.plugin;

import com.renlavex.util.LogWriter;

public class PluginLogger extends LogWriter {
	public PluginLogger(String name) {
		super(name);
	}

	private Class<?> owner;

	/** The class whose run the log is of. */
	public void setOwner(Class<?> owner) {
		this.owner = owner;
	}
}
