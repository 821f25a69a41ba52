/*
 * Tests the set-fields plugins, which write values given in task or entry options onto the records
 * of a workflow task or notebook entry. An option key names the data type and the trigger,
 * optionally followed by an order such as EARLY or FIRST. Its value is a semicolon-separated list
 * of field=value pairs, which may contain bracketed placeholders and a do-not-overwrite flag. The
 * stored helper reads a sample back from the server by record id, so each assertion checks the
 * saved value rather than the local object.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SetFieldsTest extends LimsTestBase {

	/**
	 * Queries Sample by RECORDID and takes the first hit, so the record must exist and be a
	 * Sample.
	 */
	private DataRecord stored(DataRecord r) {
		return server.query("Sample", "RECORDID = " + r.getRecordId()).get(0);
	}

	@Test
	void setFieldsOnEntryAndSubmitWriteTheStepsRecords() throws Exception {
		server.defineDataType("Note", "Note", Field.of("Text", Field.Type.STRING));
		// This name supplies the User placeholder, which is written as last name, first name.
		user.name("Ada", "Lovelace");
		// On entry, Volume becomes 30 and SampleId is built from the task name and user. Submit
		// early would set SampleId to done, but not over an existing value. SET NOTE FIELDS
		// targets the Note type, not the attached sample.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SET Sample FIELDS ON TASK ENTRY", "Volume=30; SampleId=[TaskName] by [User];",
				"SET Sample FIELDS ON TASK SUBMIT: EARLY", "SampleId=done; DO NOT OVERWRITE EXISTING", "SET NOTE FIELDS", "Text=x;"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord sample = sample("S-1");
		task.addAttachedDataRecords(List.of(sample));
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(30.0, stored(sample).getLastSavedValue("Volume", user));
		// [TaskName] becomes Task 1 and [User] becomes Lovelace, Ada.
		assertEquals("Task 1 by Lovelace, Ada", stored(sample).getLastSavedValue("SampleId", user));
		assertTrue(host.taskSubmit(aw, task, user).plugins().contains(SetFieldsSubmitEarly.class.getName()));
		// The early submit ran, but DO NOT OVERWRITE EXISTING kept the SampleId written on entry.
		assertEquals("Task 1 by Lovelace, Ada", stored(sample).getLastSavedValue("SampleId", user));

		NotebookExperiment notebook = server.addNotebookExperiment("Run 7", user);
		ExperimentEntry entry = notebook.addExperimentTableEntry("Samples", 1, "Sample", user);
		// An entry option with FIRST order, whose placeholders are the notebook name and the entry
		// name.
		entry.options().put("SET Sample FIELDS ON ENTRY: FIRST", "SampleId=[NotebookName]-[EntryName];");
		DataRecord other = sample("S-2");
		notebook.addRecordsToTableEntry(entry, List.of(other), user);
		assertTrue(host.entryInitialization(notebook, entry, user).plugins().contains(SetFieldsEntryFirst.class.getName()));
		// Run 7 and Samples are joined by the literal dash in the template.
		assertEquals("Run 7-Samples", stored(other).getLastSavedValue("SampleId", user));
	}

	@Test
	void doNotOverwriteKeepsExistingValuesAndFillsBlankOnes() throws Exception {
		// SampleId already holds S-1, so the short DO NOT OVERWRITE flag keeps it, while the blank
		// Volume is filled with 30.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SET Sample FIELDS ON TASK ENTRY", "SampleId=new; Volume=30; DO NOT OVERWRITE"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord sample = sample("S-1");
		task.addAttachedDataRecords(List.of(sample));
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals("S-1", stored(sample).getLastSavedValue("SampleId", user));
		assertEquals(30.0, stored(sample).getLastSavedValue("Volume", user));
	}

	@Test
	void blankValuesChangeNothingAndUnknownFieldsOrTypesFailTheTask() throws Exception {
		DataRecord sample = sample("S-1");
		// Three tasks are set up: one with a blank option, one naming a field Sample lacks, and
		// one naming an undefined type.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SET Sample FIELDS ON ENTRY", " "), Map.of("SET Sample FIELDS ON ENTRY", "Colour=red;"),
				Map.of("SET Gadget FIELDS ON ENTRY", "Size=1;"));
		aw.getActiveTaskList().forEach(t -> t.addAttachedDataRecords(List.of(sample)));
		PluginHost.Run blank = host.taskEntry(aw, aw.getActiveTaskList().get(0), user);
		// A value of one space counts as blank: the plugin still runs and passes, but leaves
		// SampleId alone.
		assertTrue(blank.passed());
		assertTrue(blank.plugins().contains(SetFieldsEntry.class.getName()));
		assertEquals("S-1", stored(sample).getLastSavedValue("SampleId", user));
		assertFalse(host.taskEntry(aw, aw.getActiveTaskList().get(1), user).passed());
		// The unknown field fails the task with an error that names both the field and the type.
		assertEquals("Field 'Colour' is not defined for data type 'Sample'!", shown("error").get(0));
		assertFalse(host.taskEntry(aw, aw.getActiveTaskList().get(2), user).passed());
		assertTrue(shown("error").get(1).contains("Data type 'Gadget' is not defined"));
	}

	@Test
	void executionOrderReadsTriggerAndOrderFromTheKey() {
		// ENTRY_MIDDLE matches a TASK ENTRY key that carries no order suffix.
		assertTrue(TagExecutionOrder.ENTRY_MIDDLE.tagMatches("SET Sample FIELDS ON TASK ENTRY"));
		assertTrue(TagExecutionOrder.SUBMIT_EARLY.tagMatches("SET Sample FIELDS ON TASK SUBMIT: EARLY"));
		// A key without trigger words counts as a submit key with middle order.
		assertTrue(TagExecutionOrder.SUBMIT_MIDDLE.tagMatches("SET Sample FIELDS"));
		assertFalse(TagExecutionOrder.ENTRY_MIDDLE.tagMatches("SET Sample FIELDS"));
		// A blank key matches no order.
		assertFalse(TagExecutionOrder.ENTRY_LAST.tagMatches(" "));
	}
}
