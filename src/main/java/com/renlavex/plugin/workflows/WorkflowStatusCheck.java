/*
 * Cancels the active workflow when its status changes in one specific way, as a plugin fired on
 * workflow status changes.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.rmi.RemoteException;

public class WorkflowStatusCheck extends DefaultGenericPlugin {
	public WorkflowStatusCheck() { 
		setWorkflowStatusChange(true);
	}
	@Override
	protected PluginResult run() throws Exception {
		activeWorkflow.cancel(user);
		return new PluginResult(true);
	}
	
	/**
	 * Returns false when no workflow is active, so the status getters are only read on a non-null
	 * workflow.
	 */
	@Override
	public boolean shouldRun() throws RemoteException {
		//Only reacts to a status change from 4 to 1
		if(activeWorkflow != null && activeWorkflow.getStatus() == 1 && activeWorkflow.getPriorStatus() == 4) {
			return true;
		}
		else {
			return false;
		}
	}

}
