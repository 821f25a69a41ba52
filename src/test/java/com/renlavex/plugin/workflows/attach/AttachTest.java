/*
 * Checks the attach plugins by building Sample workflows from option maps, then submitting or
 * entering tasks through the plugin host and reading each task's attached records. Records can be
 * moved to a later task at submit or at a named point, pulled in by status or as descendants, and
 * sent back to an earlier task by a stored return point. One test builds the request, assigned
 * process and process workflow records the requester mail draws on, then checks its recipients,
 * subject, body and CSV attachment.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Attaching records to later tasks, ready and related records at entry, and the requester's mail on submit. */
class AttachTest extends LimsTestBase {

	/** A running workflow of Sample tasks with the options, the first holding the records. */
	@SafeVarargs
	private ActiveWorkflow flow(List<DataRecord> records, Map<String, String>... options) {
		// Tasks are named Task 1, Task 2 and so on, one per option map.
		Workflow w = server.addWorkflow("Prep", Map.of(), "");
		for (int i = 0; i < options.length; i++) {
			w.addTask("Task " + (i + 1), "Action", "Sample", options[i]);
		}
		ActiveWorkflow aw = server.launch(w, user);
		// Records go only on the first task; later tasks start empty.
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	@Test
	void attachLaterOnSubmitPutsTheRecordsOnTheTaskThatAttachesHere() {
		DataRecord s1 = sample("S1");
		// ATTACH LATER names QC, and the third task's ATTACH HERE lists Other : QC, so it receives
		// S1 while the empty middle task does not.
		ActiveWorkflow aw = flow(List.of(s1), Map.of("ATTACH LATER Sample", "QC"), Map.of(), Map.of("ATTACH HERE Sample", "Other : QC"));
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		assertTrue(aw.getActiveTaskList().get(1).attached().isEmpty());
		assertEquals(List.of(s1), aw.getActiveTaskList().get(2).attached());
	}

	@Test
	void attachLaterAtAnOrderFollowsChildrenAndRunsOnlyAtThatPoint() {
		server.defineDataType("Aliquot", "Aliquot", Field.of("AliquotId", Field.Type.STRING));
		DataRecord s1 = sample("S1");
		DataRecord child = server.addRecord("Aliquot", Map.of("AliquotId", "A1"), user);
		server.link(s1, child);
		// The key carries the timing EARLY ON ENTRY and a Sample->Aliquot path, so the Aliquot
		// child rather than S1 goes to the task attaching here for Next.
		ActiveWorkflow aw = flow(List.of(s1), Map.of("ATTACH LATER EARLY ON ENTRY Sample->Aliquot", "Next"), Map.of("ATTACH HERE Aliquot", "Next"));
		ActiveTask second = aw.getActiveTaskList().get(1);
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		// Submitting does not attach anything; only entering the first task does.
		assertTrue(second.attached().isEmpty());
		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(List.of(child), second.attached());
	}

	@Test
	void attachReadyAttachesTheSamplesReadyForThisWorkflow() {
		server.addField("Sample", Field.of("ExemplarSampleStatus", Field.Type.STRING));
		// Its status names this workflow, Prep; S2 is ready for another workflow and stays out.
		DataRecord ready = server.addRecord("Sample", Map.of("SampleId", "S1", "ExemplarSampleStatus", "Ready for - Prep"), user);
		server.addRecord("Sample", Map.of("SampleId", "S2", "ExemplarSampleStatus", "Ready for - Other"), user);
		ActiveWorkflow aw = flow(List.of(), Map.of("ATTACH READY", ""));
		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(List.of(ready), aw.getActiveTaskList().get(0).attached());
	}

	@Test
	void retrieveRecordsAttachesTheDescendantsOfTheAttachedRecords() {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		DataRecord s1 = sample("S1");
		server.link(plate, s1);
		Workflow w = server.addWorkflow("Prep", Map.of(), "");
		// The option key names the descendant type and the attached type in brackets.
		w.addTask("Plates", "Action", "Plate", Map.of("RETRIEVE [Sample] FOR [Plate]", "RETRIEVE DESCENDANTS"));
		ActiveWorkflow aw = server.launch(w, user);
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(plate));
		assertTrue(host.taskEntry(aw, task, user).passed());
		// The plate stays first, with its descendant sample added after it.
		assertEquals(List.of(plate, s1), task.attached());
	}

	@Test
	void requesterGetsAMailWithTheResultsOnSubmit() throws Exception {
		server.addField("Sample", Field.of("ExemplarSampleStatus", Field.Type.STRING));
		server.defineDataType("Request", "Request", Field.of("RequesterEmail", Field.Type.STRING));
		server.defineDataType("AssignedProcess", "Assigned Process", Field.of("ProcessName", Field.Type.SELECTION),
				Field.of("RequestRecordId", Field.Type.LONG));
		server.defineDataType("ProcessWorkflowTracking", "Tracking", Field.of("WorkflowIdNumber", Field.Type.LONG));
		server.defineDataType("Process", "Process", Field.of("ProcessName", Field.Type.STRING));
		server.defineDataType("ProcessWorkflow", "Process Workflow", Field.of("WorkflowName", Field.Type.STRING),
				Field.of("ProcessStepNumber", Field.Type.LONG));
		server.defineDataType("QcResult", "QC Result", Field.of("Concentration", Field.Type.DOUBLE));
		DataRecord s1 = sample("S1");
		DataRecord result = server.addRecord("QcResult", Map.of("Concentration", 2.5), user);
		// INCLUDE RESULTS QcResult asks for the attached QcResult records, which come back as a
		// CSV attachment.
		ActiveWorkflow aw = flow(List.of(s1, result), Map.of("SEND EMAIL ON SUBMIT TO REQUESTOR", "INCLUDE RESULTS QcResult"));
		// Two addresses separated by a semicolon become two recipients.
		DataRecord request = server.addRecord("Request", Map.of("RequesterEmail", "ann@lab;bob@lab"), user);
		DataRecord assigned = server.addRecord("AssignedProcess", Map.of("ProcessName", "DNA", "RequestRecordId", request.getRecordId()), user);
		server.link(assigned, s1);
		// The tracking child ties the assigned process to this active workflow by id.
		assigned.addChild("ProcessWorkflowTracking", Map.of("WorkflowIdNumber", aw.getActiveWorkflowId()), user);
		DataRecord process = server.addRecord("Process", Map.of("ProcessName", "DNA"), user);
		// Prep is step 1 of the process's 2 workflows, which the body reports.
		process.addChild("ProcessWorkflow", Map.of("WorkflowName", "Prep", "ProcessStepNumber", 1L), user);
		process.addChild("ProcessWorkflow", Map.of("WorkflowName", "Seq", "ProcessStepNumber", 2L), user);
		server.commit();
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		Server.Mail mail = server.outbox.get(0);
		// Sorted so the check does not depend on recipient order.
		assertEquals(List.of("ann@lab", "bob@lab"), mail.to().stream().sorted().toList());
		assertEquals("Completed - Prep", mail.subject());
		assertTrue(mail.body().startsWith("Sample(s) S1 have completed workflow 'Prep'"), mail.body());
		assertTrue(mail.body().contains("step 1 of 2"));
		assertTrue(new String(mail.attachments().get("QcResult.csv"), StandardCharsets.UTF_8).contains("2.5"));
	}

	@Test
	void returnPointSendsTheSampleBackToTheTaskOfItsAttachPoint() throws Exception {
		server.defineDataType("AssignedProcess", "Assigned Process", Field.of("ProcessName", Field.Type.STRING), Field.of("Status", Field.Type.STRING));
		server.defineDataType("ReturnPoint", "Return Point", Field.of("AttachPointId", Field.Type.STRING),
				Field.of("SampleRecordId", Field.Type.LONG), Field.of("ProcessPointNumber", Field.Type.LONG));
		DataRecord s1 = sample("S1");
		DataRecord assigned = server.addRecord("AssignedProcess", Map.of("ProcessName", "DNA"), user);
		server.link(assigned, s1);
		// A return point for S1 whose attach point id PREP is the one the first task's RETURN
		// POINT ATTACH option names.
		DataRecord returnPoint = assigned.addChild("ReturnPoint", Map.of("AttachPointId", "PREP", "SampleRecordId", s1.getRecordId(),
				"ProcessPointNumber", 1L), user);
		server.commit();
		ActiveWorkflow aw = flow(List.of(), Map.of("RETURN POINT ATTACH", "ATTACH POINT ID (PREP)"), Map.of("RETURN POINTS ATTACH LATER", ""));
		ActiveTask qc = aw.getActiveTaskList().get(1);
		qc.addAttachedDataRecords(List.of(s1));
		// Submitting the second task moves S1 back to the first task, removes it from the second
		// task and deletes the return point record.
		assertTrue(host.taskSubmit(aw, qc, user).passed());
		assertEquals(List.of(s1), aw.getActiveTaskList().get(0).attached());
		assertFalse(qc.attached().contains(s1));
		assertNull(server.getRecord(returnPoint.getRecordId()));
	}
}
