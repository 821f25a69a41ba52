/* Stand-in for the LIMS server API (not the real server): a button on the toolbar of a notebook experiment entry. */
package com.renlavex.api.plugin.invocation;

import com.renlavex.api.plugin.invocation.context.OnNotebookExperimentEntryToolbarContext;

public interface NotebookExperimentEntryToolbarPlugin extends VeloxServerPlugin {
	/** Whether the button shows on the entry's toolbar. */
	default boolean onExperimentEntryToolbar(OnNotebookExperimentEntryToolbarContext context) throws Throwable {
		return true;
	}
}
