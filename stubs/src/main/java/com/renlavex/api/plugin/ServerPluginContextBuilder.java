/* Stand-in for the LIMS server API (not the real server): what a test driver gives the context of a plugin run it asks for. */
package com.renlavex.api.plugin;

import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;

public class ServerPluginContextBuilder {
	private User user;
	private NotebookExperiment notebookExperiment;
	private ExperimentEntry experimentEntry;
	private ActiveWorkflow activeWorkflow;

	public ServerPluginContextBuilder user(User user) {
		this.user = user;
		return this;
	}

	public ServerPluginContextBuilder notebookExperiment(NotebookExperiment notebookExperiment) {
		this.notebookExperiment = notebookExperiment;
		return this;
	}

	public ServerPluginContextBuilder experimentEntry(ExperimentEntry experimentEntry) {
		this.experimentEntry = experimentEntry;
		return this;
	}

	public ServerPluginContextBuilder activeWorkflow(ActiveWorkflow activeWorkflow) {
		this.activeWorkflow = activeWorkflow;
		return this;
	}

	/** The context on the host: of the notebook experiment's entry when one is given, else of the workflow (no task is given). */
	public ServerPluginContext build(PluginHost host, PluginPoint point) {
		if (notebookExperiment != null) {
			return host.elnContext(point, notebookExperiment, experimentEntry, null, user);
		}
		return host.taskContext(point, activeWorkflow, null, user);
	}

	public boolean isEln() {
		return notebookExperiment != null;
	}
}
