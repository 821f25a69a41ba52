/*
 * Tests the pool maker jobs. Setup builds request R-1 with samples S-1 and S-2, each with an index
 * barcode, and launches a workflow with one POOL MAKER task on Pooling. Both samples are attached
 * to it. Page calls go through the call helper, which passes page data as the context's user
 * object. Retrieve and automatic pooling return results, while saving lane assignments, creating
 * pools, pool-all and index checks all fail with the licence error. The shown error list builds up
 * within a test, so a second refusal gives two entries.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The pool maker jobs of a workflow: the page's retrieve call, and the jobs the stand-in's licence refuses. */
class PoolMakerTest extends LimsTestBase {
	/**
	 * Shorthand for the string field type.
	 */
	private static final Field.Type S = Field.Type.STRING;
	/**
	 * Exact error text every refused job shows.
	 */
	private static final String NOT_LICENSED = "This system is not licensed for Aliquot.";
	private ActiveWorkflow aw;
	private ActiveTask poolTask;
	private DataRecord s1;
	private DataRecord s2;

	/**
	 * Builds a field whose display name equals its name and whose tag marks the role a plugin
	 * looks for.
	 */
	private static Field tagged(String name, Field.Type type, String tag) {
		return new Field(name, type, name, tag, List.of());
	}

	@BeforeEach
	void poolingWorkflow() throws Exception {
		for (Field f : List.of(Field.of("OtherSampleId", S), Field.of("Concentration", Field.Type.DOUBLE), Field.of("ConcentrationUnits", S))) {
			server.addField("Sample", f);
		}
		server.defineDataType("IndexBarcode", "Index Barcode", Field.of("SampleId", S), Field.of("IndexId", S), Field.of("IndexTag", S));
		server.defineDataType("Request", "Request", Field.of("RequestId", S), Field.of("RequestName", S));
		// DestinationPool and VolumeToUse carry the aliquot tags that mark the pool destination
		// and the source volume fields.
		server.defineDataType("Pooling", "Pooling", Field.of("SampleId", S), tagged("DestinationPool", S, "<!-- ALIQUOT DESTINATION POOL -->"),
				tagged("VolumeToUse", Field.Type.DOUBLE, "<!-- ALIQUOT SOURCE VOLUME TO USE -->"));
		server.allowChild("Request", "Sample");
		server.allowChild("Sample", "IndexBarcode");
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R-1", "RequestName", "Run 7"), user);
		// S-1 has a concentration with units and S-2 has none, and both are children of request
		// R-1.
		s1 = request.addChild("Sample", Map.of("SampleId", "S-1", "Volume", 20.0, "Concentration", 12.5, "ConcentrationUnits", "ng/uL"), user);
		s2 = request.addChild("Sample", Map.of("SampleId", "S-2", "Volume", 30.0), user);
		s1.addChild("IndexBarcode", Map.of("SampleId", "S-1", "IndexId", "AD001", "IndexTag", "ATCACG"), user);
		s2.addChild("IndexBarcode", Map.of("SampleId", "S-2", "IndexId", "AD002", "IndexTag", "CGATGT"), user);
		server.commit();
		Workflow wf = server.addWorkflow("Pooling", Map.of(), "");
		// The option value names the type the created pools are made of, here Sample.
		wf.addTask("Pool Maker", "Data Collection", "Pooling", Map.of("POOL MAKER", "CREATE Sample POOLS"));
		aw = server.launch(wf, user);
		poolTask = aw.getActiveTaskList().get(0);
		poolTask.addAttachedDataRecords(List.of(s1, s2));
	}

	/**
	 * Runs a plugin by class name in the pool task's context with pageData as the user object, as
	 * the page does.
	 */
	private PluginHost.Run call(Class<?> plugin, Object pageData) {
		return host.callByClassName(plugin.getName(), host.taskContext(null, aw, poolTask, user).userObject(pageData));
	}

	@SuppressWarnings("unchecked")
	@Test
	void retrieveGivesThePageTheSamplesWithTheirIndexesAndRequests() {
		// The page identifies its task by the string "activeWorkflowId/activeTaskId".
		PluginHost.Run run = call(PoolMakerRetrieveSamplesPlugin.class, aw.getActiveWorkflowId() + "/" + poolTask.getActiveTaskId());
		assertTrue(run.passed(), String.valueOf(server.shown));
		List<Map<String, Object>> items = (List<Map<String, Object>>) run.result("PoolMakerRetrieveSamplesPlugin").getResultList().get(0);
		Map<String, Object> first = items.stream().filter(m -> "S-1".equals(m.get("SampleId"))).findFirst().orElseThrow();
		assertEquals("AD001", first.get("IndexId"));
		assertEquals("ATCACG", first.get("IndexTag"));
		// Concentration is returned as the value and its units joined by a space: 12.5 and "ng/uL"
		// give "12.5 ng/uL".
		assertEquals("12.5 ng/uL", first.get("Concentration"));
		// RequestId comes from the sample's parent Request record.
		assertEquals("R-1", first.get("RequestId"));
		assertEquals(2, items.size());
	}

	@Test
	void savingAssignmentsIsRefusedByTheLicence() throws Exception {
		// The page data is a list of lanes, each a list of assignment maps naming a sample record
		// id and a destination location.
		PluginHost.Run run = call(PoolMakerSaveLaneAssignments.class, List.of(List.of(Map.of("SampleRecordId", s1.getRecordId(), "DestinationLocation", "A1"))));
		assertFalse(run.passed());
		assertEquals(List.of(NOT_LICENSED), shown("error"));
		// The refused save makes no Sample child under S-1.
		assertTrue(s1.getChildrenOfType("Sample", user).length == 0);
	}

	@Test
	void creatingPoolsOnSubmitIsRefusedByTheLicence() throws Exception {
		PluginHost.Run run = host.taskSubmit(aw, poolTask, user);
		assertFalse(run.result("CreateSamplePoolsSubmit").isPassed());
		assertEquals(List.of(NOT_LICENSED), shown("error"));
		// A failed submit leaves the task READY.
		assertEquals(ActiveTask.READY, poolTask.getStatus());

		NotebookExperiment experiment = server.addNotebookExperiment("Plate pools", user);
		ExperimentEntry entry = experiment.addExperimentTableEntry("Pool Maker", 1, "Pooling", user);
		// The same job on a notebook entry, with "CREATE PlateWell POOLS", is checked through
		// entry validation.
		experiment.setEntryOptions(entry, Map.of("POOL MAKER", "CREATE PlateWell POOLS"), user);
		assertFalse(host.entryValidation(experiment, entry, user).result("CreatePlateWellPoolsSubmit").isPassed());
		// Both refusals in this test show the error, so the list has two entries.
		assertEquals(List.of(NOT_LICENSED, NOT_LICENSED), shown("error"));
	}

	@Test
	void poolAllTogetherOnEntryIsRefusedByTheLicence() throws Exception {
		Workflow wf = server.addWorkflow("Pool All", Map.of(), "");
		wf.addTask("Samples", "Data Collection", "Sample", Map.of());
		// POOL ALL TOGETHER on the second task pools the samples of the first task when the task
		// is entered.
		wf.addTask("Pool", "Data Collection", "Pooling", Map.of("POOL ALL TOGETHER", ""));
		ActiveWorkflow all = server.launch(wf, user);
		all.getActiveTaskList().get(0).addAttachedDataRecords(List.of(s1, s2));
		ActiveTask pool = all.getActiveTaskList().get(1);
		PluginHost.Run run = host.taskEntry(all, pool, user);
		assertFalse(run.result("PoolAllTogetherEntry").isPassed());
		assertEquals(List.of(NOT_LICENSED), shown("error"));
		// The refused entry leaves the pool task with no records attached.
		assertTrue(pool.getAttachedDataRecords(user).isEmpty());
	}

	@Test
	void indexCompatibilityCheckOnSubmitIsRefusedByTheLicence() {
		Workflow wf = server.addWorkflow("Check", Map.of(), "");
		// The option value gives the check mode, "AC OR GT CHECK".
		wf.addTask("Pools", "Data Collection", "Pooling", Map.of("VALIDATE INDEX COMPATIBILITY IN POOLS", "AC OR GT CHECK"));
		ActiveWorkflow check = server.launch(wf, user);
		ActiveTask task = check.getActiveTaskList().get(0);
		PluginHost.Run run = host.taskSubmit(check, task, user);
		assertFalse(run.result("ValidateIndexCompatibilityInPoolsOnSubmit").isPassed());
		assertEquals(List.of(NOT_LICENSED), shown("error"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void autoPoolingPutsSamplesWhoseIndexesMakeUpABatchOfTheirPlexIntoOnePool() throws Exception {
		assignS1AndS2IndexesOfOneBatchOfTwo();
		server.commit();
		// Automatic pooling needs no page data and runs against the task's attached samples.
		PluginHost.Run run = call(PoolMakerRunAutoPooling.class, null);
		assertTrue(run.passed(), String.valueOf(server.shown));
		// The result maps pool names to sample record ids. A1 gets both samples, whose two indexes
		// make up their batch of size 2, and B1 stays empty.
		Map<String, List<Long>> pools = (Map<String, List<Long>>) run.result("PoolMakerRunAutoPooling").getResultList().get(0);
		assertEquals(2, pools.get("A1").size());
		assertTrue(pools.get("A1").containsAll(List.of(s1.getRecordId(), s2.getRecordId())));
		assertTrue(pools.get("B1").isEmpty());
		assertTrue(shown("info").contains("Automatic pooling complete."));
	}

	@SuppressWarnings("unchecked")
	@Test
	void autoPoolingPoolsTheSamplesOfTheIndexesWhenAnEarlierSampleHasNoIndex() throws Exception {
		assignS1AndS2IndexesOfOneBatchOfTwo();
		DataRecord s0 = sample("S-0");
		server.commit();
		// the sample without an index comes first
		poolTask.removeAttachedDataRecords(List.of(s1, s2));
		// S-0 has no index barcode. Re-attaching puts it ahead of S-1 and S-2 in the task's order.
		poolTask.addAttachedDataRecords(List.of(s0, s1, s2));
		PluginHost.Run run = call(PoolMakerRunAutoPooling.class, null);
		assertTrue(run.passed(), String.valueOf(server.shown));
		List<Long> pool = ((Map<String, List<Long>>) run.result("PoolMakerRunAutoPooling").getResultList().get(0)).get("A1");
		// S-0 is left out and A1 still holds exactly S-1 and S-2.
		assertEquals(2, pool.size());
		assertTrue(pool.containsAll(List.of(s1.getRecordId(), s2.getRecordId())));
	}

	/** Links the index barcodes of S-1 and S-2 to the assignments of one two-sample index batch. */
	private void assignS1AndS2IndexesOfOneBatchOfTwo() throws Exception {
		// Adds the fields auto-pooling reads from a barcode: the multiplex text and the link to
		// its assignment record.
		server.addField("IndexBarcode", Field.of("MultiplexInstructions", S));
		server.addField("IndexBarcode", Field.of("InputAssignmentRecordId", Field.Type.LONG));
		server.defineDataType("IndexAssignmentBatch", "Index Batch", Field.of("IndexSetName", S), Field.of("IndexType", S),
				Field.of("BatchSize", Field.Type.LONG));
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexTag", S), Field.of("IndexType", S));
		server.allowChild("IndexAssignmentBatch", "IndexAssignment");
		// Batch of size 2, so the two samples' indexes fill it exactly.
		DataRecord batch = server.addRecord("IndexAssignmentBatch", Map.of("IndexSetName", "Pair 1", "IndexType", "TruSeq LT", "BatchSize", 2L), user);
		for (DataRecord sample : List.of(s1, s2)) {
			DataRecord barcode = sample.getChildrenOfType("IndexBarcode", user)[0];
			// Each assignment takes its sample's own index tag and is a child of the shared batch.
			DataRecord assignment = batch.addChild("IndexAssignment", Map.of("IndexTag", barcode.getStringVal("IndexTag", user), "IndexType", "TruSeq LT"), user);
			// Links the barcode to its assignment record id and sets MultiplexInstructions to "2
			// per lane".
			barcode.setFields(Map.of("MultiplexInstructions", "2 per lane", "InputAssignmentRecordId", assignment.getRecordId()), user);
		}
	}
}
