/*
 * Exercises the plate ID plugins of aliquoting tasks through the test host. Each test builds
 * records and a typed workflow whose task options name a plugin, and attaches records to the first
 * task. It then queues the server's answer to the next prompt, runs task entry or submit, and
 * checks the pass flag, the messages shown and the fields written. Records must be attached, and
 * server.answer queued, before the host call that reads them.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import com.renlavex.plugin.workflows.EnforceUniquePlateIdSubmit;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PlateIdTest extends AliquotingTestBase {

	/**
	 * Returns the workflow's first task after attaching the given records to it, so a caller
	 * attaches samples and aliquots in one step before entry runs; with no records it attaches an
	 * empty list.
	 */
	private ActiveTask first(ActiveWorkflow aw, DataRecord... attached) {
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(attached));
		return task;
	}

	@Test
	void promptForPlateIdRefusesAnExistingIdWhenUniqueAndSetsANewOne() throws Exception {
		// An existing Plate holding PL-7 makes that ID a duplicate once the ENFORCE UNIQUE prompt
		// option is set.
		record("Plate", "PlateId", "PL-7");
		DataRecord a1 = record("Aliquot", "SampleId", "S1");
		DataRecord a2 = record("Aliquot", "SampleId", "S2");
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("PROMPT FOR PLATE ID ENFORCE UNIQUE", ""));
		ActiveTask task = first(aw, sample("S1", 1.0, 1.0), sample("S2", 1.0, 1.0), a1, a2);
		// The first answer collides, so entry fails with the error and no aliquot is written; the
		// second answer, PL-8, is free, goes to both aliquots and is kept in the _ENTERED_PLATE_ID
		// task option.
		server.answer("PL-7");
		assertFalse(host.taskEntry(aw, task, user).passed());
		assertEquals(List.of("Plate ID already exists and cannot be used when uniqueness is enforced."), shown("error"));
		server.answer("PL-8");
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(List.of("PL-8", "PL-8"), List.of(a1.getStringVal("DestinationPlateId", user), a2.getStringVal("DestinationPlateId", user)));
		assertEquals("PL-8", task.getTask().getTaskOptions().get("_ENTERED_PLATE_ID"));
	}

	@Test
	void promptForPlateIdKeepsUniquenessOnReentryAndCountsRowsWithNoControlFlag() throws Exception {
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "DestinationPlateId", "P1");
		DataRecord a2 = record("Aliquot", "SampleId", "S2", "DestinationPlateId", "P2");
		// _ENTERED_PLATE_ID already holds P1,P2, so this entry is a re-entry and the prompt answer
		// is a table of current and user-specified plate IDs.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("PROMPT FOR PLATE ID ENFORCE UNIQUE", "", "_ENTERED_PLATE_ID", "P1,P2"));
		ActiveTask task = first(aw, sample("S1", 1.0, 1.0), sample("S2", 1.0, 1.0), a1, a2);
		// Row two asks to move P2 onto P1, the plate row one keeps, so uniqueness still refuses it
		// and both aliquots keep P1 and P2.
		server.answer(List.of(Map.of("CurrentPlateId", "P1", "UserSpecifiedPlateId", ""),
				Map.of("CurrentPlateId", "P2", "UserSpecifiedPlateId", "P1")), false);
		assertFalse(host.taskEntry(aw, task, user).passed());
		assertEquals(List.of("P1", "P2"), List.of(a1.getStringVal("DestinationPlateId", user), a2.getStringVal("DestinationPlateId", user)));

		DataRecord a3 = record("Aliquot", "SampleId", "S3");
		// With SHOW NON-CONTROL, a3 has no control flag and is still counted, so it receives the
		// answered ID PL-9.
		ActiveWorkflow nonControl = typedWorkflow("Aliquot", Map.of("PROMPT FOR PLATE ID", "SHOW NON-CONTROL"));
		ActiveTask rows = first(nonControl, sample("S3", 1.0, 1.0), a3);
		server.answer("PL-9");
		assertTrue(host.taskEntry(nonControl, rows, user).passed());
		assertEquals("PL-9", a3.getStringVal("DestinationPlateId", user));
	}

	@Test
	void accessionPlateIdFillsTheFieldsOfTheDataTypeTheOptionNames() throws Exception {
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetPlate", "New Plate 1", "PlateBarcode", "x");
		// The option value names Aliquot as the type whose PlateBarcode fields are filled; with no
		// prefix the first ID is the bare 1000, replacing the placeholder x.
		ActiveWorkflow aw = typedWorkflow("Plate", Map.of("ACCESSION PLATE ID", "DATA TYPE [Aliquot]"));
		ActiveTask task = first(aw, a1);
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals("1000", a1.getStringVal("PlateBarcode", user));

		// A prefix before the data type part stays the prefix.
		DataRecord a2 = record("Aliquot", "SampleId", "S2", "TargetPlate", "New Plate 1", "PlateBarcode", "x");
		ActiveWorkflow prefixed = typedWorkflow("Plate", Map.of("ACCESSION PLATE ID", "PL- DATA TYPE [Aliquot]"));
		assertTrue(host.taskEntry(prefixed, first(prefixed, a2), user).passed());
		assertEquals("PL-1000", a2.getStringVal("PlateBarcode", user));
	}

	@Test
	void promptForMatrixRackIdSetsTheRackOnEveryRow() throws Exception {
		DataRecord a1 = record("Aliquot", "SampleId", "S1");
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("PROMPT FOR MATRIX RACK ID", ""));
		ActiveTask task = first(aw, a1);
		server.answer("R9");
		// Only the plugin list is checked, not passed(); the answered rack ID lands in
		// DestinationRack.
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(PromptForMatrixRackIdEntry.class.getName()));
		assertEquals("R9", a1.getStringVal("DestinationRack", user));
	}

	@Test
	void accessionPlateIdGivesEachNewPlateTheNextId() throws Exception {
		// Rows are grouped by TargetPlate: a1 and a2 share New Plate 1 and so one ID, and a3's New
		// Plate 2 gets the next one, giving PL-1000, PL-1000, PL-1001.
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "TargetPlate", "New Plate 1", "PlateBarcode", "x");
		DataRecord a2 = record("Aliquot", "SampleId", "S2", "TargetPlate", "New Plate 1", "PlateBarcode", "x");
		DataRecord a3 = record("Aliquot", "SampleId", "S3", "TargetPlate", "New Plate 2", "PlateBarcode", "y");
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("ACCESSION PLATE ID", "PL-"));
		ActiveTask task = first(aw, a1, a2, a3);
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(AccessionPlateIdOnEntry.class.getName()));
		assertEquals(List.of("PL-1000", "PL-1000", "PL-1001"), List.of(a1.getStringVal("PlateBarcode", user),
				a2.getStringVal("PlateBarcode", user), a3.getStringVal("PlateBarcode", user)));
	}

	@Test
	void updatePlateIdTakesTheFieldValueAndDuplicatePlateIdIsRefused() throws Exception {
		DataRecord plate = record("Plate", "PlateId", "P1");
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("UPDATE PLATE ID WITH FIELD VALUE", ""));
		ActiveTask task = first(aw, record("Aliquot", "SampleId", "S1", "NewPlateId", "NP-1"), plate);
		// The update runs on submit: the aliquot's NewPlateId NP-1 becomes the attached plate's
		// PlateId, read back from the server by record ID.
		assertTrue(host.taskSubmit(aw, task, user).passed());
		assertEquals("NP-1", server.getRecord(plate.getRecordId()).getStringVal("PlateId", user));

		DataRecord other = record("Plate", "PlateId", "P2");
		ActiveWorkflow unique = typedWorkflow("Plate", Map.of("ENFORCE UNIQUE PLATE ID", ""));
		ActiveTask plates = first(unique, other);
		// P2 is edited to NP-1, which the first plate now holds, so submit fails,
		// EnforceUniquePlateIdSubmit is the only plugin run, an info message names the clash, and
		// the field reads P2 again afterwards.
		other.setDataField("PlateId", "NP-1", user);
		PluginHost.Run run = host.taskSubmit(unique, plates, user);
		assertFalse(run.passed());
		assertEquals(List.of(EnforceUniquePlateIdSubmit.class.getName()), run.plugins());
		assertEquals(List.of("There already exists a Plate with Plate ID \"NP-1\"."), shown("info"));
		assertEquals("P2", other.getStringVal("PlateId", user));
	}
}
