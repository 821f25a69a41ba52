/*
 * Exercises sample-level editing of protocol records from a task whose option names the protocol
 * data type. The toolbar button shows a table whose rows start from the experiment's Instrument
 * value, and the user's edits land on the protocol records. The experiment then holds every
 * distinct value, joined by a comma. After the experiment changes, submit shows a differences
 * dialog, and answering it with the first choice copies the experiment's value to every protocol
 * record.
 */
package com.renlavex.plugin.workflows.protocols;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EditProtocolsTest extends ProcessTrackingFixture {

	@Test
	void sampleLevelEditsFromTheButtonReachTheExperimentAndOnSubmitTheUserChoosesTheExperimentsValue() throws Exception {
		server.addField("LibraryPrepExperiment", Field.of("Instrument", S));
		// The protocol type shares the Instrument field name with the experiment type, so values
		// can pass between them.
		server.defineDataType("LibraryPrepProtocol", "Library Prep Protocol", Field.of("SampleId", S), Field.of("OtherSampleId", S),
				Field.of("Instrument", S));
		DataRecord experiment = server.addRecord("LibraryPrepExperiment", Map.of("Instrument", "NovaSeq"), user);
		DataRecord p1 = server.addRecord("LibraryPrepProtocol", Map.of("SampleId", "S1"), user);
		DataRecord p2 = server.addRecord("LibraryPrepProtocol", Map.of("SampleId", "S2"), user);
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Prep", "LibraryPrepExperiment",
				Map.of("ENABLE EDITING OF SAMPLE LEVEL DETAILS BUTTON", "PROTOCOL DATA TYPE (LibraryPrepProtocol)"));
		// The workflow is related to the experiment, and the protocols' starting value comes from
		// that experiment.
		aw.setRelatedRecordId(experiment.getRecordId());
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(experiment, p1, p2));

		// The table starts with the experiment's value; the user gives S2 its own instrument.
		server.answer(List.of(Map.of(), Map.of("Instrument", "MiSeq")));
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "EditProtocolsButton", aw, task, user).passed(), server.shown.toString());
		assertEquals("NovaSeq", f(p1, "Instrument"));
		assertEquals("MiSeq", f(p2, "Instrument"));

		// With S1 at NovaSeq and S2 at MiSeq, the experiment is expected to hold both values,
		// comma-joined in this order.
		assertEquals("MiSeq,NovaSeq", f(experiment, "Instrument"));

		// The experiment then changes: on submit the user takes its value for every sample.
		experiment.setDataField("Instrument", "HiSeq", user);
		// Chooses option 0 in the dialog that the submit raises.
		server.answer(0);
		assertTrue(host.taskSubmit(aw, task, user).passed(), server.shown.toString());
		assertEquals("Differences Detected", server.shown.get(server.shown.size() - 1).title());
		assertEquals("HiSeq", f(p1, "Instrument"));
		assertEquals("HiSeq", f(p2, "Instrument"));
	}
}
