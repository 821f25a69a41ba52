/*
 * Checks the approval plugins. REQUIRE WORKFLOW APPROVAL makes a submit take an e-signature from
 * someone in the listed groups and store it under the workflow's related experiment; other signers
 * are refused with shown errors. The email variant mails the group named by a later approval task.
 * A change to running force-disables only the approval task listing Managers.
 */
package com.renlavex.plugin.workflows.approval;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ApprovalTest extends LimsTestBase {

	@Test
	void approvalStoresTheSignatureUnderTheExperiment() throws Exception {
		server.defineDataType("Experiment", "Experiment");
		server.defineDataType("ESigRecord", "E-Signature", Field.of("ESigner", Field.Type.STRING), Field.of("Comment", Field.Type.STRING),
				Field.of("ESignReason", Field.Type.STRING), Field.of("RelatedTaskId", Field.Type.LONG));
		server.allowChild("Experiment", "ESigRecord");
		User manager = server.addUser("boss", "Managers", "boss@localhost");
		ActiveWorkflow aw = workflow(Map.of(), Map.of("REQUIRE WORKFLOW APPROVAL", "Lab,Managers"));
		DataRecord experiment = server.addRecord("Experiment", Map.of(), user);
		aw.setRelatedRecordId(experiment.getRecordId());
		ActiveTask task = aw.getActiveTaskList().get(0);

		// The queued e-signature comes from the manager, not the submitting user; the manager's
		// group Managers is one of the listed Lab,Managers.
		server.answer(new ESignAuthentication(manager.getUserInfo(), "Looks fine", true, null));
		assertTrue(host.taskSubmit(aw, task, user).passed());
		DataRecord sig = experiment.getChildrenOfType("ESigRecord", user)[0];
		assertEquals("boss", sig.getDataField("ESigner", user));
		// The reason is the tag followed by the task name.
		assertEquals("REQUIRE WORKFLOW APPROVAL - Task 1", sig.getDataField("ESignReason", user));
		assertEquals(task.getTaskId(), sig.getDataField("RelatedTaskId", user));
	}

	@Test
	void approvalRefusesOutsiders() {
		User guest = server.addUser("guest", "Visitors", null);
		ActiveWorkflow aw = workflow(Map.of(), Map.of("REQUIRE WORKFLOW APPROVAL", "Lab"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// A guest submitting directly is refused. The user's submit is refused next, because the
		// queued signature belongs to the guest.
		assertFalse(host.taskSubmit(aw, task, guest).passed());
		server.answer(new ESignAuthentication(guest.getUserInfo(), "", true, null));
		assertFalse(host.taskSubmit(aw, task, user).passed());
		// Both refusals show an error, in this order.
		assertEquals(List.of("Only users in groups: Lab may submit this task.",
				"The authenticated user do not have authority to submit the ask. Only users in groups: Lab may submit this task."), shown("error"));
		// A third submit, with no queued signature, also fails.
		assertFalse(host.taskSubmit(aw, task, user).passed());
	}

	@Test
	void approvalMailGoesToTheGroupOfTheNextApprovalTask() {
		server.addUser("boss", "Managers", "boss@localhost");
		server.addUser("other", "Lab", "other@localhost");
		// Task 1 sends the mail, task 2 has no options, and task 3 is the approval task whose
		// group gets mailed.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("REQUIRE WORKFLOW APPROVAL EMAIL", "Managers"), Map.of(),
				Map.of("REQUIRE WORKFLOW APPROVAL", "Managers"));
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		Server.Mail mail = server.outbox.get(0);
		// Only boss, in Managers, receives it; other is in Lab.
		assertEquals(List.of("boss@localhost"), mail.to());
		assertTrue(mail.body().contains("requires your approval at task Task 3"), mail.body());
		// One group message is recorded besides the mail.
		assertEquals(1, server.groupMessages.size());
	}

	@Test
	void runningWorkflowLocksApprovalTasksOfUnlistedGroups() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("REQUIRE WORKFLOW APPROVAL", "Lab"), Map.of("REQUIRE WORKFLOW APPROVAL", "Managers"), Map.of());
		List<ActiveTask> tasks = aw.getActiveTaskList();
		host.workflowStatusChange(aw, ActiveWorkflow.RUNNING, user);
		assertEquals(List.of(ActiveTask.DISABLED, ActiveTask.FORCE_DISABLED, ActiveTask.DISABLED),
				tasks.stream().map(ActiveTask::getStatus).toList());
	}
}
