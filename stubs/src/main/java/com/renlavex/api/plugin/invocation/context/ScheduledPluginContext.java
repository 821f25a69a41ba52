/* Stand-in for the LIMS server API (not the real server): the context of a scheduled run; it is about no task or record. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.plugin.ServerPluginContext;

public class ScheduledPluginContext extends VeloxServerPluginContext {

	public ScheduledPluginContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}
}
