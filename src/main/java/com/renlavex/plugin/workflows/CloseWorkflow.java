/*
 * On task submit, with an order value one above PluginOrder.LAST, exits the active workflow when
 * the task carries the close workflow tag.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.workflowcontrol.CloseWorkflowTag;

/**
 * This will exit the workflow on task submit
 */
public class CloseWorkflow extends DefaultGenericPlugin
{

	public CloseWorkflow()
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.LAST.getOrder() + 1);
	}

	@Override
	public boolean shouldRun() throws Throwable
	{
		// Looks up the tag by its class among the task's options; no tag value is read.
		return TagUtilities.isTaskKeyInTask(CloseWorkflowTag.class, this.activeTask.getTask().getTaskOptions());
	}

	@Override
	protected PluginResult run() throws Exception
	{
		// Always succeeds and returns an exit directive for the current workflow.
		return new PluginResult(true, new ExitWorkflowDirective(this.activeWorkflow));
	}
}
