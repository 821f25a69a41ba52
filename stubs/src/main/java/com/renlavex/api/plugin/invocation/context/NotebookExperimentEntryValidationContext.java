/* Stand-in for the LIMS server API (not the real server): the context of an ELN entry event: the notebook experiment and the entry. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.plugin.ServerPluginContext;

public class NotebookExperimentEntryValidationContext extends VeloxServerPluginContext {

	public NotebookExperimentEntryValidationContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}

	public com.renlavex.api.eln.notebookexperiment.NotebookExperiment getNotebookExperiment() {
		return getServerPluginContext().getNotebookExperiment();
	}

	public com.renlavex.api.eln.experimententry.ExperimentEntry getExperimentEntry() {
		return getServerPluginContext().getExperimentEntry();
	}
}
