/*
 * Sets who may work on approval tasks when the workflow's status changes. shouldRun requires
 * workflow status 2 and at least one task with the workflow-approval option. run then gives each
 * such task that is not itself at status 2 a new status based on the acting user's group, and
 * calls updateStatus once after all tasks are set.
 */
package com.renlavex.plugin.workflows.approval;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.RequireWorkflowApprovalTag;

import java.util.Arrays;
import java.util.List;

/**
 * On a workflow status change, re-opens unfinished approval tasks for users
 * whose group is listed on the task's approval tag and locks them for everyone else.
 */
public class UsergroupWhitelistOnStatusChange extends DefaultGenericPlugin {

	public UsergroupWhitelistOnStatusChange() {
		setWorkflowStatusChange(true);
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		if (activeWorkflow.getStatus() != 2) {
			return false;
		}
		if (activeWorkflow != null && activeWorkflow.getActiveTaskList() != null) {
			for (ActiveTask task : activeWorkflow.getActiveTaskList()) {
				if (TagUtilities.isTaskKeyInTask(RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL, task.getTask().getTaskOptions())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Throwable {
		// Tasks already at status 2 keep their status.
		for (ActiveTask task : activeWorkflow.getActiveTaskList()) {
			if (TagUtilities.isTaskKeyInTask(
					RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL, task
							.getTask().getTaskOptions())
					&& task.getStatus() != 2) {
				List<String> groups = Arrays
						.asList(TagUtilities
								.getTaskOptionValue(
										RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL,
										task.getTask().getTaskOptions())
								.split(","));
				// The group checked belongs to the user triggering the change and is the same for
				// every task. A user with no group gets status 3 on every matching task, as does
				// one whose group is not listed.
				UserGroup group = user.getUserGroup();
				if (group != null) {
					String currentGroup = group.getGroupName();
					if (groups.contains(currentGroup)) {
						task.setStatus(0);
					} else {
						task.setStatus(3);
					}
				} else {
					task.setStatus(3);
				}
			}
		}
		activeWorkflow.updateStatus(user);
		return new PluginResult(true);
	}
}
