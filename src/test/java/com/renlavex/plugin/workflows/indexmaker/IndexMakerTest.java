/*
 * Tests the index maker plugins. Setup defines IndexAssignment and IndexBarcode records, gives S-1
 * a barcode linked to assignment AD001 and launches a workflow with one INDEX MAKER task. That
 * task's input data type is IndexAssignment, and the assignments, samples and barcode are attached
 * to it. RetrieveData and SaveData are called by class name with a task context, as the page would
 * call them. The grabber is run against a notebook experiment.
 */
package com.renlavex.plugin.workflows.indexmaker;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The index maker: its page's retrieve and save calls and its ELN grabber. */
class IndexMakerTest extends LimsTestBase {
	/**
	 * Shorthand for the string field type used in the type definitions.
	 */
	private static final Field.Type S = Field.Type.STRING;
	private ActiveWorkflow aw;
	private ActiveTask task;
	private DataRecord ad001;

	@BeforeEach
	void indexMakerTask() throws Exception {
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexId", S), Field.of("IndexTag", S), Field.of("IndexType", S));
		// The field tagged INPUT DATA TYPE RECORD ID links a barcode to the IndexAssignment record
		// it came from.
		server.defineDataType("IndexBarcode", "Index Barcode", Field.of("SampleId", S), Field.of("IndexId", S), Field.of("IndexTag", S),
				new Field("InputAssignmentRecordId", Field.Type.LONG, "Assignment", "<!-- INPUT DATA TYPE RECORD ID -->", List.of()));
		server.allowChild("Sample", "IndexBarcode");
		ad001 = server.addRecord("IndexAssignment", Map.of("IndexId", "AD001", "IndexTag", "ATCACG", "IndexType", "TruSeq LT"), user);
		DataRecord ad002 = server.addRecord("IndexAssignment", Map.of("IndexId", "AD002", "IndexTag", "CGATGT", "IndexType", "TruSeq LT"), user);
		DataRecord s1 = sample("S-1");
		DataRecord s2 = sample("S-2");
		// Only S-1 has a barcode, and it points at AD001 by record id.
		DataRecord barcode = s1.addChild("IndexBarcode", Map.of("SampleId", "S-1", "IndexId", "AD001", "IndexTag", "ATCACG",
				"InputAssignmentRecordId", ad001.getRecordId()), user);
		server.commit();
		Workflow wf = server.addWorkflow("Library Prep", Map.of(), "");
		Task indexing = wf.addTask("Index Maker", "Data Collection", "IndexBarcode", Map.of("INDEX MAKER", ""));
		// The task's input type tells the index maker which records are the indexes to choose
		// from.
		indexing.setInputDataTypeName("IndexAssignment");
		aw = server.launch(wf, user);
		task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(ad001, ad002, s1, s2, barcode));
	}

	@SuppressWarnings("unchecked")
	@Test
	void retrieveGivesThePageTheIndexesByTypeTheSamplesAndTheirAssignments() {
		PluginHost.Run run = host.callByClassName(RetrieveData.class.getName(), host.taskContext(null, aw, task, user));
		assertTrue(run.passed(), String.valueOf(server.shown));
		// The result list has positional parts: 0 is the input type name and 1 maps IndexType to
		// its assignments. Part 2 holds the samples and part 4 maps each SampleId to its assigned
		// record ids.
		List<Object> page = run.result("RetrieveData").getResultList();
		assertEquals("IndexAssignment", page.get(0));
		assertEquals(2, ((Map<String, List<?>>) page.get(1)).get("TruSeq LT").size());
		assertEquals(2, ((List<?>) page.get(2)).size());
		// Only S-1 appears, because S-2 has no barcode.
		assertEquals(Map.of("S-1", List.of(ad001.getRecordId())), page.get(4));
	}

	@Test
	void saveIsRefusedByTheLicence() {
		// The page data is an empty list, and the save is refused with the licence error before
		// anything else is checked.
		PluginHost.Run run = host.callByClassName(SaveData.class.getName(), host.taskContext(null, aw, task, user).userObject(List.of()));
		assertFalse(run.passed());
		assertEquals(List.of("This system is not licensed for Aliquot."), shown("error"));
	}

	@Test
	void theGrabberNeedsTheIndexBarcodeLicenceSoTheHostDoesNotRunIt() throws Exception {
		NotebookExperiment experiment = server.addNotebookExperiment("Library Prep 1", user);
		// The host runs no plugin for the grabber, so no entry is added to the experiment.
		assertTrue(host.grabber(IndexMakerGrabberPlugin.class.getName(), experiment, null, user).ran().isEmpty());
		assertTrue(experiment.getExperimentEntryList(user).isEmpty());
	}
}
