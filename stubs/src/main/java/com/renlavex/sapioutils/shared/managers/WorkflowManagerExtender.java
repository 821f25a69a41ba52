/* Stand-in for the maker's plugin utilities (not the real library): the workflow manager's lists, as the plugins want them. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.user.User;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowManagerExtender {
	private final WorkflowManager workflowManager;

	public WorkflowManagerExtender(ManagerContext managerContext, WorkflowManager workflowManager) {
		this.workflowManager = workflowManager;
	}

	/** The latest version of each workflow: of those with one name, the one made last. */
	public List<Workflow> getWorkflowLatestVersionList(User user) throws RemoteException {
		Map<String, Workflow> latest = new LinkedHashMap<>();
		for (Workflow w : workflowManager.getWorkflowList(user)) {
			Workflow seen = latest.get(w.getWorkflowName());
			if (seen == null || seen.getWorkflowId() < w.getWorkflowId()) {
				latest.put(w.getWorkflowName(), w);
			}
		}
		return new ArrayList<>(latest.values());
	}
}
