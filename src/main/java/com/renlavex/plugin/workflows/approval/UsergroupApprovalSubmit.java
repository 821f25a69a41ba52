/*
 * Guards submission of workflow tasks that carry the workflow-approval option. The constructor
 * registers it as an early, workflow-only submit plugin, and shouldRun limits it to tasks that
 * have that option. run checks that the submitting user's group is in the option's comma-separated
 * list and asks for an e-signature. It then requires the signer's group to be listed as well and
 * the signature to authenticate, and adds an ESigRecord child to the experiment. Any failed check
 * returns a false result.
 */
package com.renlavex.plugin.workflows.approval;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.user.UserInfo;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.RequireWorkflowApprovalTag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UsergroupApprovalSubmit extends DefaultGenericPlugin {

	public UsergroupApprovalSubmit() {
		setTaskSubmit(true);
		setWorkflowOnlyAction(true);
		setOrder(PluginOrder.EARLY.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		if (TagUtilities.isTaskKeyInTask(RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL, activeTask.getTask().getTaskOptions())) {
			return true;
		}
		return false;
	}

	/**
	 * Each approval tag has a comma-separated list of user groups allowed to submit the task.
	 * The submitting user must be in one of those groups and must authenticate with an
	 * e-signature from a user in one of those groups; the signature is then stored as an
	 * ESigRecord under the experiment.
	 */
	@Override
	protected PluginResult run() throws Throwable {
		// A task already at status 2 is refused before any group check or signature prompt.
		if (activeTask.getStatus() == 2) {
			clientCallback.displayError("This approval procedure is complete. You cannot change its approval status.");
			return new PluginResult(false);
		}
		// The value is split on commas without trimming, so an option value of "QA, Lead" yields "
		// Lead" with a leading space, which a group named "Lead" does not match.
		List<String> groups = Arrays.asList(TagUtilities.getTaskOptionValue(
				RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL, activeTask.getTask().getTaskOptions()).split(","));
		String currentGroup = user.getUserGroup().getGroupName();
		if (groups.contains(currentGroup)) {
			ESignAuthentication authInfo = clientCallback.showESignDialog("Authenticate for Approval", "", true,
					null, user);
			// A null result ends the run with a false result and no message.
			if (authInfo == null) {
				return new PluginResult(false);
			}
			String comment = authInfo.getUserComment();
			UserInfo userInfo = authInfo.getUserInfo();
			String groupLoggedIn = userInfo.getGroupName();
			// The signer may be a different user from the submitter. Group membership is checked
			// before the authentication result, so an unlisted signer gets the group error even
			// when the signature is also invalid.
			if (!groups.contains(groupLoggedIn)) {
				clientCallback.displayError("The authenticated user do not have authority to submit the ask. Only users in groups: "
						+ StringUtils.join(groups, ", ") + " may submit this task.");
				return new PluginResult(false);
			}
			if (!authInfo.isAuthenticated()) {
				clientCallback.displayError("User " + user.getUsername() + "::" + authInfo.getValidationMessage());
				return new PluginResult(false);
			} else {
				DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
				DataRecord exp = drum.getExperiment();
				// The record is created as the submitting user, while ESigner and CreatedBy take
				// the signer's username.
				DataRecord eSig = exp.addChild("ESigRecord", user);
				Map<String, Object> eSigFields = new HashMap<>();
				eSigFields.put("ESigner", userInfo.getUsername());
				eSigFields.put("Comment", comment);
				// The reason joins the first name the tag's permutations yield with the task name,
				// separated by " - ".
				eSigFields.put("ESignReason", RequireWorkflowApprovalTag.REQUIRE_WORKFLOW_APPROVAL.getPermutations().iterator().next()+ " - " + activeTask.getTaskName());
				eSigFields.put("CreatedBy", userInfo.getUsername());
				eSigFields.put("RelatedTaskId", activeTask.getTaskId());
				eSig.setFields(eSigFields, user);
			}
			return new PluginResult(true);
		} else {
			clientCallback.displayError("Only users in groups: " + StringUtils.join(groups, ", ") + " may submit this task.");
			return new PluginResult(false);
		}
	}
}
