/* Stand-in for the LIMS server API (not the real server): a plugin that runs when a notebook experiment is opened. */
package com.renlavex.api.plugin.invocation;

public interface NotebookExperimentOpenedPlugin extends VeloxServerPlugin {
}
