/*
 * Checks that the routing plugins do nothing when called. The grabber, run on a fresh notebook
 * experiment, reports no runs and adds no entries. The retrieve and save calls, invoked by class
 * name with a task context, report no runs and show no dialogs.
 */
package com.renlavex.plugin.workflows.sampleroutingtask;

import com.renlavex.LimsTestBase;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.workflow.ActiveWorkflow;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sample routing needs the process tracking licence, which the stand-in refuses: the host runs none of its plugins. */
class SampleRoutingTest extends LimsTestBase {

	@Test
	void theRouterGrabberIsNotRun() throws Exception {
		NotebookExperiment experiment = server.addNotebookExperiment("Routing", user);
		assertTrue(host.grabber(SampleRoutingGrabberPlugin.class.getName(), experiment, null, user).ran().isEmpty());
		assertTrue(experiment.getExperimentEntryList(user).isEmpty());
	}

	@Test
	void theRoutersRetrieveAndSaveCallsAreNotRun() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of());
		assertTrue(host.callByClassName(RetrieveData.class.getName(),
				host.taskContext(null, aw, aw.getActiveTaskList().get(0), user)).ran().isEmpty());
		assertTrue(host.callByClassName(SaveData.class.getName(),
				host.taskContext(null, aw, aw.getActiveTaskList().get(0), user).userObject(List.of())).ran().isEmpty());
		assertTrue(server.shown.isEmpty());
	}
}
