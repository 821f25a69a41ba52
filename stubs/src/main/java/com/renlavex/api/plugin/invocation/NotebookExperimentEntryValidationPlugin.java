/* Stand-in for the LIMS server API (not the real server): a plugin that runs when an entry of a notebook experiment is submitted; a failed result keeps the entry from completing. */
package com.renlavex.api.plugin.invocation;

public interface NotebookExperimentEntryValidationPlugin extends VeloxServerPlugin {
}
