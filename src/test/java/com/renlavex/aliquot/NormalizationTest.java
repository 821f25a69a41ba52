/*
 * Runs the normalization plugins through the host and checks the volumes they write.
 * ComputeNormalizations is driven both from a notebook table entry whose Aliquot rows relate to a
 * Sample entry and from a workflow toolbar button. ComputeNormalizationPoolEntry marks editable
 * rows on task entry, and NormalizeInPlaceSubmit derives a sample's missing volume or
 * concentration on submit.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NormalizationTest extends AliquotingTestBase {

	@Test
	void computeNormalizationsOnEntryValidationAndTaskButtonFillTheVolumes() throws Exception {
		// A notebook experiment with a Sample table and an Aliquot table; the related entry id is
		// how the Aliquot rows reach their source samples.
		NotebookExperiment eln = server.addNotebookExperiment("Normalize", user);
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetConcentration", 2.0, "TargetVolume", 10.0);
		ExperimentTableEntry samples = eln.addExperimentTableEntry("Samples", 1, "Sample", user);
		eln.addRecordsToTableEntry(samples, List.of(s1), user);
		ExperimentTableEntry details = eln.addExperimentTableEntry("Aliquots", 2, "Aliquot", user);
		details.addRelatedEntryId(samples.getExperimentEntryId());
		eln.addRecordsToTableEntry(details, List.of(a1), user);
		// The entry option selects computing from the target concentration and the target volume.
		eln.setEntryOptions(details, Map.of("COMPUTE ALIQUOT VALUES", "FROM TARGET CONCENTRATION AND TARGET VOLUME"), user);
		assertTrue(host.entryValidation(eln, details, user).plugins()
				.contains(ComputeNormalizations.class.getName()));
		// Starting volume 50 and concentration 10 come from S1; source = 2 × 10 / 10 = 2 and
		// dilutant = 10 − 2 = 8.
		assertEquals(List.of(50.0, 10.0, 2.0, 8.0), List.of(a1.getDoubleVal("StartingVolume", user), a1.getDoubleVal("StartingConcentration", user),
				a1.getDoubleVal("SourceVolumeToUse", user), a1.getDoubleVal("DilutantVolumeToUse", user)));
		// Passing validation is also expected to move the Aliquot entry to Completed.
		assertEquals(ExperimentEntryStatus.Completed, details.getEntryStatus());

		DataRecord a2 = record("Aliquot", "SampleId", "S2", "TargetConcentration", 1.0, "TargetVolume", 4.0);
		// The same option on a workflow task, run this time from the task toolbar button rather
		// than by validation.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("COMPUTE ALIQUOT VALUES", "FROM TARGET CONCENTRATION AND TARGET VOLUME"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(sample("S2", 10.0, 4.0), a2));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, ComputeNormalizations.class.getName(), aw, task, user).passed());
		// S2 is at 4 and the target is 1 in 4: source = 1 × 4 / 4 = 1, dilutant = 4 − 1 = 3.
		assertEquals(List.of(1.0, 3.0), List.of(a2.getDoubleVal("SourceVolumeToUse", user), a2.getDoubleVal("DilutantVolumeToUse", user)));
	}

	@Test
	void computeNormalizationsOnEntryValidationSkipsSamplesWhoseNumericFieldEqualsTheOption() throws Exception {
		NotebookExperiment eln = server.addNotebookExperiment("Normalize", user);
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetConcentration", 2.0, "TargetVolume", 10.0);
		// Two identical rows for S2, whose sample volume of 5.0 equals the skip option below.
		List<DataRecord> skipped = List.of(record("Aliquot", "SampleId", "S2", "TargetConcentration", 2.0, "TargetVolume", 10.0),
				record("Aliquot", "SampleId", "S2", "TargetConcentration", 2.0, "TargetVolume", 10.0));
		ExperimentTableEntry samples = eln.addExperimentTableEntry("Samples", 1, "Sample", user);
		eln.addRecordsToTableEntry(samples, List.of(s1, sample("S2", 5.0, 10.0)), user);
		ExperimentTableEntry details = eln.addExperimentTableEntry("Aliquots", 2, "Aliquot", user);
		details.addRelatedEntryId(samples.getExperimentEntryId());
		eln.addRecordsToTableEntry(details, List.of(a1, skipped.get(0), skipped.get(1)), user);
		// The option value is the text "5" while the Volume field holds 5.0, so the test relies on
		// a numeric rather than a textual comparison.
		eln.setEntryOptions(details, Map.of("COMPUTE ALIQUOT VALUES", "FROM TARGET CONCENTRATION AND TARGET VOLUME",
				"SKIP SAMPLES WHEN FIELD Volume EQUALS", "5"), user);
		assertTrue(host.entryValidation(eln, details, user).plugins().contains(ComputeNormalizations.class.getName()));
		// The S1 row, whose volume is 50, is still computed normally: 2 and 8, as in the first
		// test.
		assertEquals(List.of(2.0, 8.0), List.of(a1.getDoubleVal("SourceVolumeToUse", user), a1.getDoubleVal("DilutantVolumeToUse", user)));
		// Both S2 rows are expected to be gone from the Aliquot records, not merely left without
		// values.
		assertTrue(server.query("Aliquot", "SAMPLEID = 'S2'").isEmpty());
	}

	@Test
	void normalizationPoolEntryMarksOneEditableRowPerPool() throws Exception {
		server.defineDataType("PoolDetail", "Pool Detail", tagged("SampleId", Field.Type.STRING, "ALIQUOT ORIGINAL SAMPLE ID"),
				tagged("DestinationPool", Field.Type.STRING, "ALIQUOT DESTINATION POOL"),
				tagged("EnablePoolEdit", Field.Type.BOOLEAN, "ALIQUOT ENABLE POOL EDIT"));
		// Pool A has two rows, the second already editable, and pool B has one, so the result
		// shows both setting and clearing.
		List<DataRecord> rows = List.of(record("PoolDetail", "DestinationPool", "A"), record("PoolDetail", "DestinationPool", "A", "EnablePoolEdit", true),
				record("PoolDetail", "DestinationPool", "B"));
		ActiveWorkflow aw = typedWorkflow("PoolDetail", Map.of("COMPUTE ALIQUOT VALUES", "FROM TARGET VOLUME"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(rows);
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(ComputeNormalizationPoolEntry.class.getName()));
		// Exactly one row per pool ends up editable, the first of each pool; the second A row
		// loses its earlier true value.
		assertEquals(List.of(true, false, true), List.of(rows.get(0).getBooleanVal("EnablePoolEdit", user),
				rows.get(1).getBooleanVal("EnablePoolEdit", user), rows.get(2).getBooleanVal("EnablePoolEdit", user)));
	}

	@Test
	void normalizeInPlaceGivesEachSampleItsOwnTargets() throws Exception {
		// Sample itself gets the target fields here, since normalizing in place writes to the
		// sample instead of to a separate aliquot.
		server.addField("Sample", tagged("TargetConcentration", Field.Type.DOUBLE, "ALIQUOT TARGET CONCENTRATION"));
		server.addField("Sample", tagged("TargetMass", Field.Type.DOUBLE, "ALIQUOT TARGET MASS"));
		server.addField("Sample", tagged("TargetVolume", Field.Type.DOUBLE, "ALIQUOT TARGET VOLUME"));
		// b has a mass and a concentration but no volume; a has a mass and a volume but no
		// concentration.
		DataRecord b = record("Sample", "SampleId", "NIP-B", "TargetMass", 40.0, "TargetConcentration", 2.0);
		DataRecord a = record("Sample", "SampleId", "NIP-A", "TargetMass", 30.0, "TargetVolume", 12.0);
		ActiveWorkflow aw = typedWorkflow("Sample", Map.of("NORMALIZE IN PLACE", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(b, a));
		assertTrue(host.taskSubmit(aw, task, user).plugins().contains(NormalizeInPlaceSubmit.class.getName()));
		// b: volume = 40 / 2 = 20 with the concentration kept at 2; a: concentration = 30 / 12 =
		// 2.5 with the volume kept at 12.
		assertEquals(List.of(20.0, 2.0, 12.0, 2.5), List.of(b.getDoubleVal("Volume", user), b.getDoubleVal("Concentration", user),
				a.getDoubleVal("Volume", user), a.getDoubleVal("Concentration", user)));
	}
}
