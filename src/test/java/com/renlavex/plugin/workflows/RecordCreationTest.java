/*
 * Runs tasks whose options create records on entry, and checks what is attached to the task and
 * what is written back. Each test launches a one-task workflow and runs host.taskEntry, plus
 * host.taskSubmit for temporary records, then reads the attached records, the server's preferences
 * or the source record.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Record creation at task entry: created records, throwaway records and their way back on submit. */
class RecordCreationTest extends LimsTestBase {

	/**
	 * Adds a workflow named Create with one Action task of the given type and options, and
	 * launches it for the user.
	 */
	private ActiveWorkflow flow(String dataType, Map<String, String> options) {
		Workflow w = server.addWorkflow("Create", Map.of(), "");
		w.addTask("Task", "Action", dataType, options);
		return server.launch(w, user);
	}

	@Test
	void createMakesNamedRecordsAndCountsOnInTheSystemPreferences() throws Exception {
		// CREATE 2 makes two records and NAME SampleId AS Tube names them from a counter in the
		// system preferences; after Tube2 and Tube3, CreateOnEntrySequence holds 3, the last
		// number used.
		ActiveWorkflow aw = flow("Sample", Map.of("CREATE 2", "NAME SampleId AS Tube"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskEntry(aw, task, user).passed());
		List<DataRecord> created = task.attached();
		assertEquals(List.of("Tube2", "Tube3"), List.of(created.get(0).getStringVal("SampleId", user), created.get(1).getStringVal("SampleId", user)));
		assertEquals("3", server.preferences("2/0").get("CreateOnEntrySequence"));
		// A task that already holds records gets none.
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(2, task.attached().size());
	}

	@Test
	void aLegacyCreateMarkerInTheDescriptionNamesTheRecordsOfAPlainCreateOption() throws Exception {
		Workflow w = server.addWorkflow("Create", Map.of(), "");
		// The option is a bare CREATE, and the naming rule comes from the HTML comment in the long
		// description, giving Tube2.
		w.addTask("Task", "Action", "Sample", Map.of("CREATE", "")).setLongDesc("<!-- CREATE NAME SampleId AS Tube -->");
		ActiveWorkflow aw = server.launch(w, user);
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals("Tube2", task.attached().get(0).getStringVal("SampleId", user));
	}

	@Test
	void temporaryRecordsMatchedOnAFieldAreAttachedEvenWhenTheTaskHasAReport() throws Exception {
		server.defineDataType("SampleEdit", "Sample Edit", Field.of("SampleId", Field.Type.STRING), Field.of("Volume", Field.Type.DOUBLE));
		// The option value gives the temporary type SampleEdit, the source type Sample, and
		// SampleId as the field that pairs them.
		ActiveWorkflow aw = flow("Sample", Map.of("CREATE TEMPORARY", "SampleEdit MAP FROM Sample MATCH ON SampleId"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(server.addRecord("Sample", Map.of("SampleId", "S1"), user)));
		// An empty custom report on the task does not stop the temporary records from being made.
		task.setCustomReport(new com.renlavex.api.report.CustomReport());
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(1, task.getAttachedDataRecords("SampleEdit", user).size());
	}

	@Test
	void temporaryRecordsCarryTheSourceValuesAndWriteThemBackOnSubmit() throws Exception {
		server.defineDataType("SampleEdit", "Sample Edit", Field.of("SampleId", Field.Type.STRING), Field.of("Volume", Field.Type.DOUBLE));
		ActiveWorkflow aw = flow("Sample", Map.of("CREATE TEMPORARY", "SampleEdit MAP FROM Sample MATCH ON SampleId"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord s1 = server.addRecord("Sample", Map.of("SampleId", "S1", "Volume", 10.0), user);
		task.addAttachedDataRecords(List.of(s1));
		assertTrue(host.taskEntry(aw, task, user).passed());
		DataRecord temp = task.getAttachedDataRecords("SampleEdit", user).get(0);
		assertEquals(10.0, temp.getDoubleVal("Volume", user));
		// The edit to the temporary record reaches the Sample it was matched to once the task is
		// submitted.
		temp.setDataField("Volume", 4.0, user);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		assertEquals(4.0, s1.getDoubleVal("Volume", user));
	}
}
