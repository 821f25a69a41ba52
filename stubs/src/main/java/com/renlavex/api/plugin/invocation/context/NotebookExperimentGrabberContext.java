/* Stand-in for the LIMS server API (not the real server): the context of a grabber on a notebook experiment: the experiment and where a new entry goes. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.plugin.ServerPluginContext;

public class NotebookExperimentGrabberContext extends VeloxServerPluginContext {

	public NotebookExperimentGrabberContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}

	public com.renlavex.api.eln.notebookexperiment.NotebookExperiment getNotebookExperiment() {
		return getServerPluginContext().getNotebookExperiment();
	}

	/** Where the new entry goes; null when the grabber is run without a position. */
	public com.renlavex.api.eln.experimententry.ExperimentEntryPosition getExperimentEntryPosition() {
		return getServerPluginContext().getExperimentEntryPosition();
	}
}
