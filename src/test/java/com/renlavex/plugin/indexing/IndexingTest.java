/*
 * Builds sample, barcode, batch, assignment and request types on the test server, launches a
 * one-task workflow whose task option names an indexing job, and checks the index data that job
 * leaves on samples, barcodes and the task. Tests share only the types added before each one; each
 * makes its own records and workflow.
 */
package com.renlavex.plugin.indexing;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The indexing jobs: index records made on entry, picked from a toolbar, attached from batches, and multiplexing instructions. */
class IndexingTest extends LimsTestBase {
	private static final Field.Type S = Field.Type.STRING;

	/**
	 * Sample gets the id, well and index fields the jobs write; the allowChild calls permit the
	 * parent-child links the tests create, such as a barcode under a sample.
	 */
	@BeforeEach
	void indexTypes() {
		for (String f : new String[] { "OtherSampleId", "RowPosition", "ColPosition", "IndexId", "IndexTag" }) {
			server.addField("Sample", Field.of(f, S));
		}
		server.defineDataType("IndexBarcode", "Index Barcode", Field.of("SampleId", S), Field.of("OtherSampleId", S),
				Field.of("IndexId", S), Field.of("IndexTag", S), Field.of("MultiplexInstructions", S),
				Field.of("InputAssignmentRecordId", Field.Type.LONG));
		server.defineDataType("IndexAssignmentBatch", "Index Batch", Field.of("MultiplexInstructions", S), Field.of("IndexType", S),
				Field.of("LastUsed", Field.Type.BOOLEAN));
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexId", S), Field.of("IndexTag", S), Field.of("IndexType", S));
		server.defineDataType("Request", "Request", Field.of("RequestId", S));
		server.defineDataType("IlluminaNextGenConfig", "Illumina Config", Field.of("MultiplexInstructions", S));
		server.allowChild("Sample", "IndexBarcode");
		server.allowChild("IndexAssignmentBatch", "IndexAssignment");
		server.allowChild("Request", "Sample");
		server.allowChild("Request", "IlluminaNextGenConfig");
	}

	/**
	 * Adds a Library Prep template with one Indexing data-collection task of the given type and
	 * options, launches it and attaches the records to its first task.
	 */
	private ActiveWorkflow oneTask(String dataType, Map<String, String> options, List<DataRecord> attached) {
		Workflow wf = server.addWorkflow("Library Prep", Map.of(), "");
		wf.addTask("Indexing", "Data Collection", dataType, options);
		ActiveWorkflow aw = server.launch(wf, user);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(attached);
		return aw;
	}

	/**
	 * A null row gives a sample with no well; col is then not used.
	 */
	private DataRecord sample(String id, String row, String col) {
		return server.addRecord("Sample", row == null ? Map.of("SampleId", id) : Map.of("SampleId", id, "RowPosition", row, "ColPosition", col), user);
	}

	/**
	 * Reads a string field with a null user, unlike the other reads here, which pass the test
	 * user.
	 */
	private static String f(DataRecord r, String field) throws RemoteException {
		return r.getStringVal(field, null);
	}

	@Test
	void indexSamplesOnEntryGivesEachSampleABarcodeInListOrderOrByWell() throws Exception {
		// "no colon" lacks the id:tag form; the expected values fit it being skipped, leaving
		// AG001, AG002, AG003, so S-3 gets AG001 and S-1 gets AG002 next.
		server.pickLists.put("Agilent Tags", new ArrayList<>(List.of("AG001:ATCACG", "no colon", "AG002:CGATGT", "AG003:TTAGGC")));
		DataRecord s1 = sample("S-1", null, null), s2 = sample("S-2", "B", "1"), s3 = sample("S-3", null, null);
		// Attached in the order S-3, S-2, S-1; only S-2 has a well, B1.
		ActiveWorkflow aw = oneTask("Sample", Map.of("INDEX SAMPLES", "Agilent Tags"), List.of(s3, s2, s1));
		ActiveTask task = aw.getActiveTaskList().get(0);

		assertTrue(host.taskEntry(aw, task, user).passed());
		List<DataRecord> barcodes = task.getAttachedDataRecords("IndexBarcode", user);
		List<String> ids = new ArrayList<>();
		for (DataRecord b : barcodes) {
			ids.add(f(b, "SampleId"));
		}
		// The barcodes come back ordered by sample id, not in attach order.
		assertEquals(List.of("S-1", "S-2", "S-3"), ids);
		// unplaced samples take the tags in list order (S-3 came first); B1 is the second well of column 1
		assertEquals("AG001", f(s3.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
		assertEquals("AG002", f(s1.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
		// By its well, S-2 takes the second usable entry, AG002 with tag CGATGT, the same entry
		// S-1 gets by list order.
		assertEquals("CGATGT", f(s2.getChildrenOfType("IndexBarcode", user)[0], "IndexTag"));
		// entering again makes no second barcode
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(3, task.getAttachedDataRecords("IndexBarcode", user).size());
	}

	@Test
	void barcodePlacerWritesTheChosenOrNewCustomIndexOnTheSelectedRecords() throws Exception {
		server.pickLists.put("Agilent Tags", new ArrayList<>(List.of("AG001:ATCACG")));
		server.pickLists.put("Custom Index Tags", new ArrayList<>());
		DataRecord s1 = sample("S-1", null, null), s2 = sample("S-2", null, null);
		// The option value joins two list names with a bar.
		ActiveWorkflow aw = oneTask("Sample", Map.of("INDEX SAMPLES WITHOUT AUTO ASSIGN", "Agilent Tags|Custom Index Tags"), List.of(s1, s2));
		// Choosing "<New Custom Id and Tag>" answers C01 and GGTTAA, which are written onto both
		// samples and added to the custom list as C01:GGTTAA.
		server.answer("<New Custom Id and Tag>", Map.of("IndexId", "C01", "IndexTag", "GGTTAA"));

		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "BarcodePlacer", aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals("C01", f(s1, "IndexId"));
		assertEquals("GGTTAA", f(s2, "IndexTag"));
		assertEquals(List.of("C01:GGTTAA"), server.pickLists.get("Custom Index Tags"));
	}

	@Test
	void attachIndexAssignmentsByBatchingGivesSamplesTheBatchIndexesInTurn() throws Exception {
		// The batch's multiplex instruction and index type equal the values the task option gives
		// in brackets.
		DataRecord batch = server.addRecord("IndexAssignmentBatch", Map.of("MultiplexInstructions", "Lane Mix", "IndexType", "TruSeq LT"), user);
		batch.addChild("IndexAssignment", Map.of("IndexId", "AD002", "IndexTag", "CGATGT"), user);
		batch.addChild("IndexAssignment", Map.of("IndexId", "AD001", "IndexTag", "ATCACG"), user);
		server.commit();
		DataRecord s1 = sample("S-1", null, null), s2 = sample("S-2", null, null), s3 = sample("S-3", null, null);
		ActiveWorkflow aw = oneTask("IndexBarcode", Map.of("ATTACH INDEX ASSIGNMENTS AUTO ASSIGN BY INDEX BATCHING",
				"MULTIPLEX INSTRUCTION(Lane Mix) INDEX TYPE(TruSeq LT)"), List.of(s1, s2, s3));
		ActiveTask task = aw.getActiveTaskList().get(0);

		assertTrue(host.taskEntry(aw, task, user).passed());
		// AD001 goes to S-1 and AD002 to S-2 although AD002 was added first, which fits ascending
		// index id; S-3 wraps back to AD001, tag ATCACG.
		assertEquals("AD001", f(s1.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
		assertEquals("AD002", f(s2.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
		assertEquals("ATCACG", f(s3.getChildrenOfType("IndexBarcode", user)[0], "IndexTag"));
		assertEquals(3, task.getAttachedDataRecords("IndexBarcode", user).size());
		// Three barcodes are attached but only the batch's two assignments, and the batch is
		// marked LastUsed.
		assertEquals(2, task.getAttachedDataRecords("IndexAssignment", user).size());
		assertTrue(batch.getBooleanVal("LastUsed", user));
	}

	@Test
	void attachIndexAssignmentsByWellGivesEachSampleTheAssignmentOfItsOwnWell() throws Exception {
		for (String t : new String[] { "IndexAssignment", "IndexBarcode" }) {
			server.addField(t, Field.of("RowPosition", S));
			server.addField(t, Field.of("ColPosition", S));
		}
		// The assignments sit at B1 and C1, both of the type the task option names.
		server.addRecord("IndexAssignment", Map.of("IndexId", "AD002", "IndexTag", "CGATGT", "IndexType", "TruSeq LT", "RowPosition", "B", "ColPosition", "1"), user);
		server.addRecord("IndexAssignment", Map.of("IndexId", "AD003", "IndexTag", "TTAGGC", "IndexType", "TruSeq LT", "RowPosition", "C", "ColPosition", "1"), user);
		server.commit();
		// A1 has no assignment
		DataRecord s1 = sample("S-1", "A", "1"), s2 = sample("S-2", "B", "1"), s3 = sample("S-3", "C", "1");
		ActiveWorkflow aw = oneTask("IndexBarcode", Map.of("ATTACH INDEX ASSIGNMENTS AUTO ASSIGN BY WELL POSITION", "INDEX TYPE(TruSeq LT)"), List.of(s1, s2, s3));

		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		// S-1 at A1 has no matching assignment and gets no barcode, yet the job still passes.
		assertEquals(0, s1.getChildrenOfType("IndexBarcode", user).length);
		assertEquals("AD002", f(s2.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
		assertEquals("AD003", f(s3.getChildrenOfType("IndexBarcode", user)[0], "IndexId"));
	}

	@Test
	void multiplexInstructionsComeFromTheSamplesRequests() throws Exception {
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R-1"), user);
		// Two configs sit under the request, and both the sample and its aliquot get their
		// instructions through it.
		request.addChild("IlluminaNextGenConfig", Map.of("MultiplexInstructions", "8 per lane"), user);
		request.addChild("IlluminaNextGenConfig", Map.of("MultiplexInstructions", "2 per lane"), user);
		DataRecord s1 = request.addChild("Sample", Map.of("SampleId", "S-1"), user);
		DataRecord aliquot = server.newRecord("Sample", user);
		aliquot.setDataField("SampleId", "S-1-1", user);
		s1.addChild(aliquot, user);
		DataRecord b1 = s1.addChild("IndexBarcode", Map.of("SampleId", "S-1"), user);
		DataRecord b2 = aliquot.addChild("IndexBarcode", Map.of("SampleId", "S-1-1"), user);
		server.commit();
		// The aliquot's barcode is attached first, and it still finds the request through its
		// parent sample.
		ActiveWorkflow aw = oneTask("IndexBarcode", Map.of("SET MULTIPLEX INSTRUCTIONS", ""), List.of(b2, b1));

		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		// Both configs' instructions appear, joined by a comma with no space and in alphabetical
		// order, though 8 per lane was added first.
		assertEquals("2 per lane,8 per lane", f(b1, "MultiplexInstructions"));
		assertEquals("2 per lane,8 per lane", f(b2, "MultiplexInstructions"));
	}
}
