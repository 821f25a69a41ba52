/* Stand-in for the LIMS server API (not the real server): a plugin that runs when an entry of a notebook experiment is initialized. */
package com.renlavex.api.plugin.invocation;

public interface NotebookExperimentEntryInitializationPlugin extends VeloxServerPlugin {
}
