/* Stand-in for the LIMS server API (not the real server): a plugin the server runs on its schedule. */
package com.renlavex.api.plugin.invocation;

public interface ScheduledPlugin extends VeloxServerPlugin {
}
