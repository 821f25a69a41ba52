/*
 * Covers two result options on task submit, using a helper that builds and launches a one-task QC
 * workflow with the given data type, options and attached records. SAMPLE COPY PROTOCOL FIELDS
 * copies a protocol record's values onto the sample it belongs to. With nothing attached, the
 * submit fails with an error. ASSOCIATE RESULT WITH ASSIGNED PROCESS names a plugin that carries a
 * feature ID, and the submit still passes but that plugin gives no result.
 */
package com.renlavex.plugin.workflows.testresults;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Results on submit: protocol values copied to their samples; the licensed association with process tracking is refused. */
class ResultsTest extends LimsTestBase {

	/**
	 * Each call adds a new workflow named QC, so every test gets its own launched workflow.
	 */
	private ActiveWorkflow flow(String dataType, Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("QC", Map.of(), "");
		w.addTask("Measure", "Data Collection", dataType, options);
		ActiveWorkflow aw = server.launch(w, user);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	@Test
	void protocolValuesAreCopiedToTheirSamples() throws Exception {
		server.defineDataType("QcProtocol", "QC Protocol", Field.of("Volume", Field.Type.DOUBLE), Field.of("Reading", Field.Type.DOUBLE));
		DataRecord s1 = sample("S1");
		// The protocol is a child of S1, holding Volume 9.0 and Reading 1.0.
		DataRecord protocol = s1.addChild("QcProtocol", Map.of("Volume", 9.0, "Reading", 1.0), user);
		server.commit();
		ActiveWorkflow aw = flow("QcProtocol", Map.of("SAMPLE COPY PROTOCOL FIELDS", ""), List.of(protocol));
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(9.0, s1.getDoubleVal("Volume", user));
		// QcProtocol has no SampleId field, so the copy must leave the sample's own ID as it was.
		assertEquals("S1", s1.getStringVal("SampleId", user));

		// No attached records: the copy has nothing to work from and must fail the submit.
		ActiveWorkflow empty = flow("QcProtocol", Map.of("SAMPLE COPY PROTOCOL FIELDS", ""), List.of());
		assertFalse(host.taskSubmit(empty, empty.getActiveTaskList().get(0), user).passed());
		assertTrue(shown("error").get(0).contains("does not have any protocol records attached"));
	}

	@Test
	void associatingResultsWithProcessTrackingNeedsALicence() {
		ActiveWorkflow aw = flow("Sample", Map.of("ASSOCIATE RESULT WITH ASSIGNED PROCESS", "QcResult"), List.of(sample("S1")));
		// The prototype carries a feature ID, the gate this plugin sits behind.
		assertNotNull(host.descriptor("AssociateResultsWithProcessWorkflowTrackingSubmit").getPrototype().getPluginFeatureId());
		PluginHost.Run run = host.taskSubmit(aw, aw.getActiveTaskList().get(0), user);
		assertTrue(run.passed());
		// A passing run with a null result for this plugin means it never produced anything.
		assertNull(run.result("AssociateResultsWithProcessWorkflowTrackingSubmit"));
	}
}
