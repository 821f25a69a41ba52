/*
 * Runs each of four receiving plugins against a one-sample Receiving task tagged with that
 * plugin's option. Each plugin's descriptor loads, but the plugin is expected not to run. Its name
 * is absent from the run, the sample keeps status Requested, and no Request record is created.
 */
package com.renlavex.plugin.workflows.receiving;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Receiving samples needs the sample creation licence, which the stand-in's licence does not hold. */
class ReceivingTest extends ProcessTrackingFixture {

	@ParameterizedTest(name = "{0}")
	@CsvSource({ "InitiateReceivingSubmit, INITIATE RECEIVING", "FinishReceivingSubmit, FINISH RECEIVING",
			"RemoveRejectedSamplesOnSubmit, REMOVE REJECTED SAMPLES", "ReceivingStorageSubmit, RECEIVING STORAGE" })
	void receivingJobIsRefusedByTheLicence(String plugin, String tag) throws Exception {
		assertNotNull(host.descriptor(plugin), plugin + " is loaded: only the licence keeps it from running");
		DataRecord s1 = sample("S1", "Requested");
		// The tag is the task option key, given with an empty value.
		ActiveWorkflow aw = workflow("Receiving", Map.of(), "Receive", "Sample", Map.of(tag, ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1));
		// ReceivingStorageSubmit is invoked directly by class name with a task context, while the
		// other three are reached through a normal task submit.
		PluginHost.Run run = plugin.equals("ReceivingStorageSubmit")
				? host.callByClassName(plugin, host.taskContext(null, aw, task, user))
				: host.taskSubmit(aw, task, user);
		// Run plugin names are fully qualified, so they are matched on a dot plus the simple class
		// name.
		assertFalse(run.plugins().stream().anyMatch(p -> p.endsWith("." + plugin)));
		assertEquals("Requested", f(s1, "ExemplarSampleStatus"));
		assertTrue(server.query("Request", null).isEmpty());
	}
}
