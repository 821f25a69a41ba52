/*
 * Tests the protocol plugins on a Library Prep workflow whose related record is a
 * LibraryPrepExperiment with Instrument "NovaSeq". Setup lets protocols be children of the
 * experiment and of samples, and Quant records be children of samples. S1 has no status and S2 is
 * failed in Library Prep. running() builds the one-task workflow of the given type, ties it to the
 * experiment and attaches the records. protocol() makes a committed protocol that sits under both
 * a sample and the experiment.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Protocols: one record per sample of a workflow's experiment, made, filled from other records and attached to it. */
class ProtocolsTest extends ProcessTrackingFixture {
	/**
	 * The experiment and two samples are rebuilt for each test, and protocol() links new protocols
	 * under them.
	 */
	private DataRecord experiment;
	private DataRecord s1;
	private DataRecord s2;

	@BeforeEach
	void experimentAndProtocols() {
		server.addField("LibraryPrepExperiment", Field.of("Instrument", S));
		server.defineDataType("LibraryPrepProtocol", "Library Prep Protocol", Field.of("SampleId", S), Field.of("Instrument", S),
				Field.of("Concentration", D));
		server.defineDataType("Quant", "Quant", Field.of("SampleId", S), Field.of("Concentration", D));
		server.allowChild("LibraryPrepExperiment", "LibraryPrepProtocol");
		server.allowChild("Sample", "LibraryPrepProtocol");
		server.allowChild("Sample", "Quant");
		experiment = server.addRecord("LibraryPrepExperiment", Map.of("Instrument", "NovaSeq"), user);
		s1 = sample("S1", null);
		s2 = sample("S2", "Failed - Library Prep");
	}

	private ActiveWorkflow running(String dataType, Map<String, String> options, DataRecord... attached) {
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Prep", dataType, options);
		aw.setRelatedRecordId(experiment.getRecordId());
		aw.getActiveTaskList().get(0).addAttachedDataRecords(List.of(attached));
		return aw;
	}

	private DataRecord protocol(DataRecord sample) throws Exception {
		// The protocol copies the sample's SampleId, and is then placed under the sample and under
		// the experiment before the commit.
		DataRecord protocol = server.addRecord("LibraryPrepProtocol", Map.of("SampleId", f(sample, "SampleId")), user);
		sample.addChild(protocol, user);
		experiment.addChild(protocol, user);
		server.commit();
		return protocol;
	}

	@Test
	void createProtocolsMakesOneForEachPassingSampleOnceAndAttachesIt() throws Exception {
		// The option value is "AS CHILDREN". S2 is failed, so only S1 gets a protocol.
		ActiveWorkflow aw = running("Sample", Map.of("CREATE PROTOCOLS ENTRY", "AS CHILDREN"), s1, s2);
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskEntry(aw, task, user).passed(), server.shown.toString());
		List<DataRecord> made = task.getAttachedDataRecords("LibraryPrepProtocol", user);
		assertEquals(1, made.size());
		assertEquals("S1", f(made.get(0), "SampleId"));
		// The one protocol made is attached to the task and is also a child of both S1 and the
		// experiment.
		assertEquals(made, children(s1, "LibraryPrepProtocol"));
		assertEquals(made, children(experiment, "LibraryPrepProtocol"));
		// A second entry must not create another protocol; the count stays 1.
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals(1, task.getAttachedDataRecords("LibraryPrepProtocol", user).size());
	}

	@Test
	void createProtocolsOnSubmitMakesThemWhenTheTaskIsSubmitted() throws Exception {
		ActiveWorkflow aw = running("Sample", Map.of("CREATE PROTOCOLS SUBMIT", "AS CHILDREN"), s1);
		ActiveTask task = aw.getActiveTaskList().get(0);
		// Same creation as on entry, but it happens only when the task is submitted.
		assertTrue(host.taskSubmit(aw, task, user).passed(), server.shown.toString());
		List<DataRecord> made = children(s1, "LibraryPrepProtocol");
		assertEquals(1, made.size());
		assertEquals(made, task.getAttachedDataRecords("LibraryPrepProtocol", user));
	}

	@Test
	void mapToProtocolsCopiesEachRecordsValuesToTheProtocolOfItsSample() throws Exception {
		DataRecord p1 = protocol(s1);
		DataRecord p2 = protocol(s2);
		// Each Quant is matched to the protocol of its parent sample, so 12.5 goes to p1 and 7.0
		// to p2. f() reads the values back as text.
		DataRecord q1 = s1.addChild("Quant", Map.of("SampleId", "S1", "Concentration", 12.5), user);
		DataRecord q2 = s2.addChild("Quant", Map.of("SampleId", "S2", "Concentration", 7.0), user);
		server.commit();
		ActiveWorkflow aw = running("Quant", Map.of("MAP TO PROTOCOLS", ""), q1, q2);
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed(), server.shown.toString());
		assertEquals("12.5", f(p1, "Concentration"));
		assertEquals("7.0", f(p2, "Concentration"));
	}

	@Test
	void sampleCopyProtocolFieldsWritesEachProtocolsValuesToItsOwnSample() throws Exception {
		// This protocol has SampleId S9 but no sample parent. Only p2's 7.0 reaches its own sample
		// S2, and S1 stays null.
		DataRecord unlinked = server.addRecord("LibraryPrepProtocol", Map.of("SampleId", "S9", "Concentration", 1.0), user);
		experiment.addChild(unlinked, user);
		DataRecord p2 = protocol(s2);
		p2.setDataField("Concentration", 7.0, user);
		server.commit();
		ActiveWorkflow aw = running("LibraryPrepProtocol", Map.of("SAMPLE COPY PROTOCOL FIELDS", ""), unlinked, p2);
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed(), server.shown.toString());
		assertEquals("S2", f(s2, "SampleId"));
		assertEquals("7.0", f(s2, "Concentration"));
		assertNull(f(s1, "Concentration"));
	}

	@Test
	void mapExperimentToProtocolsCopiesTheTasksExperimentFieldsToEveryProtocol() throws Exception {
		DataRecord p1 = protocol(s1);
		DataRecord p2 = protocol(s2);
		// The experiment and both protocols are attached, and NovaSeq from the experiment is
		// copied to each protocol.
		ActiveWorkflow aw = running("LibraryPrepExperiment", Map.of("MAP EXPERIMENT TO PROTOCOLS", ""), experiment, p1, p2);
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed(), server.shown.toString());
		assertEquals("NovaSeq", f(p1, "Instrument"));
		assertEquals("NovaSeq", f(p2, "Instrument"));
	}

	@Test
	void toExperimentAddsTheTasksRecordsOfTheTypeToTheExperimentOnce() throws Exception {
		DataRecord q1 = server.addRecord("Quant", Map.of("SampleId", "S1"), user);
		// The option key begins with the type name "Quant". After submit, q1 is a child of the
		// experiment exactly once.
		server.allowChild("LibraryPrepExperiment", "Quant");
		ActiveWorkflow aw = running("Quant", Map.of("Quant TO EXPERIMENT", ""), q1);
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed(), server.shown.toString());
		assertEquals(List.of(q1), children(experiment, "Quant"));
	}
}
