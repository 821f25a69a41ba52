/*
 * Follows one task tagged SET WORKFLOW EXPERIMENT through entry, button and submit. On entry, the
 * attached experiment becomes the workflow's related record and receives the workflow's ID and
 * name. The button then lets the user rename it through RunName, the field the option names for
 * the workflow name. On submit, the workflow takes that name back.
 */
package com.renlavex.plugin.workflows.setexp;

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

class SetWorkflowExperimentTest extends ProcessTrackingFixture {

	@Test
	void theTasksExperimentIsLinkedOnEntryRenamedByButtonAndNamesTheWorkflowOnSubmit() throws Exception {
		// RunName must exist on the experiment type, since the option's USE FOR ACTIVE WORKFLOW
		// NAME points at it.
		server.addField("LibraryPrepExperiment", Field.of("RunName", S));
		DataRecord experiment = server.addRecord("LibraryPrepExperiment", Map.of(), user);
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Prep", "LibraryPrepExperiment",
				Map.of("SET WORKFLOW EXPERIMENT", "EXPERIMENT DATA TYPE (LibraryPrepExperiment) USE FOR ACTIVE WORKFLOW NAME (RunName)"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(experiment));

		assertTrue(host.taskEntry(aw, task, user).passed(), server.shown.toString());
		assertEquals(experiment.getRecordId(), aw.getRelatedRecordId());
		// The workflow ID is stored on the experiment as its string form.
		assertEquals(String.valueOf(aw.getActiveWorkflowId()), f(experiment, "ActiveWorkflowId"));
		assertEquals(aw.getActiveWorkflowName(), f(experiment, "RunName"));

		// Queued form answer for the button's dialog, setting RunName to Run 7.
		server.answer(Map.of("RunName", "Run 7"));
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "SetWorkflowExperimentButton", aw, task, user).passed(), server.shown.toString());
		assertEquals("Run 7", f(experiment, "RunName"));
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// Submit copies RunName from the experiment into the workflow name.
		assertEquals("Run 7", aw.getActiveWorkflowName());
	}
}
