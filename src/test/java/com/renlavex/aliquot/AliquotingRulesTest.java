/*
 * Checks two aliquoting rules end to end through the plugin host. On task entry, SET UP ALIQUOTS
 * divides a sample's volume and flags a low concentration. On submit, plate aliquot creation picks
 * free wells and refuses a sample once the plate has none left.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the aliquoting jobs rest on: volume maths and where new wells go. */
class AliquotingRulesTest extends AliquotingTestBase {

	/**
	 * Attaches the records to the last task of the workflow, which is the one that carries the
	 * tag; a leading empty option map leaves an earlier task without options.
	 */
	private ActiveTask last(ActiveWorkflow aw, DataRecord... attached) {
		ActiveTask task = aw.getActiveTaskList().get(aw.getActiveTaskList().size() - 1);
		task.addAttachedDataRecords(List.of(attached));
		return task;
	}

	@Test
	void setUpSplitsAShortSampleOverItsReplicatesAndCapsTheConcentration() throws Exception {
		DataRecord short1 = record("Aliquot", "SampleId", "S1", "TargetConcentration", 10.0, "TargetVolume", 30.0, "NumReplicates", 2L);
		DataRecord weak = record("Aliquot", "SampleId", "S2", "TargetConcentration", 8.0, "TargetVolume", 10.0);
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("SET UP ALIQUOTS", ""));
		ActiveTask task = last(aw, sample("S1", 50.0, 10.0), sample("S2", 100.0, 4.0), short1, weak);
		assertTrue(host.taskEntry(aw, task, user).passed());
		// S1 holds 50 for two replicates of 30 at an unchanged concentration of 10, so the test
		// expects the 50 to be split into 25 per replicate, with the remaining 5 of each target
		// volume as dilutant.
		assertEquals(List.of(25.0, 5.0), List.of(short1.getDoubleVal("SourceVolumeToUse", user), short1.getDoubleVal("DilutantVolumeToUse", user)));
		// S2's concentration of 4 is below the target of 8, so the whole target volume of 10 is
		// expected to come from the source, with no dilutant.
		assertEquals(List.of(10.0, 0.0), List.of(weak.getDoubleVal("SourceVolumeToUse", user), weak.getDoubleVal("DilutantVolumeToUse", user)));
		// The warnings are sorted first so that the assertion does not depend on the order in
		// which they were shown.
		assertEquals(List.of("Sample \"S1\" has an insufficient amount of starting volume to use.",
				"Sample \"S2\" has a starting concentration below the target."), shown("warning").stream().sorted().toList());
		// The low concentration is also expected as a task option whose key ends with the record
		// id of sample S2, looked up here by its SampleId.
		assertTrue(task.getTask().getTaskOptions().containsKey("INSUFFICIENT_CONCENTRATION_" + server.query("Sample", "SAMPLEID = 'S2'").get(0).getRecordId()));
	}

	@Test
	void newWellsFillTheFreePositionsColumnByColumnAndAWellTakesOneSample() throws Exception {
		// A type separate from Aliquot whose rows name their plate only through the record id of
		// an existing plate.
		server.defineDataType("PlateAliquot", "Plate Aliquot", tagged("SampleId", Field.Type.STRING, "ALIQUOT ORIGINAL SAMPLE ID"),
				tagged("TargetVolume", Field.Type.DOUBLE, "ALIQUOT TARGET VOLUME"),
				tagged("DestinationPlateId", Field.Type.STRING, "ALIQUOT DESTINATION PLATE ID"),
				tagged("ExistingPlate", Field.Type.LONG, "ALIQUOT EXISTING PLATE RECORD ID"));
		// A 2 by 2 plate with A1 already taken leaves three free wells, exactly enough for S1 to
		// S3.
		DataRecord plate = record("Plate", "PlateId", "P1", "PlateRows", 2, "PlateColumns", 2);
		DataRecord occupied = record("Sample", "SampleId", "W0", "RowPosition", "A", "ColPosition", "1");
		plate.addChild(occupied, user);
		server.commit();
		List<DataRecord> samples = List.of(sample("S1", 10.0, 1.0), sample("S2", 10.0, 1.0), sample("S3", 10.0, 1.0));
		ActiveWorkflow aw = typedWorkflow("PlateAliquot", Map.of(), Map.of("CREATE Plate ALIQUOTS SUBMIT NO SET UP", ""));
		ActiveTask task = last(aw, samples.toArray(new DataRecord[0]));
		for (DataRecord s : samples) {
			task.addAttachedDataRecords(List.of(record("PlateAliquot", "SampleId", s.getStringVal("SampleId", user), "TargetVolume", 1.0,
					"ExistingPlate", plate.getRecordId())));
		}
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// Each sample's first child is its new well, and the positions show the fill order: down
		// column 1, then down column 2, giving B1, A2, B2.
		assertEquals(List.of("B1", "A2", "B2"), samples.stream().map(s -> {
			DataRecord well = server.children(s).get(0);
			return well.values().get("RowPosition") + "" + well.values().get("ColPosition");
		}).toList());

		// A second workflow sends a fourth sample to the now full plate; submit must fail with the
		// error below and leave S4 without a child.
		ActiveWorkflow full = typedWorkflow("PlateAliquot", Map.of(), Map.of("CREATE Plate ALIQUOTS SUBMIT NO SET UP", ""));
		DataRecord s4 = sample("S4", 10.0, 1.0);
		ActiveTask more = last(full, s4, record("PlateAliquot", "SampleId", "S4", "TargetVolume", 1.0, "ExistingPlate", plate.getRecordId()));
		assertFalse(host.taskSubmit(full, more, user).passed());
		assertEquals(List.of("Plate \"P1\" has more than 96 samples assigned to it"), shown("error"));
		assertTrue(server.children(s4).isEmpty());
	}
}
