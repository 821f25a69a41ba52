/*
 * On task entry, early in plugin order, writes the active workflow's ID onto the experiment
 * record, and also its active workflow name, workflow name and version wherever the experiment has
 * those fields. It then stores the experiment's record ID as the workflow's related record.
 */
package com.renlavex.plugin.workflows.setexp;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import java.util.Map;

/**
 * Task entry: links the experiment record and the active workflow to each other.
 */
public class SetWorkflowExperimentEntry extends SetWorkflowExperimentBase
{
	public SetWorkflowExperimentEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.EARLY.getOrder());
	}

	@Override
	protected PluginResult run() throws Exception
	{
		// The fields are read once, only to test which optional fields the experiment has;
		// ActiveWorkflowId is written with no such check.
		Map<String, Object> experimentFields = experiment.getFields(user);
		experiment.setDataField("ActiveWorkflowId", activeWorkflow.getActiveWorkflowId(), user);
		if (experimentFields.containsKey(activeWorkflowNameField))
		{
			experiment.setDataField(activeWorkflowNameField, activeWorkflow.getActiveWorkflowName(), user);
		}
		Workflow workflow = activeWorkflow.getWorkflow();
		if (experimentFields.containsKey("WorkflowName"))
		{
			experiment.setDataField("WorkflowName", workflow.getWorkflowName(), user);
		}
		if (experimentFields.containsKey("WorkflowVersion"))
		{
			experiment.setDataField("WorkflowVersion", workflow.getVersion(), user);
		}
		activeWorkflow.setRelatedRecordId(experiment.getRecordId());
		return new PluginResult();
	}
}
