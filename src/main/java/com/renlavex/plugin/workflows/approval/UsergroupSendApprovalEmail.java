/*
 * Notifies the approvers of the next approval step after a task is submitted. It runs last among
 * submit plugins, and only on tasks with the approval-email option. run collects the email address
 * of every user whose group appears in that option's comma-separated list. It then walks forward
 * through the workflow to the next task whose approval option has an identical list, and sends
 * those users an email plus a group session message linking to that task. When no such task
 * exists, it only logs and still returns a successful result.
 */
package com.renlavex.plugin.workflows.approval;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.RequireWorkflowApprovalTag;
import com.renlavex.util.ThrowableHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UsergroupSendApprovalEmail extends DefaultGenericPlugin {

	public UsergroupSendApprovalEmail() {
		setTaskSubmit(true);
		setOrder(PluginOrder.LAST.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		if (TagUtilities.isTaskKeyInTask(RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL_EMAIL,
				activeTask.getTask().getTaskOptions())) {
			return true;
		}
		return false;
	}

	/*
	 * The approval email tag holds a comma-separated list of user groups.
	 * Looks ahead for the next task carrying the approval tag with the same
	 * group list, then emails and messages the users of those groups with a
	 * link to that task.
	 */
	@Override
	protected PluginResult run() throws Throwable {
		String taskValue = TagUtilities.getTaskOptionValue(
				RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL_EMAIL, activeTask.getTask()
						.getTaskOptions());
		List<String> groups = Arrays.asList(taskValue.split(","));
		ArrayList<String> emails = new ArrayList<>();
		List<UserInfo> usersInfo = dataMgmtServer
				.getVeloxUserManager(user)
				.getUserInfoList(false, false, user);
		// Users with a blank group name are skipped, and group names are compared exactly, with no
		// trimming of the split entries.
		for (UserInfo userInfo : usersInfo) {
			if (!StringUtils.isBlank(userInfo.getGroupName())
					&& groups.contains(userInfo.getGroupName())) {
				emails.add(userInfo.getEmailAddress());
			}
		}
		ActiveTask task = activeTask;
		// getNext is applied repeatedly, starting from the current task. The loop ends either at
		// break, with task holding the match, or when getNext returns null, which leaves task null
		// for the check below.
		while ((task = activeWorkflow.getNext(task)) != null) {
			Map<String, String> taskOptions = task.getTask().getTaskOptions();
			if (!TagUtilities.isTaskKeyInTask(
					RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL,
					taskOptions)) {
				continue;
			}
			List<String> curGroups = Arrays.asList(TagUtilities
					.getTaskOptionValue(
							RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL,
							task.getTask().getTaskOptions()).split(","));
			// List.equals compares element by element and in order, so "QA,Lead" on the email
			// option does not match "Lead,QA" on a later approval task.
			if (curGroups.equals(groups)) {
				break;
			}
		}
		if (task == null) {
			logInfo(RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL_EMAIL.getPermutations()
					.iterator().next()
					+ " for task "
					+ activeTask.getTaskName()
					+ " could not find any forward tasks with tag "
					+ RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL
							.getPermutations().iterator().next()
					+ " with the same usergroup list.");
			return new PluginResult(true);
		}
		// The link fragment points the client at the found approval task, not the task just
		// submitted.
		String url = clientCallback.getClientRootURL()
				+ "#view=activeTask;activeWorkflowId="
				+ activeWorkflow.getActiveWorkflowId() + ";activeTaskId="
				+ task.getActiveTaskId();

		String subject = "Workflow " + activeWorkflow.getActiveWorkflowName()
				+ " Requires Your Approval";
		String body = "The workflow " + activeWorkflow.getActiveWorkflowName()
				+ " requires your approval at task " + task.getTaskName() + "."
				+ " The last task was submittted by " + user.getUsername() + "."
				+ " You can execute the task at: " + url;
		// A mail failure is shown as a warning with the stack trace and logged. It does not stop
		// the group message below or change the result.
		try {
			MailManager mailer = new MailManager(managerContext);
			Email email = mailer.prepareEmail(emails, (String) null, subject, body, null);
			email.send();
		} catch (Exception e) {
			clientCallback.displayWarning("Cannot send approval email: \n"
					+ ThrowableHelper.printStackTraceAsString(e));
			logInfo("Cannot send approval email!");
		}
		dataMgmtServer.getSessionManager().sendGroupMessage(body, groups, user);
		return new PluginResult(true);
	}
}
