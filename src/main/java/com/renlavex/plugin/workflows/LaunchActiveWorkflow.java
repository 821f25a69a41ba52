/*
 * Toolbar plugin for experiment forms that launches the workflow whose id is stored in the
 * record's ActiveWorkflowId field, refusing when the id is missing or zero or when the workflow is
 * complete or cancelled.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

public class LaunchActiveWorkflow extends DefaultGenericPlugin {
	public LaunchActiveWorkflow() {
		setLine1Text("Launch");
		setLine2Text("Workflow");
		setDescription("Run this experiment's active workflow.");
		// display on the form toolbar
		setFormToolbar(true);

		// icon for the plugin
		setIcon("com/renlavex/resources/organigram_next_24.gif");
	}
	@Override
	protected PluginResult run() throws Exception {
		try {
			WorkflowManager workFlowManager= dataMgmtServer.getWorkflowManager(user);
			long activeWorkflowId = 0l;
			try {
				// A failure reading the field is reported the same way as an experiment with no
				// workflow.
				activeWorkflowId = dataRecord.getLongVal("ActiveWorkflowId",user);
			} catch (Exception ex ) {
				displayError("This experiment currently has no active workflow attached.");
				return new PluginResult(false);
			}
			//If none are attached, it will return a 0l value
			if (activeWorkflowId == 0l) {
				//Display error in client message
				displayError("This experiment currently has no active workflow attached.");
				return new PluginResult(false);
			}
			ActiveWorkflow activeWorkflow = workFlowManager.getActiveWorkflow(user, activeWorkflowId);
			
			//If a workflow is Complete (3), or Cancelled (4) cannot launch it
			if (activeWorkflow.getStatus() == 3 || activeWorkflow.getStatus() == 4) {
				displayError("This workflow is no longer active, cannot launch a completed or cancelled workflow.");
				return new PluginResult(false);
			}
			//Launch the workflow
			PluginDirective directive = new ActiveWorkflowDirective(activeWorkflow);
			return new PluginResult(true,directive);
		} catch (Exception e) {
			// Any other failure, such as a lookup error, is printed and returned as an
			// unsuccessful result with no message to the user.
			e.printStackTrace();
			return new PluginResult(false);
		}
	}
	
	@Override
	public boolean onFormToolbar(String dataTypeName) {
		// Case-insensitive suffix check, so type names such as SequencingExperiment or PrepExp get
		// the button.
		return dataTypeName.toLowerCase().endsWith("experiment") || dataTypeName.toLowerCase().endsWith("exp");
	}

}
