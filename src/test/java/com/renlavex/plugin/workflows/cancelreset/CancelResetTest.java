/*
 * Tests workflow cancellation and the point-of-no-return task options, using the process tracking
 * fixture. Setup defines a "Library" process with the steps "Library Prep" and "Sequencing". It
 * assigns S1 to it and keeps the returned record ap, whose Status and Sample children the tests
 * read after host.workflowStatusChange(..., CANCELED). Point-of-no-return tests queue a
 * confirmation with server.answer and then run a task entry or submit. They check both the dialog
 * count and the option value the plugin writes back ("PASSED").
 */
package com.renlavex.plugin.workflows.cancelreset;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Cancelling a workflow: ending its tracking, resetting its samples, and the point of no return. */
class CancelResetTest extends ProcessTrackingFixture {
	/**
	 * The starting sample, attached to the first task by workflowOf.
	 */
	private DataRecord s1;
	/**
	 * Record returned by assign for S1. Its Status starts as "In Process - Library Prep", and S1
	 * starts as its Sample child.
	 */
	private DataRecord ap;

	@BeforeEach
	void sampleInProcess() throws Exception {
		process("Library", "Library Prep", "Sequencing");
		s1 = sample("S1", null);
		ap = assign(s1, "Library", 1, "In Process - Library Prep");
	}

	/**
	 * Builds the "Library Prep" workflow with a "Samples" task, tagged ATTACH TO THIS TASK, and a
	 * "Prep" task, both on Sample. The workflow-level options come from the caller, for example
	 * RESET SAMPLES ON CANCEL, and S1 is attached to the first task.
	 */
	private ActiveWorkflow workflowOf(Map<String, String> options) {
		ActiveWorkflow aw = workflow("Library Prep", options, "Samples", "Sample", Map.of("ATTACH TO THIS TASK", ""), "Prep", "Sample", Map.of());
		aw.getActiveTaskList().get(0).addAttachedDataRecords(List.of(s1));
		return aw;
	}

	@Test
	void cancellingEndsTheWorkflowsOpenTrackingAsCancelled() throws Exception {
		ActiveWorkflow aw = workflowOf(Map.of());
		// Two tracking records under ap with the same workflow name. Only the first carries this
		// active workflow's id, and the other uses id 99, so the cancel must pick by
		// ActiveWorkflowId and not by name.
		DataRecord open = ap.addChild("ProcessWorkflowTracking", Map.of("WorkflowName", "Library Prep", "ActiveWorkflowId", aw.getActiveWorkflowId()), user);
		DataRecord other = ap.addChild("ProcessWorkflowTracking", Map.of("WorkflowName", "Library Prep", "ActiveWorkflowId", 99L), user);
		// Commits so the cancel and the later query see both tracking records as saved.
		server.commit();
		assertTrue(host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user).passed());
		// Exactly one record matches Cancelled with an end date, and it is the one for this
		// workflow.
		assertEquals(List.of(open), server.query("ProcessWorkflowTracking", "STATUS = 'Cancelled' AND ENDDATE IS NOT NULL"));
		// The record of the other workflow id keeps no Status.
		assertNull(f(other, "Status"));
	}

	@Test
	void cancellingWithResetPutsProcessesBackOnTheStartingSampleAndDeletesWhatTheWorkflowMade() throws Exception {
		ActiveWorkflow aw = workflowOf(Map.of("RESET SAMPLES ON CANCEL", ""));
		ActiveTask prep = aw.getActiveTaskList().get(1);
		// An aliquot made in this workflow (the audit log names the workflow) carries the process on.
		server.changesMadeIn(aw, prep);
		// Created while changesMadeIn names aw and its Prep task, so the audit log ties S1-1 to
		// this workflow.
		DataRecord aliquot = sample("S1-1", "In Process - Library Prep");
		s1.addChild(aliquot, user);
		// Moves the process from S1 to the aliquot, the way a workflow hands work on to a derived
		// sample.
		ap.removeChild(s1, user);
		ap.addChild(aliquot, user);
		server.commit();
		// Switches the audit context to a different workflow, so S1-2 is logged as made elsewhere.
		// The next line clears the context again.
		server.changesMadeIn(workflowOf(Map.of()), null);
		DataRecord elsewhere = sample("S1-2", null);
		server.changesMadeIn(null, null);

		// Printing server.shown as the failure message shows any error dialog the cancel raised.
		assertTrue(host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user).passed(), server.shown.toString());
		// After reset, the process is back to "Ready for" its step and flagged Reprocessing
		// "true". It holds S1 again in place of the aliquot.
		assertEquals("Ready for - Library Prep", f(ap, "Status"));
		assertEquals("true", f(ap, "Reprocessing"));
		assertEquals(List.of(s1), children(ap, "Sample"));
		assertEquals("Ready for - Library Prep", f(s1, "ExemplarSampleStatus"));
		// The aliquot made in this workflow is deleted, while S1-2, made in another workflow,
		// survives.
		assertNull(server.getRecord(aliquot.getRecordId()));
		assertNotNull(server.getRecord(elsewhere.getRecordId()));
	}

	@Test
	void cancellingAfterAPassedPointOfNoReturnLeavesTheSamplesAsTheyAre() throws Exception {
		// Same reset-on-cancel workflow, but its second task "Pool" asks for confirmation on entry
		// as a point of no return.
		ActiveWorkflow aw = workflow("Library Prep", Map.of("RESET SAMPLES ON CANCEL", ""), "Samples", "Sample", Map.of("ATTACH TO THIS TASK", ""),
				"Pool", "Sample", Map.of("POINT OF NO RETURN ENTRY", ""));
		aw.getActiveTaskList().get(0).addAttachedDataRecords(List.of(s1));
		// Queues the user's OK for the entry prompt, so the entry passes and the point is marked
		// as passed.
		server.answer(true);
		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(1), user).passed());
		assertTrue(host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user).passed());
		// With the point passed, the cancel leaves ap "In Process" and does not reset it.
		assertEquals("In Process - Library Prep", f(ap, "Status"));
	}

	@Test
	void pointOfNoReturnAsksOnceOnEntryAndACancelStopsTheSubmit() {
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Pool", "Sample", Map.of("POINT OF NO RETURN ENTRY", ""),
				"Sequence", "Sample", Map.of("POINT OF NO RETURN SUBMIT", ""));
		ActiveTask pool = aw.getActiveTaskList().get(0);
		server.answer(true);
		// First entry asks once. The confirmed answer is written back into the task option as
		// "PASSED".
		assertTrue(host.taskEntry(aw, pool, user).passed());
		assertEquals("PASSED", pool.getTask().options().get("POINT OF NO RETURN ENTRY"));
		// A second entry finds "PASSED" and does not ask again, so only one okcancel dialog is
		// shown in all.
		assertTrue(host.taskEntry(aw, pool, user).passed());
		assertEquals(1, shown("okcancel").size());

		ActiveTask sequence = aw.getActiveTaskList().get(1);
		// No answer is queued for the submit prompt, and the test expects that to count as a
		// cancel. The PointOfNoReturnSubmit result fails and the option stays "" rather than
		// "PASSED".
		assertFalse(host.taskSubmit(aw, sequence, user).result("PointOfNoReturnSubmit").isPassed());
		assertEquals("", sequence.getTask().options().get("POINT OF NO RETURN SUBMIT"));
	}

	@Test
	void submitAsksForItsPointOfNoReturnAlsoWhenTheTaskListsTheEntryOneFirst() throws Exception {
		// A LinkedHashMap keeps the ENTRY option ahead of SUBMIT in iteration order. This checks
		// that the submit option is still found when it is not first.
		Map<String, String> both = new LinkedHashMap<>();
		both.put("POINT OF NO RETURN ENTRY", "");
		both.put("POINT OF NO RETURN SUBMIT", "");
		ActiveWorkflow aw = workflow("Library Prep", Map.of("RESET SAMPLES ON CANCEL", ""), "Samples", "Sample", Map.of("ATTACH TO THIS TASK", ""),
				"Pool", "Sample", both);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(List.of(s1));
		ActiveTask pool = aw.getActiveTaskList().get(1);
		server.answer(true);
		// The submit asks exactly once and records "PASSED" on the SUBMIT option. A later cancel
		// with reset then leaves the process in progress.
		assertTrue(host.taskSubmit(aw, pool, user).passed());
		assertEquals(1, shown("okcancel").size());
		assertEquals("PASSED", pool.getTask().options().get("POINT OF NO RETURN SUBMIT"));
		assertTrue(host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user).passed());
		assertEquals("In Process - Library Prep", f(ap, "Status"));
	}
}
