/*
 * Checks the aliquot set-up plugins: entry plugins that derive an aliquot's volumes from its
 * sample or from the task options, a toolbar button that adds a control aliquot, and a daughter
 * plate entry that copies a sample's well. Each test launches a workflow from typedWorkflow,
 * attaches a sample and an aliquot sharing a SampleId to a task, runs the host and reads the
 * aliquot's fields back.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SetUpAliquotsTest extends AliquotingTestBase {

	@Test
	void setUpOnEntryComputesVolumesFromTheSamples() throws Exception {
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("SET UP ALIQUOTS", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// The aliquot's StartingVolume comes out as the sample's 50.0, and the volumes match
		// target concentration times target volume over 10: 2 × 10 / 10 = 2.0 to draw, and 10 − 2
		// = 8.0 of dilutant.
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetConcentration", 2.0, "TargetVolume", 10.0);
		task.addAttachedDataRecords(List.of(s1, a1));
		PluginHost.Run run = host.taskEntry(aw, task, user);
		assertTrue(run.plugins().contains(SetUpAliquotsEntry.class.getName()));
		assertEquals(50.0, a1.getDoubleVal("StartingVolume", user));
		assertEquals(2.0, a1.getDoubleVal("SourceVolumeToUse", user), 1e-9);
		assertEquals(8.0, a1.getDoubleVal("DilutantVolumeToUse", user), 1e-9);
	}

	@Test
	void setUpTakesTheSourceVolumeToRemoveFromTheOptions() throws Exception {
		// With SOURCE VOLUME TO REMOVE at 5, 5.0 is drawn, the target volume is set to the same
		// 5.0, and no dilutant is needed, so 0.0.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("SET UP ALIQUOTS", "", "SOURCE VOLUME TO REMOVE", "5"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1");
		task.addAttachedDataRecords(List.of(sample("S1", 50.0, 10.0), a1));
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(List.of(5.0, 5.0, 0.0), List.of(a1.getDoubleVal("SourceVolumeToUse", user), a1.getDoubleVal("TargetVolume", user),
				a1.getDoubleVal("DilutantVolumeToUse", user)));
	}

	@Test
	void controlsButtonAddsTheChosenControlAndDaughterPlateKeepsWells() throws Exception {
		// Two tasks: index 0 offers the control types Positive and Blank, and index 1 sets up the
		// daughter plate.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("SET UP CONTROLS", "Positive | Blank"), Map.of("SET UP DAUGHTER PLATE", ""));
		ActiveTask controls = aw.getActiveTaskList().get(0);
		// The queued answer picks Blank; the button adds an Aliquot whose SampleId starts with
		// Blank-, has NewControl set to true and carries the ExperimentId EXP-1.
		server.answer("Blank");
		PluginHost.Run run = host.taskButton(PluginPoint.TASKTOOLBAR, SetUpControlsButton.class.getName(), aw, controls, user);
		assertTrue(run.passed());
		DataRecord control = controls.getAttachedDataRecords("Aliquot", user).get(0);
		assertTrue(control.getStringVal("SampleId", user).startsWith("Blank-"));
		assertEquals(true, control.getDataField("NewControl", user));
		assertEquals("EXP-1", control.getStringVal("ExperimentId", user));

		// A data type part after the control types leaves the types offered as they are.
		ActiveWorkflow typed = typedWorkflow("Aliquot", Map.of("SET UP CONTROLS", "Positive | Blank DATA TYPE [Aliquot]"));
		server.answer("Blank");
		// On failure the message lists what the server showed.
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, SetUpControlsButton.class.getName(), typed, typed.getActiveTaskList().get(0), user).passed(), String.valueOf(server.shown));

		ActiveTask daughter = aw.getActiveTaskList().get(1);
		// Row B and column 7 of the sample join into the well B7 on the aliquot.
		DataRecord s1 = record("Sample", "SampleId", "S1", "RowPosition", "B", "ColPosition", "7", "Volume", 5.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1");
		daughter.addAttachedDataRecords(List.of(s1, a1));
		assertTrue(host.taskEntry(aw, daughter, user).plugins().contains(SetUpDaughterPlateEntry.class.getName()));
		assertEquals("B7", a1.getStringVal("DestinationWell", user));
	}
}
