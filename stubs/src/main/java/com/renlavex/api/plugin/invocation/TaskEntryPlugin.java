/* Stand-in for the LIMS server API (not the real server): a plugin that runs when a user enters a workflow task. */
package com.renlavex.api.plugin.invocation;

public interface TaskEntryPlugin extends VeloxServerPlugin {
}
