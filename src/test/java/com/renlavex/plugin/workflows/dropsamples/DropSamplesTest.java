/*
 * Tests the drop-samples button on a Library Prep workflow built with the process tracking
 * fixture. Each test assigns samples to a process and attaches them to the first task. It attaches
 * the workflow's experiment and other records to the "Prep" task, then queues the user's row
 * selection and confirmation. Pressing DropSamplesFromWorkflowButton should detach the ticked
 * sample and set its status and process back to "Ready for - Library Prep". It should also delete
 * records tied to that sample or its aliquots and leave the unticked sample alone.
 */
package com.renlavex.plugin.workflows.dropsamples;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DropSamplesTest extends ProcessTrackingFixture {

	@Test
	void droppingAChosenSampleTakesItOffTheWorkflowReadyForItAgainWithItsAliquotsProcessesAndDeletesTheAliquot() throws Exception {
		process("Library", "Library Prep");
		DataRecord s1 = sample("S1", null);
		DataRecord s2 = sample("S2", null);
		DataRecord ap1 = assign(s1, "Library", 1, "In Process - Library Prep");
		assign(s2, "Library", 1, "In Process - Library Prep");
		DataRecord experiment = server.addRecord("LibraryPrepExperiment", Map.of(), user);
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Samples", "Sample", Map.of("ATTACH TO THIS TASK", ""),
				"Prep", "LibraryPrepExperiment", Map.of("DROP SELECTED SAMPLES FROM THIS WORKFLOW", ""));
		// The workflow's related record is the experiment, which is also attached to the Prep
		// task.
		aw.setRelatedRecordId(experiment.getRecordId());
		List<ActiveTask> tasks = aw.getActiveTaskList();
		tasks.get(0).addAttachedDataRecords(List.of(s1, s2));
		// Aliquot of S1 that has taken over S1's place under ap1, the state a workflow leaves
		// after making a derived sample.
		DataRecord aliquot = sample("S1-1", "In Process - Library Prep");
		s1.addChild(aliquot, user);
		ap1.removeChild(s1, user);
		ap1.addChild(aliquot, user);
		server.commit();
		// The Prep task holds the experiment and the aliquot; S1 and S2 stay on the first task.
		tasks.get(1).addAttachedDataRecords(List.of(experiment, aliquot));

		// The user ticks S1 in the table, then confirms.
		server.answer(List.of(Map.of("Select", true), Map.of("Select", false)), true);
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "DropSamplesFromWorkflowButton", aw, tasks.get(1), user).passed(),
				server.shown.toString());
		// Only S2 stays attached to the first task.
		assertEquals(List.of(s2), tasks.get(0).attached());
		assertEquals("Ready for - Library Prep", f(s1, "ExemplarSampleStatus"));
		// The process record gets S1 back as its child, and the aliquot is deleted.
		assertEquals(List.of(s1), children(ap1, "Sample"));
		assertNull(server.getRecord(aliquot.getRecordId()));
		assertEquals("In Process - Library Prep", f(s2, "ExemplarSampleStatus"));
	}

	@Test
	void droppingASampleWithoutAliquotsReadiesItsProcessAndDeletesOnlyTheRecordsOfThatSampleAndItsAliquots() throws Exception {
		process("Library", "Library Prep");
		DataRecord s1 = sample("S1", null);
		DataRecord s10 = sample("S10", null);
		DataRecord ap1 = assign(s1, "Library", 1, "In Process - Library Prep");
		assign(s10, "Library", 1, "In Process - Library Prep");
		// Result records are linked to samples only by their SampleId text.
		server.defineDataType("QcResult", "QC Result", Field.of("SampleId", S));
		DataRecord qc1 = server.addRecord("QcResult", Map.of("SampleId", "S1"), user);
		// "S1_1" stands for an aliquot of S1 that has no record of its own, and "S10" shares S1's
		// leading characters.
		DataRecord qcAliquot = server.addRecord("QcResult", Map.of("SampleId", "S1_1"), user);
		DataRecord qc10 = server.addRecord("QcResult", Map.of("SampleId", "S10"), user);
		DataRecord experiment = server.addRecord("LibraryPrepExperiment", Map.of(), user);
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Samples", "Sample", Map.of("ATTACH TO THIS TASK", ""),
				"Prep", "LibraryPrepExperiment", Map.of("DROP SELECTED SAMPLES FROM THIS WORKFLOW", ""));
		aw.setRelatedRecordId(experiment.getRecordId());
		List<ActiveTask> tasks = aw.getActiveTaskList();
		tasks.get(0).addAttachedDataRecords(List.of(s1, s10));
		tasks.get(1).addAttachedDataRecords(List.of(experiment, qc1, qcAliquot, qc10));
		server.commit();

		server.answer(List.of(Map.of("Select", true), Map.of("Select", false)), true);
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "DropSamplesFromWorkflowButton", aw, tasks.get(1), user).passed(),
				server.shown.toString());
		// Dropping S1 also resets its process record's Status, though S1 never had an aliquot.
		assertEquals("Ready for - Library Prep", f(s1, "ExemplarSampleStatus"));
		assertEquals("Ready for - Library Prep", f(ap1, "Status"));
		// The S1 and S1_1 results are deleted while S10's is kept, so the match is not a bare
		// "starts with S1".
		assertNull(server.getRecord(qc1.getRecordId()));
		assertNull(server.getRecord(qcAliquot.getRecordId()));
		assertNotNull(server.getRecord(qc10.getRecordId()));
	}
}
