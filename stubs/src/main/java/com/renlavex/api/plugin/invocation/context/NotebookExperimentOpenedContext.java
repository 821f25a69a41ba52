/* Stand-in for the LIMS server API (not the real server): the context of a notebook experiment being opened. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.plugin.ServerPluginContext;

public class NotebookExperimentOpenedContext extends VeloxServerPluginContext {

	public NotebookExperimentOpenedContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}

	public com.renlavex.api.eln.notebookexperiment.NotebookExperiment getNotebookExperiment() {
		return getServerPluginContext().getNotebookExperiment();
	}
}
