/*
 * On task submit, copies the value of the experiment's active workflow name field onto the active
 * workflow.
 */
package com.renlavex.plugin.workflows.setexp;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import org.apache.commons.lang3.StringUtils;

/**
 * Task submit: copies the experiment's active workflow name field onto the active workflow.
 */
public class SetWorkflowExperimentSubmit extends SetWorkflowExperimentBase
{
	public SetWorkflowExperimentSubmit()
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected PluginResult run() throws Exception
	{
		String activeWorkflowName = (String) experiment.getFields(user).get(activeWorkflowNameField);
		// A null, empty or whitespace-only value leaves the workflow's current name unchanged
		// instead of blanking it.
		if (!StringUtils.isBlank(activeWorkflowName))
		{
			activeWorkflow.setActiveWorkflowName(activeWorkflowName);
		}
		return new PluginResult();
	}
}
