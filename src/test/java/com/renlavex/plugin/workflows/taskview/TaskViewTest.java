/*
 * Runs task entry and the temporary data type task calls on one-task workflows, and checks how
 * records are ordered, displayed and edited. Each test builds its task with the task helper and
 * finds the running workflow with aw, which scans the server's active workflows for the one
 * holding the task.
 */
package com.renlavex.plugin.workflows.taskview;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Task views: ordering, form/table display, report-backed tasks and the configured related-records table. */
class TaskViewTest extends LimsTestBase {

	/** A running one-task workflow of the type and kind, with the records attached. */
	private ActiveTask task(String type, String dataType, Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("View", Map.of(), "");
		w.addTask("Task", type, dataType, options);
		ActiveTask task = server.launch(w, user).getActiveTaskList().get(0);
		task.addAttachedDataRecords(records);
		return task;
	}

	@Test
	void orderDisplayedRecordsNumbersTheTaggedFieldInSortOrder() {
		// SortValue carries the FIELD FOR SORTING marker; the ORDER option names TubeId as the
		// key, and entry writes each record's position, counted from 0, into SortValue.
		server.defineDataType("Tube", "Tube", Field.of("TubeId", Field.Type.STRING), Field.of("Rank", Field.Type.LONG),
				new Field("SortValue", Field.Type.LONG, "Sort", "<!-- FIELD FOR SORTING -->", List.of()));
		DataRecord t10 = server.addRecord("Tube", Map.of("TubeId", "T10"), user);
		DataRecord t2 = server.addRecord("Tube", Map.of("TubeId", "T2"), user);
		ActiveTask task = task("Action", "Tube", Map.of("ORDER [Tube] RECORDS BY TAGGED FIELD", "TubeId"), List.of(t10, t2));
		assertTrue(host.taskEntry(aw(task), task, user).passed());
		// T2 gets 0 and T10 gets 1, so the order is not plain text order, in which T10 would come
		// first.
		assertEquals(0L, t2.values().get("SortValue"));
		assertEquals(1L, t10.values().get("SortValue"));

		// A numeric sort field left empty sorts first, and the others still in their order.
		DataRecord r10 = server.addRecord("Tube", Map.of("TubeId", "R10", "Rank", 10L), user);
		DataRecord empty = server.addRecord("Tube", Map.of("TubeId", "R0"), user);
		DataRecord r2 = server.addRecord("Tube", Map.of("TubeId", "R2", "Rank", 2L), user);
		ActiveTask ranked = task("Action", "Tube", Map.of("ORDER [Tube] RECORDS BY TAGGED FIELD", "Rank"), List.of(r10, empty, r2));
		assertTrue(host.taskEntry(aw(ranked), ranked, user).passed());
		assertEquals(List.of(0L, 1L, 2L), List.of(empty.values().get("SortValue"), r2.values().get("SortValue"), r10.values().get("SortValue")));
	}

	@Test
	void dataCollectionShowsOneRecordAsFormAndManyAsTableUnlessDisabled() {
		ActiveTask many = task("Data Collection", "Sample", Map.of(), List.of(sample("S1"), sample("S2")));
		host.taskEntry(aw(many), many, user);
		// Two records give display type 1; with DISABLE TABLE/FORM VIEW CHANGE the two-record task
		// stays at 0.
		assertEquals(1, many.getDisplayType());
		ActiveTask disabled = task("Data Collection", "Sample", Map.of("DISABLE TABLE/FORM VIEW CHANGE", ""), List.of(sample("S3"), sample("S4")));
		host.taskEntry(aw(disabled), disabled, user);
		assertEquals(0, disabled.getDisplayType());
	}

	@Test
	void reportBackedTaskTurnsItsAttachmentsIntoTheReportTerm() throws Exception {
		DataRecord s1 = sample("S1");
		// S2 exists but is not attached, so the report must leave it out.
		sample("S2");
		DataRecord s3 = sample("S3");
		ActiveTask task = task("Action", "Sample", Map.of("REPORT BACKED", ""), List.of(s1, s3));
		CustomReport report = new CustomReport();
		report.addColumn("Sample", "SampleId");
		task.setCustomReport(report);
		assertTrue(host.taskEntry(aw(task), task, user).passed());
		// Entry empties the attachments, and running the report gives S1 and S3 in rows 0 and 1.
		assertTrue(task.attached().isEmpty());
		CustomReport run = new CustomReportManager(server).runCustomReport(report, user);
		assertEquals(List.of("S1", "S3"), List.of(run.getResult(0, 0), run.getResult(1, 0)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void relatedRecordsTableShowsParentFieldsAndWritesEditsBack() {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		server.allowChild("Plate", "Sample");
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		DataRecord s1 = sample("S1");
		server.link(plate, s1);
		// The value lists the task's records with SampleId and Volume[E], then after | the Plate
		// parent with PlateId; row keys have the form type:number:field.
		ActiveTask task = task("Action", "Sample",
				Map.of("DISPLAY [Sample] AND RELATED RECORDS", "this(SampleId, Volume[E]) | this() <-Plate(PlateId)"), List.of(s1));
		PluginHost.Run entry = host.temporaryDataTypeTaskEntry(aw(task), task, user);
		List<Object> table = entry.ran().get(0).result().getResultList();
		// Result slot 0 holds the field definitions and slot 1 the rows, one for each sample and
		// related plate.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) table.get(1);
		assertEquals(1, rows.size());
		assertEquals("S1", rows.get(0).get("Sample:1:SampleId"));
		assertEquals("P1", rows.get(0).get("Plate:1:PlateId"));
		assertTrue(table.get(0) instanceof DataFieldDefinitions);
		Map<String, Object> edited = new HashMap<>(rows.get(0));
		edited.put("Sample:1:Volume", 7.5);
		// Submit takes the definitions and the edited rows back in the same two slots, and the new
		// Volume is written to the sample.
		assertTrue(host.temporaryDataTypeTaskSubmit(aw(task), task, List.of(table.get(0), new ArrayList<>(List.of(edited))), user).passed());
		assertEquals(7.5, s1.values().get("Volume"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void relatedRecordsTableMergesEditsOfOneRecordAcrossAllItsRows() {
		server.addField("Sample", Field.of("Tags", Field.Type.STRING));
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		server.allowChild("Plate", "Sample");
		DataRecord s1 = sample("S1");
		// One sample under three plates yields three rows for the same sample.
		for (String plateId : List.of("P1", "P2", "P3")) {
			server.link(server.addRecord("Plate", Map.of("PlateId", plateId), user), s1);
		}
		ActiveTask task = task("Action", "Sample",
				Map.of("DISPLAY [Sample] AND RELATED RECORDS", "this(SampleId, Tags[E]) | this() <-Plate(PlateId)"), List.of(s1));
		List<Object> table = host.temporaryDataTypeTaskEntry(aw(task), task, user).ran().get(0).result().getResultList();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : (List<Map<String, Object>>) table.get(1)) {
			Map<String, Object> edited = new HashMap<>(row);
			// Each row gets its own Tags value, A, B and C by row index, and submit merges them
			// into A,B,C on the one record.
			edited.put("Sample:1:Tags", List.of("A", "B", "C").get(rows.size()));
			rows.add(edited);
		}
		assertEquals(3, rows.size());
		assertTrue(host.temporaryDataTypeTaskSubmit(aw(task), task, List.of(table.get(0), rows), user).passed());
		assertEquals("A,B,C", s1.values().get("Tags"));
	}

	/**
	 * Throws if no active workflow holds the task.
	 */
	private ActiveWorkflow aw(ActiveTask task) {
		return server.getActiveWorkflows().stream().filter(a -> a.getActiveTaskList().contains(task)).findFirst().orElseThrow();
	}
}
