/* Stand-in for the LIMS server API (not the real server): a plugin that gives the values of a selection list field; it returns them as its result list. */
package com.renlavex.api.plugin.invocation;

public interface SelectionListPlugin extends VeloxServerPlugin {
}
