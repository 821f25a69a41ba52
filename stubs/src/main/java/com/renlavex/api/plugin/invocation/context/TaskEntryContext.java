/* Stand-in for the LIMS server API (not the real server): the context of a task entry plugin: the active workflow and the task entered. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

public class TaskEntryContext extends VeloxServerPluginContext {

	public TaskEntryContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}

	public ActiveWorkflow getActiveWorkflow() {
		return getServerPluginContext().getActiveWorkflow();
	}

	public ActiveTask getActiveTask() {
		return getServerPluginContext().getActiveTask();
	}
}
