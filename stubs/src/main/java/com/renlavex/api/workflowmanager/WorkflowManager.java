/* Stand-in for the LIMS server API (not the real server): finds workflows and active workflows. */
package com.renlavex.api.workflowmanager;

import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Server;

import java.rmi.RemoteException;

public class WorkflowManager {
	private final Server server;

	public WorkflowManager(Server server) {
		this.server = server;
	}

	public ActiveWorkflow getActiveWorkflow(User user, long activeWorkflowId) throws RemoteException {
		for (ActiveWorkflow aw : server.getActiveWorkflows()) {
			if (aw.getActiveWorkflowId() == activeWorkflowId) {
				return aw;
			}
		}
		return null;
	}
}
