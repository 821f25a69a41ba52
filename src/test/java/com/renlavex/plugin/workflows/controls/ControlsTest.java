/*
 * Tests the control-sample task options. CREATE CONTROLS makes control samples and QC protocol
 * records when a task is entered. ADD CONTROLS on a submitted task puts counted controls on a
 * later EDIT CONTROLS task. MARK CONTROLS READY sets a ready status on control samples only. Setup
 * adds the control fields to Sample and defines QcProtocol, whose ControlType field carries the
 * tag "<!-- CONTROL Control Type -->". That tag marks the field that receives each control's kind.
 */
package com.renlavex.plugin.workflows.controls;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Control samples: made at entry, added to a data collection task on submit, marked ready for the next workflow. */
class ControlsTest extends LimsTestBase {

	@BeforeEach
	void controlFields() {
		// OtherSampleId, IsControl and ExemplarSampleStatus are the Sample fields the control
		// plugins read and write. IsControl is what separates controls from ordinary samples.
		server.addField("Sample", Field.of("OtherSampleId", Field.Type.STRING));
		server.addField("Sample", Field.of("IsControl", Field.Type.BOOLEAN));
		server.addField("Sample", Field.of("ExemplarSampleStatus", Field.Type.STRING));
		server.defineDataType("QcProtocol", "QC Protocol", Field.of("SampleId", Field.Type.STRING),
				new Field("ControlType", Field.Type.STRING, "Control", "<!-- CONTROL Control Type -->", List.of()));
	}

	@Test
	void createControlsMakesAPositiveAndANegativeControlWithProtocols() throws Exception {
		// Experiment with a Batch child. The workflow's related record points at this experiment
		// before the task is entered.
		server.defineDataType("Experiment", "Experiment", Field.of("ExperimentId", Field.Type.STRING));
		server.defineDataType("Batch", "Batch", Field.of("BatchId", Field.Type.STRING));
		DataRecord experiment = server.addRecord("Experiment", Map.of("ExperimentId", "E1"), user);
		experiment.addChild("Batch", user);
		Workflow w = server.addWorkflow("QC", Map.of(), "");
		// The option value lists the kinds to create in order. "POSITIVE NEGATIVE" yields a
		// Positive Control and then a Negative Control.
		w.addTask("QC", "Data Collection", "QcProtocol", Map.of("CREATE CONTROLS", "POSITIVE NEGATIVE"));
		ActiveWorkflow aw = server.launch(w, user);
		aw.setRelatedRecordId(experiment.getRecordId());
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskEntry(aw, task, user).passed());
		List<DataRecord> controls = task.getAttachedDataRecords("Sample", user);
		// One control Sample is made per listed kind, and each is flagged IsControl true.
		assertEquals(2, controls.size());
		assertTrue(controls.stream().allMatch(c -> Boolean.TRUE.equals(c.values().get("IsControl"))));
		List<Object> types = task.getAttachedDataRecords("QcProtocol", user).stream().map(p -> p.values().get("ControlType")).toList();
		// The protocol records carry the kind in the tagged ControlType field, in the same order
		// as the option lists them.
		assertEquals(List.of("Positive Control", "Negative Control"), types);
	}

	@Test
	void addControlsPutsTheCountedControlsOnTheEditTask() throws Exception {
		// The Setup fields are tagged with the control kind they count, Negative and Positive.
		// Their values give how many of each to add.
		server.defineDataType("Setup", "Setup", new Field("Neg", Field.Type.LONG, "Neg", "<!-- CONTROL Negative -->", List.of()),
				new Field("Pos", Field.Type.LONG, "Pos", "<!-- CONTROL Positive -->", List.of()));
		// On Tube, the field tagged "Control Type" receives each added control's kind.
		server.defineDataType("Tube", "Tube", new Field("Kind", Field.Type.STRING, "Kind", "<!-- CONTROL Control Type -->", List.of()));
		Workflow w = server.addWorkflow("QC", Map.of(), "");
		// ADD CONTROLS and EDIT CONTROLS share the value "QC". The Setup task's submit puts
		// controls on the "Enter" task that uses the same value.
		w.addTask("Setup", "Action", "Setup", Map.of("ADD CONTROLS", "QC"));
		w.addTask("Enter", "Data Collection", "Tube", Map.of("EDIT CONTROLS", "QC"));
		ActiveWorkflow aw = server.launch(w, user);
		ActiveTask setup = aw.getActiveTaskList().get(0);
		setup.addAttachedDataRecords(List.of(server.addRecord("Setup", Map.of("Neg", 1L, "Pos", 2L), user)));
		assertTrue(host.taskSubmit(aw, setup, user).passed());
		List<Object> kinds = aw.getActiveTaskList().get(1).attached().stream().map(t -> t.values().get("Kind")).toList();
		// Counts Neg=1 and Pos=2 give three records: one Negative, then two Positive, in field
		// order.
		assertEquals(List.of("Negative Control", "Positive Control", "Positive Control"), kinds);
	}

	@Test
	void markControlsReadySetsTheControlsStatusForTheNextWorkflow() throws Exception {
		// Defines the target workflow named by MARK CONTROLS READY, before the workflow under
		// test.
		server.addWorkflow("Sequencing", Map.of(), "");
		Workflow w = server.addWorkflow("Extraction", Map.of(), "");
		w.addTask("Done", "Action", "Sample", Map.of("MARK CONTROLS READY", "Sequencing"));
		ActiveWorkflow aw = server.launch(w, user);
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord control = server.addRecord("Sample", Map.of("SampleId", "C1", "IsControl", true), user);
		DataRecord sample = sample("S1");
		task.addAttachedDataRecords(List.of(control, sample));
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// Only the record with IsControl true gets "Ready for - Sequencing". The ordinary sample's
		// status stays null.
		assertEquals("Ready for - Sequencing", control.getStringVal("ExemplarSampleStatus", user));
		assertNull(sample.getStringVal("ExemplarSampleStatus", user));
	}
}
