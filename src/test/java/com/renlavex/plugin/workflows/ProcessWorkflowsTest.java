/*
 * Tests the process-tracking workflow plugins on top of ProcessTrackingFixture. Each test starts
 * with a "Library" process built from "Library Prep" and "Sequencing". S1 is assigned with 2 and
 * status "Ready for - Sequencing", and S2 with 1 and "Failed - Library Prep". Tests build
 * workflows from task name, type and option triples, run them through the host, and read results
 * with f() for field text and children() for child records.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The workflow jobs of process tracking: batches for the next step, aliquot completion, dependencies, completing. */
class ProcessWorkflowsTest extends ProcessTrackingFixture {
	/**
	 * Shared by every test; the statuses set in setup decide which sample counts as passing.
	 */
	private DataRecord s1;
	private DataRecord s2;

	@BeforeEach
	void samplesOfAProcess() throws Exception {
		process("Library", "Library Prep", "Sequencing");
		s1 = sample("S1", null);
		s2 = sample("S2", null);
		assign(s1, "Library", 2, "Ready for - Sequencing");
		assign(s2, "Library", 1, "Failed - Library Prep");
	}

	@Test
	void createBatchOnSubmitBatchesTheTasksSamplesForTheirNextWorkflow() throws Exception {
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Batch", "Sample", Map.of("CREATE BATCH FOR NEXT PROCESS WORKFLOW", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		server.defineDataType("StorageUnit", "Storage Unit", Field.of("StorageUnitId", S));
		// The attached storage unit's id becomes the name of the new batch.
		task.addAttachedDataRecords(List.of(s1, s2, server.addRecord("StorageUnit", Map.of("StorageUnitId", "FRZ3-RACK2"), user)));
		assertTrue(host.taskSubmit(aw, task, user).passed(), server.shown.toString());
		DataRecord batch = task.getAttachedDataRecords("Batch", user).get(0);
		assertEquals("FRZ3-RACK2", f(batch, "BatchName"));
		assertEquals("Sequencing", f(batch, "WorkflowName"));
		// Both samples are counted, the failed S2 included, and the batch's workflow is
		// Sequencing, the step after Library Prep.
		assertEquals("2", f(batch, "NumberOfSamples"));
		assertEquals(List.of(s1, s2), children(batch, "Sample"));
		assertNotNull(f(batch, "BatchId"));
		assertTrue(server.shown.stream().anyMatch(s -> "Batch ready for Sequencing".equals(s.message())));
	}

	@Test
	void createBatchWithSamplesBatchesTheStepsPassingSamplesUnderTheExperiment() throws Exception {
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Batch", "Sample", Map.of("CREATE BATCH WITH SAMPLES", ""));
		DataRecord experiment = server.addRecord("LibraryPrepExperiment", Map.of(), user);
		// The related record is the experiment, and the batch is then found among the experiment's
		// children.
		aw.setRelatedRecordId(experiment.getRecordId());
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1, s2));
		assertTrue(host.taskSubmit(aw, task, user).passed(), server.shown.toString());
		DataRecord batch = children(experiment, "Batch").get(0);
		assertEquals("Library Prep", f(batch, "WorkflowName"));
		// Only S1 is passing, so the failed S2 is left out and the count is "1". The batch keeps
		// the current workflow's name, Library Prep.
		assertEquals(List.of(s1), children(batch, "Sample"));
		assertEquals("1", f(batch, "NumberOfSamples"));
	}

	@Test
	void submittingTheAliquotTaskOfTheAliquotingWorkflowCompletesItsOtherTasks() {
		ActiveWorkflow aw = workflow("Aliquoting Workflow", Map.of(), "Receive", "Sample", Map.of(), "Aliquot Samples", "Sample", Map.of(),
				"Store", "Sample", Map.of());
		List<ActiveTask> tasks = aw.getActiveTaskList();
		// Submits the middle task, "Aliquot Samples", of a workflow named "Aliquoting Workflow".
		PluginHost.Run run = host.taskSubmit(aw, tasks.get(1), user);
		assertTrue(run.result("AliquotCompletionOnSubmit").getDirective() instanceof ActiveWorkflowDirective);
		assertEquals(ActiveTask.COMPLETE, tasks.get(0).getStatus());
		assertEquals(ActiveTask.COMPLETE, tasks.get(2).getStatus());

		// A workflow with another name keeps its later task incomplete, even though it has an
		// Aliquot task.
		ActiveWorkflow other = workflow("Library Prep", Map.of(), "Aliquot", "Sample", Map.of(), "Store", "Sample", Map.of());
		host.taskSubmit(other, other.getActiveTaskList().get(0), user);
		assertNotEquals(ActiveTask.COMPLETE, other.getActiveTaskList().get(1).getStatus());
	}

	@Test
	void removeFailedOnEntryTakesTheFailedSamplesAndAllFailedPlatesOffTheTask() throws Exception {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", S));
		server.defineDataType("PlateWell", "Plate Well", Field.of("ExemplarSampleStatus", S));
		server.allowChild("Plate", "PlateWell");
		DataRecord failedPlate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P2"), user);
		failedPlate.addChild("PlateWell", Map.of("ExemplarSampleStatus", "Failed - Library Prep"), user);
		plate.addChild("PlateWell", Map.of("ExemplarSampleStatus", "Failed - Library Prep"), user);
		plate.addChild("PlateWell", Map.of("ExemplarSampleStatus", "Ready for - Sequencing"), user);
		server.commit();
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Prep", "Sample", Map.of("REMOVE FAILED ON ENTRY", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1, s2, failedPlate, plate));
		assertTrue(host.taskEntry(aw, task, user).result("RemoveFailedEntry").isPassed());
		// S2 is failed and is removed. failedPlate has only failed wells, so it goes. plate keeps
		// one ready well, so it stays.
		assertEquals(List.of(s1, plate), task.attached());
	}

	@Test
	void changeDependencySubmitMakesTheMarkedTaskWaitForTheOtherMarkedTask() {
		// The first task's CHANGE DEPENDENCY SUBMIT value "QC" matches the marker on Prep ("OF
		// THIS") and on QC ("TO THIS").
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Decide", "Sample", Map.of("CHANGE DEPENDENCY SUBMIT", "QC"),
				"Prep", "Sample", Map.of("CHANGE DEPENDENCY OF THIS", "QC"), "QC", "Sample", Map.of("CHANGE DEPENDENCY TO THIS", "QC"));
		List<ActiveTask> tasks = aw.getActiveTaskList();
		assertTrue(host.taskSubmit(aw, tasks.get(0), user).passed());
		assertEquals(List.of(tasks.get(2)), tasks.get(1).getDependencies());
		assertEquals(ActiveTask.DISABLED, tasks.get(1).getStatus());
	}

	@Test
	void completeWorkflowOnSubmitCompletesTheWorkflow() {
		// A later task is still waiting, yet submitting "Done" completes the whole workflow.
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Done", "Sample", Map.of("COMPLETE WORKFLOW", ""), "After", "Sample", Map.of());
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(ActiveWorkflow.COMPLETE, aw.getStatus());
	}
}
