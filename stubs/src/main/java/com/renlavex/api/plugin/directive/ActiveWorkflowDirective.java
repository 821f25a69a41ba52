/* Stand-in for the LIMS server API (not the real server): a directive the client carries out after the plugin. */
package com.renlavex.api.plugin.directive;

import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.workflow.ActiveWorkflow;

public class ActiveWorkflowDirective extends PluginDirective {
	private final ActiveWorkflow activeWorkflow;

	public ActiveWorkflowDirective(ActiveWorkflow activeWorkflow) {
		this.activeWorkflow = activeWorkflow;
	}

	public ActiveWorkflow getActiveWorkflow() {
		return activeWorkflow;
	}
}
