/*
 * Stand-in for the LIMS server API (not the real server): a plugin the server calls through an
 * invocation interface (SelectionListPlugin, TaskEntryPlugin, ...) rather than by the trigger flags
 * of DefaultServerPlugin. The interface a plugin implements says at which event it runs.
 */
package com.renlavex.api.plugin.invocation;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.context.VeloxServerPluginContext;

public interface VeloxServerPlugin {

	/** Called by the server with the context of its event; null when the plugin does not apply. */
	PluginResult invokeFromServer(VeloxServerPluginContext context) throws Throwable;

	/** Plugins of one event run lowest order first. */
	int getOrder();

	/** A plugin with a feature id runs only where the licence holds the feature. */
	String getPluginFeatureId();
}
