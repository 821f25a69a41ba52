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

	/** The workflow templates of the server. */
	public java.util.List<com.renlavex.api.workflow.Workflow> getWorkflowList(User user) throws RemoteException {
		return new java.util.ArrayList<>(server.getWorkflows());
	}

	public ActiveWorkflow getActiveWorkflow(User user, long activeWorkflowId) throws RemoteException {
		for (ActiveWorkflow aw : server.getActiveWorkflows()) {
			if (aw.getActiveWorkflowId() == activeWorkflowId) {
				return aw;
			}
		}
		return null;
	}

	/** Starts the workflow for the user: a new active workflow of its tasks, the first ready. */
	public ActiveWorkflow createActiveWorkflow(User user, com.renlavex.api.workflow.Workflow workflow) throws RemoteException {
		return server.launch(workflow, user);
	}

	/** The workflow template with this id, or null. */
	public com.renlavex.api.workflow.Workflow getWorkflow(User user, Long workflowId) throws RemoteException {
		for (com.renlavex.api.workflow.Workflow w : getWorkflowList(user)) {
			if (w.getWorkflowId() == workflowId) {
				return w;
			}
		}
		return null;
	}

	/** The workflow templates, the latest version of each name. */
	public java.util.List<com.renlavex.api.workflow.WorkflowData> getLatestWorkflowDataList(User user) throws RemoteException {
		java.util.Map<String, com.renlavex.api.workflow.Workflow> latest = new java.util.LinkedHashMap<>();
		for (com.renlavex.api.workflow.Workflow w : server.getWorkflows()) {
			com.renlavex.api.workflow.Workflow seen = latest.get(w.getWorkflowName());
			if (seen == null || w.getVersion() > seen.getVersion()) {
				latest.put(w.getWorkflowName(), w);
			}
		}
		java.util.List<com.renlavex.api.workflow.WorkflowData> list = new java.util.ArrayList<>();
		for (com.renlavex.api.workflow.Workflow w : latest.values()) {
			list.add(new com.renlavex.api.workflow.WorkflowData(w));
		}
		return list;
	}
}
