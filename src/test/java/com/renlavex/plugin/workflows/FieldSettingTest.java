/*
 * Exercises plugins that write values into attached records when the single task of a fresh
 * workflow is entered or submitted. Each plugin is driven by one task option. Setup adds Sample
 * fields whose description tags the plugins look for. task() builds the workflow with the option,
 * stores it in aw and attaches the records, so enter() and host.taskSubmit(aw, ...) must come
 * after it. saved() rereads a field through the server, so checks made with it see the stored
 * value.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The field-setting plugins of plain workflow tasks, each fired at task entry or submit. */
class FieldSettingTest extends LimsTestBase {
	/**
	 * Holds the workflow from the latest task() call; enter() and the submit calls use it.
	 */
	private ActiveWorkflow aw;

	@BeforeEach
	void sampleFields() {
		// The fields carry three tags: DATE TODAY, the HH:mm time pattern and AUTO SET LOCAL TIME.
		server.addField("Sample", Field.of("ExemplarSampleType", Field.Type.STRING));
		server.addField("Sample", new Field("Received", Field.Type.DATE, "Received", "<!-- DATE TODAY -->", List.of()));
		server.addField("Sample", new Field("Start", Field.Type.STRING, "Start", "<!-- TIME = HH:mm -->", List.of()));
		server.addField("Sample", new Field("Logged", Field.Type.STRING, "Logged", "<!-- AUTO SET LOCAL TIME -->", List.of()));
	}

	/**
	 * Looks the record up again by id and reads getLastSavedValue, so an assertion confirms the
	 * plugin saved the value, not just set it on the attached object.
	 */
	private Object saved(DataRecord r, String field) throws Exception {
		return server.getRecord(r.getRecordId()).getLastSavedValue(field, user);
	}

	/** A one-task workflow with the options, the records attached to its task. */
	private ActiveTask task(Map<String, String> options, DataRecord... records) {
		aw = workflow(Map.of(), options);
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(records));
		return task;
	}

	private PluginHost.Run enter(ActiveTask task) {
		return host.taskEntry(aw, task, user);
	}

	@Test
	void setVolumeSetsSamplesAndTheWellsOfPlates() throws Exception {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		server.defineDataType("PlateWell", "Plate Well", Field.of("Volume", Field.Type.DOUBLE));
		server.allowChild("Plate", "PlateWell");
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		DataRecord well = plate.addChild("PlateWell", user);
		DataRecord sample = sample("S-1");
		// The 12.5 reaches both the sample and the well under the attached plate, even though the
		// well itself is never attached.
		assertTrue(enter(task(Map.of("SET VOLUME", "12.5"), sample, plate)).plugins().contains(SetVolume.class.getName()));
		assertEquals(12.5, saved(sample, "Volume"));
		assertEquals(12.5, saved(well, "Volume"));
		DataRecord other = sample("S-2");
		// A blank option value keeps SetVolume from running at all, so the second sample's Volume
		// stays null.
		assertFalse(enter(task(Map.of("SET VOLUME", " "), other)).plugins().contains(SetVolume.class.getName()));
		assertNull(saved(other, "Volume"));
	}

	@Test
	void dateTodayStampsTaggedFieldsOnlyWhenEmptyIfAsked() throws Exception {
		DataRecord fresh = sample("S-1");
		// Received already holds 1000, so ONLY IF PREVIOUSLY EMPTY must keep it. The fresh sample
		// gets a time no earlier than before.
		DataRecord dated = server.addRecord("Sample", Map.of("SampleId", "S-2", "Received", 1000L), user);
		long before = System.currentTimeMillis();
		enter(task(Map.of("DATE TODAY", "ONLY IF PREVIOUSLY EMPTY"), fresh, dated));
		assertTrue((Long) saved(fresh, "Received") >= before);
		assertEquals(1000L, saved(dated, "Received"));
	}

	@Test
	void timeAutoSetFillsEmptyLocalTimeFieldsOnEntry() throws Exception {
		DataRecord sample = sample("S-1");
		// Entry fills the empty Logged field, which is tagged AUTO SET LOCAL TIME, with a
		// two-digit hour and minute.
		enter(task(Map.of("TIME CHECK", ""), sample));
		assertTrue(sample.getStringVal("Logged", user).matches("\\d\\d:\\d\\d"));
	}

	@Test
	void timeCheckRefusesASubmitWithATimeOutOfFormat() throws Exception {
		DataRecord sample = server.addRecord("Sample", Map.of("SampleId", "S-1", "Start", "9h30"), user);
		ActiveTask task = task(Map.of("TIME CHECK", ""), sample);
		// "9h30" fails the HH:mm pattern on Start, so submit fails and shows a formatting error.
		// Once the value is corrected to "09:30", the same task submits.
		assertFalse(host.taskSubmit(aw, task, user).passed());
		assertTrue(shown("error").get(0).contains("date/time \"9h30\" does not meet formatting requirements"));
		sample.setDataField("Start", "09:30", user);
		assertTrue(host.taskSubmit(aw, task, user).passed());
	}

	@Test
	void autoAssignGivesEmptyFieldsNumberedValuesOnEntry() throws Exception {
		DataRecord named = sample("KEEP");
		DataRecord a = server.addRecord("Sample", Map.of(), user);
		DataRecord b = server.addRecord("Sample", Map.of(), user);
		// The option key names the type and field. NUMBER OF DIGITS [3] zero-pads the counter, so
		// the two records without a SampleId get LIB-001 and LIB-002 in attachment order, while
		// KEEP is left alone.
		enter(task(Map.of("AUTO ASSIGN FIELD VALUES Sample.SampleId ON TASK ENTRY", "PREFIX [LIB-] NUMBER OF DIGITS [3]"), named, a, b));
		assertEquals("KEEP", saved(named, "SampleId"));
		assertEquals("LIB-001", saved(a, "SampleId"));
		assertEquals("LIB-002", saved(b, "SampleId"));
	}

	@Test
	void sampleTypeEntrySetsTheAttachedSamplesType() throws Exception {
		DataRecord sample = sample("S-1");
		enter(task(Map.of("SAMPLE TYPE ENTRY", "DNA"), sample));
		assertEquals("DNA", sample.getStringVal("ExemplarSampleType", user));
	}

	@Test
	void sampleTypeAppendAddsTheOptionValueOnSubmit() throws Exception {
		DataRecord sample = server.addRecord("Sample", Map.of("SampleId", "S-1", "ExemplarSampleType", "Lysate"), user);
		ActiveTask task = task(Map.of("SAMPLE TYPE APPEND", " (heat-treated)"), sample);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// The option value, including its leading space, is appended to the existing type:
		// "Lysate" + " (heat-treated)".
		assertEquals("Lysate (heat-treated)", saved(sample, "ExemplarSampleType"));
	}

	@Test
	void sampleTypeAppendOnASampleWithoutTypeStoresOnlyTheOptionValue() throws Exception {
		DataRecord sample = sample("S-1");
		ActiveTask task = task(Map.of("SAMPLE TYPE APPEND", "DNA"), sample);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// With no type present, only the option value is stored, with no separator added.
		assertEquals("DNA", saved(sample, "ExemplarSampleType"));
	}

	@Test
	void firstInstrumentGoesIntoEmptyInstrumentFields() throws Exception {
		server.defineDataType("Instrument", "Instrument", Field.of("InstrumentName", Field.Type.STRING),
				Field.of("InstrumentType", Field.Type.STRING), Field.of("IsActive", Field.Type.BOOLEAN));
		// This inactive PCR instrument is passed over, so only Cycler 2 can fill the field tagged
		// INST PCR.
		server.addRecord("Instrument", Map.of("DataRecordName", "Old", "InstrumentName", "Old", "InstrumentType", "PCR", "IsActive", false), user);
		server.addRecord("Instrument", Map.of("DataRecordName", "Cycler 2", "InstrumentName", "Cycler 2", "InstrumentType", "PCR", "IsActive", true), user);
		server.addField("Sample", new Field("Machine", Field.Type.STRING, "Machine", "<!-- INST PCR -->", List.of()));
		DataRecord sample = sample("S-1");
		enter(task(Map.of("SET FIRST INSTRUMENT", ""), sample));
		assertEquals("Cycler 2", sample.getStringVal("Machine", user));
	}
}
