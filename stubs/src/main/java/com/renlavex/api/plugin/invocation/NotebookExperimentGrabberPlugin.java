/* Stand-in for the LIMS server API (not the real server): an entry kind offered on a notebook experiment's toolbar (a grabber); running it adds the entry. */
package com.renlavex.api.plugin.invocation;

import com.renlavex.api.plugin.invocation.context.OnNotebookExperimentGrabberToolbarContext;

public interface NotebookExperimentGrabberPlugin extends VeloxServerPlugin {
	/** Whether the grabber is offered on the experiment's toolbar. */
	default boolean onGrabberToolbar(OnNotebookExperimentGrabberToolbarContext context) throws Throwable {
		return true;
	}
}
