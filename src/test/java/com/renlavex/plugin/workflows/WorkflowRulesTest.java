/*
 * Checks, through the plugin host, that task option keys start workflow plugins only when their
 * wording matches a tag. It also checks that submit plugins run in a fixed order and that the
 * first failure stops the ones after it.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the workflow control jobs rest on: how task options match their tags, and plugin order. */
class WorkflowRulesTest extends LimsTestBase {

	@Test
	void optionKeysMatchTheirTagsPatterns() {
		// Only the maps after the leading empty one become tasks, so tasks 0 to 4 carry these five
		// option maps in order.
		ActiveWorkflow aw = workflow(Map.of(),
				Map.of("  CLOSE   WORKFLOW ", ""),
				Map.of("CLOSE WORKFLOW NOW", ""),
				Map.of("set status ready submit", "X"),
				Map.of("SET STATUS SOON SUBMIT", "X"),
				Map.of("SET STATUS OF THIS", "X"));
		List<ActiveTask> tasks = aw.getActiveTaskList();
		// Surrounding and doubled spaces still match CLOSE WORKFLOW, so directives are produced;
		// the trailing NOW on task 1 stops the match.
		assertFalse(host.taskSubmit(aw, tasks.get(0), user).directives().isEmpty());
		assertTrue(host.taskSubmit(aw, tasks.get(1), user).directives().isEmpty());
		// Lower case still matches, and SetStatusSubmit is the only plugin run; SOON in the middle
		// of task 3's key leaves nothing run at all.
		assertEquals(List.of(SetStatusSubmit.class.getName()), host.taskSubmit(aw, tasks.get(2), user).plugins());
		assertTrue(host.taskSubmit(aw, tasks.get(3), user).ran().isEmpty());
	}

	@Test
	void submitPluginsRunInOrderAndTheFirstFailureStopsTheRest() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("CLOSE WORKFLOW", "", "SET STATUS READY SUBMIT", "X",
				"NO TASK RESUBMIT", "", "AUTORUN NEXT TASK", ""), Map.of("SET STATUS OF THIS", "X"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		PluginHost.Run first = host.taskSubmit(aw, task, user);
		// The run order comes from the host, not from the option map, since Map.of leaves its
		// iteration order unspecified.
		assertEquals(List.of(NoTaskReSubmit.class.getName(), SetStatusSubmit.class.getName(), AutorunNextTask.class.getName(),
				CloseWorkflow.class.getName()), first.plugins());
		assertEquals(ActiveTask.COMPLETE, task.getStatus());

		// A second submit of the now complete task stops at NoTaskReSubmit, so no later plugin
		// runs and no directives come out.
		PluginHost.Run again = host.taskSubmit(aw, task, user);
		assertEquals(List.of(NoTaskReSubmit.class.getName()), again.plugins());
		assertTrue(again.directives().isEmpty());
	}
}
