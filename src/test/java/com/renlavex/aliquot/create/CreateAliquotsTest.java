/*
 * Runs the aliquot creation plugins through the host on task entry and on submit, and checks the
 * records they make. It covers child samples, plate wells, matrix rack tubes and option-driven
 * sample aliquots. It also checks each link to a parent and that the entry plugins make their
 * aliquots only once per task.
 */
package com.renlavex.aliquot.create;

import com.renlavex.aliquot.AliquotingTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.createaliquots.CreateSampleAliquotsEntry;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CreateAliquotsTest extends AliquotingTestBase {

	/**
	 * Attaches the records to the workflow's last task, where the tag is, and returns that task.
	 */
	private ActiveTask task(ActiveWorkflow aw, DataRecord... attached) {
		ActiveTask task = aw.getActiveTaskList().get(aw.getActiveTaskList().size() - 1);
		task.addAttachedDataRecords(List.of(attached));
		return task;
	}

	@Test
	void createSamplesOnSubmitMakesReplicatesAsChildrenAndTakesTheirVolume() throws Exception {
		DataRecord s1 = sample("S1", 50.0, 10.0);
		// Two replicates of 10 from a sample that holds 50 at concentration 10.
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetVolume", 10.0, "NumReplicates", 2L);
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("CREATE Sample ALIQUOTS SUBMIT NO SET UP", ""));
		ActiveTask task = task(aw, s1, a1);
		assertTrue(host.taskSubmit(aw, task, user).plugins().contains(CreateSamplesSubmit.class.getName()));
		List<DataRecord> children = List.of(s1.getChildren(user));
		assertEquals(List.of("S1_1", "S1_2"), List.of(children.get(0).getStringVal("SampleId", user), children.get(1).getStringVal("SampleId", user)));
		// The replicate's volume is the target volume, and it inherits the parent's concentration.
		assertEquals(10.0, children.get(0).getDoubleVal("Volume", user));
		assertEquals(10.0, children.get(0).getDoubleVal("Concentration", user));
		// The parent gives up 2 × 10, so 50 − 20 = 30 remains.
		assertEquals(30.0, s1.getDoubleVal("Volume", user));
		// The new sample ids are written back to the row, joined by a comma and a space.
		assertEquals("S1_1, S1_2", a1.getStringVal("DestinationSampleId", user));
		// After submit the task holds the new children instead of the source sample.
		assertTrue(task.attached().containsAll(children) && !task.attached().contains(s1));
	}

	@Test
	void createPlateOnEntryPutsWellsOnANewPlateOnce() throws Exception {
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord s2 = sample("S2", 50.0, 10.0);
		// Both rows name plate P1 by id only, so the plugin has to make it; the wells are A1 and
		// H12.
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetVolume", 5.0, "DestinationPlateId", "P1", "DestinationWell", "A1");
		DataRecord a2 = record("Aliquot", "SampleId", "S2", "TargetVolume", 5.0, "DestinationPlateId", "P1", "DestinationWell", "H12");
		// The tag sits on the second task, and the first is left without options.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of(), Map.of("CREATE Plate ALIQUOTS ENTRY NO SET UP", ""));
		ActiveTask task = task(aw, s1, s2, a1, a2);
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(CreatePlateEntry.class.getName()));
		// The new plate is attached to the task and placed under the workflow's experiment.
		DataRecord plate = task.getAttachedDataRecords("Plate", user).get(0);
		assertEquals("P1", plate.getStringVal("PlateId", user));
		assertTrue(List.of(experiment.getChildren(user)).contains(plate));
		DataRecord well = s2.getChildren(user)[0];
		// H12 is split into row H and column 12, and the well gets the first aliquot id of S2.
		assertEquals(List.of("H", "12", "S2_1"), List.of(well.getStringVal("RowPosition", user), well.getStringVal("ColPosition", user),
				well.getStringVal("SampleId", user)));
		assertTrue(well.getParents(user).contains(plate));
		// A second entry into the same task must not run the plugin again, so the plate is not
		// made twice.
		assertFalse(host.taskEntry(aw, task, user).plugins().contains(CreatePlateEntry.class.getName()));
	}

	@Test
	void createPlateOnSubmitOfAWorkflowsFirstTaskUsesTheDefaultSize() throws Exception {
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetVolume", 5.0, "DestinationPlateId", "P1", "DestinationWell", "H12");
		// One task only, so the plate is made on submit of the workflow's first task; the row
		// names no plate size.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("CREATE Plate ALIQUOTS SUBMIT NO SET UP", ""));
		ActiveTask task = task(aw, s1, a1);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		DataRecord plate = task.getAttachedDataRecords("Plate", user).get(0);
		// With no size given, the expected plate is 8 rows by 12 columns.
		assertEquals(List.of(8, 12), List.of(plate.getIntegerVal("PlateRows", user), plate.getIntegerVal("PlateColumns", user)));
	}

	@Test
	void createPlateOnSubmitMakesNoPlateForRowsThatNameTheirPlateOnlyByRecordId() throws Exception {
		server.defineDataType("PlateAliquot", "Plate Aliquot", tagged("SampleId", Field.Type.STRING, "ALIQUOT ORIGINAL SAMPLE ID"),
				tagged("TargetVolume", Field.Type.DOUBLE, "ALIQUOT TARGET VOLUME"),
				tagged("DestinationPlateId", Field.Type.STRING, "ALIQUOT DESTINATION PLATE ID"),
				tagged("ExistingPlate", Field.Type.LONG, "ALIQUOT EXISTING PLATE RECORD ID"));
		// The plate already exists; the rows point at it only by its record id and leave
		// DestinationPlateId blank.
		DataRecord plate = record("Plate", "PlateId", "P1", "PlateRows", 8, "PlateColumns", 12);
		ActiveWorkflow aw = typedWorkflow("PlateAliquot", Map.of("CREATE Plate ALIQUOTS SUBMIT NO SET UP", ""));
		ActiveTask task = task(aw, sample("S1", 10.0, 1.0), sample("S2", 10.0, 1.0),
				record("PlateAliquot", "SampleId", "S1", "TargetVolume", 1.0, "ExistingPlate", plate.getRecordId()),
				record("PlateAliquot", "SampleId", "S2", "TargetVolume", 1.0, "ExistingPlate", plate.getRecordId()));
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// The only plate attached is the existing one, and the query matching every row finds no
		// second Plate record.
		assertEquals(List.of(plate), task.getAttachedDataRecords("Plate", user));
		assertEquals(1, server.query("Plate", "1 = 1").size());
	}

	@Test
	void createMatrixRackOnSubmitPutsTubesInANewRack() throws Exception {
		DataRecord s1 = sample("S1", 20.0, 1.0);
		// The rack is named by DestinationRack rather than a plate id, with C3 as the position of
		// the tube.
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetVolume", 5.0, "DestinationRack", "R1", "DestinationWell", "C3");
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("CREATE Matrix Rack ALIQUOTS SUBMIT NO SET UP", ""));
		ActiveTask task = task(aw, s1, a1);
		assertTrue(host.taskSubmit(aw, task, user).plugins().contains(CreateMatrixRackSubmit.class.getName()));
		DataRecord rack = task.getAttachedDataRecords("StorageUnit", user).get(0);
		assertEquals("R1", rack.getStringVal("StorageUnitId", user));
		DataRecord tube = s1.getChildren(user)[0];
		// The row and column are joined to check C3 as a whole; the tube's storage barcode is the
		// rack id and its container type is Tube.
		assertEquals(List.of("C3", "R1", "Tube"), List.of(tube.getStringVal("RowPosition", user) + tube.getStringVal("ColPosition", user),
				tube.getStringVal("StorageLocationBarcode", user), tube.getStringVal("ContainerType", user)));
	}

	@Test
	void createSamplesAndMatrixRackOnEntryMakeTheAliquotsOnce() throws Exception {
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetVolume", 10.0);
		ActiveWorkflow samples = typedWorkflow("Aliquot", Map.of("CREATE Sample ALIQUOTS ENTRY NO SET UP", ""));
		ActiveTask sampleTask = task(samples, s1, a1);
		assertTrue(host.taskEntry(samples, sampleTask, user).plugins().contains(CreateSamplesEntry.class.getName()));
		// One row without replicates gives exactly one child, S1_1.
		assertEquals(List.of("S1_1"), List.of(s1.getChildren(user)).stream().map(c -> c.values().get("SampleId")).toList());
		// A repeat entry must not run the plugin again, so the child count stays at one.
		assertFalse(host.taskEntry(samples, sampleTask, user).plugins().contains(CreateSamplesEntry.class.getName()));
		assertEquals(1, s1.getChildren(user).length);

		DataRecord s2 = sample("S2", 20.0, 1.0);
		DataRecord a2 = record("Aliquot", "SampleId", "S2", "TargetVolume", 5.0, "DestinationRack", "R1", "DestinationWell", "C3");
		ActiveWorkflow racks = typedWorkflow("Aliquot", Map.of("CREATE Matrix Rack ALIQUOTS ENTRY NO SET UP", ""));
		ActiveTask rackTask = task(racks, s2, a2);
		assertTrue(host.taskEntry(racks, rackTask, user).plugins().contains(CreateMatrixRackEntry.class.getName()));
		assertEquals("R1", rackTask.getAttachedDataRecords("StorageUnit", user).get(0).getStringVal("StorageUnitId", user));
		// The rack entry also makes exactly one tube, and a repeat entry skips the plugin.
		assertEquals(1, s2.getChildren(user).length);
		assertFalse(host.taskEntry(racks, rackTask, user).plugins().contains(CreateMatrixRackEntry.class.getName()));
	}

	@Test
	void createSampleAliquotsOnEntrySwapsTheSamplesForAliquotsWithTheOptionFields() throws Exception {
		DataRecord s1 = sample("S1", 20.0, 1.0);
		// The option value lists the field assignments given to each aliquot, here
		// ExemplarSampleType set to DNA.
		ActiveWorkflow aw = typedWorkflow("Sample", Map.of("CREATE SAMPLE ALIQUOTS ON ENTRY", "ExemplarSampleType=DNA;"));
		ActiveTask task = task(aw, s1);
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(CreateSampleAliquotsEntry.class.getName()));
		// The first attached record is now the aliquot, because the entry swaps the source samples
		// out for their aliquots.
		DataRecord aliquot = task.attached().get(0);
		// The aliquot gets the field from the option and the parent's full volume of 20.
		assertEquals(List.of("S1_1", "DNA", 20.0), List.of(aliquot.getStringVal("SampleId", user),
				aliquot.getStringVal("ExemplarSampleType", user), aliquot.getDoubleVal("Volume", user)));
		assertEquals(List.of(s1), aliquot.getParents(user));
		// Once done, the plugin rewrites its own option value to COMPLETE.
		assertEquals("COMPLETE", task.getTask().getTaskOptions().get("CREATE SAMPLE ALIQUOTS ON ENTRY"));
	}
}
