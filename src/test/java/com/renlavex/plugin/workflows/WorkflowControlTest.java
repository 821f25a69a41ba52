/*
 * Tests workflow-control plugins through the plugin host. Task options can exit the workflow, jump
 * to a task, block re-entry and re-submit, change other tasks' status or show a save button. It
 * also covers status-change handlers, record and menu buttons, and checks on loading the plugin
 * jar. workflow(workflowOptions, taskOptions...) builds one task per options map. The tests then
 * inspect the returned run's directives, the plugins that ran, or the errors shown.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import com.renlavex.plugin.GeneratePluginDocumentationOnStatusChange;
import com.renlavex.sapioutils.shared.managers.SerializedWorkflowObjectManager;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class WorkflowControlTest extends LimsTestBase {

	@Test
	void closeWorkflowExitsOnSubmitOnlyWhenTagged() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("CLOSE WORKFLOW", ""), Map.of());
		PluginHost.Run tagged = host.taskSubmit(aw, aw.getActiveTaskList().get(0), user);
		// Only the tagged first task returns an ExitWorkflowDirective; the second returns no
		// directives.
		assertTrue(tagged.directives().get(0) instanceof ExitWorkflowDirective);
		PluginHost.Run untagged = host.taskSubmit(aw, aw.getActiveTaskList().get(1), user);
		assertTrue(untagged.directives().isEmpty());
	}

	@Test
	void autorunMovesToNumberedTaskElseNext() {
		// "3" is a one-based task number, so it points at tasks.get(2). "abc" is not a number, so
		// the second task falls back to the next task, which is also tasks.get(2).
		ActiveWorkflow aw = workflow(Map.of(), Map.of("AUTORUN NEXT TASK", "3"), Map.of("AUTORUN NEXT TASK", "abc"), Map.of());
		List<ActiveTask> tasks = aw.getActiveTaskList();
		ActiveTaskDirective numbered = (ActiveTaskDirective) host.taskSubmit(aw, tasks.get(0), user).directives().get(0);
		assertSame(tasks.get(2), numbered.getActiveTask());
		ActiveTaskDirective next = (ActiveTaskDirective) host.taskSubmit(aw, tasks.get(1), user).directives().get(0);
		assertSame(tasks.get(2), next.getActiveTask());
	}

	@Test
	void submittedTaskIsNotReenteredNorResubmitted() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("NO TASK REENTRY", "Done already.", "NO TASK RESUBMIT", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// The first entry and submit pass. Re-entry then fails with the option's own text, and
		// re-submit fails with a fixed message that lands second in the shown errors.
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertTrue(host.taskSubmit(aw, task, user).passed());
		assertFalse(host.taskEntry(aw, task, user).passed());
		assertEquals(List.of("Done already."), shown("error"));
		assertFalse(host.taskSubmit(aw, task, user).passed());
		assertEquals("Task may not be re-submitted once it is complete.", shown("error").get(1));
	}

	@Test
	void setStatusSubmitSetsMatchingTasksAndDisableSubmitOnlyReadyOnes() {
		// From the first task's submit: the task marked "A : B" becomes FORCE_READY, and the last
		// task, made READY beforehand, becomes FORCE_DISABLED. The third task, which was not made
		// ready, ends DISABLED.
		ActiveWorkflow aw = workflow(Map.of(),
				Map.of("SET STATUS FORCEREADY SUBMIT", "B", "DISABLE SUBMIT", "C"),
				Map.of("SET STATUS OF THIS", "A : B"),
				Map.of("SET STATUS OF THIS", "BC", "DISABLE THIS", "C"),
				Map.of("DISABLE THIS", "C"));
		List<ActiveTask> tasks = aw.getActiveTaskList();
		tasks.get(3).setStatus(ActiveTask.READY);
		assertTrue(host.taskSubmit(aw, tasks.get(0), user).passed());
		assertEquals(ActiveTask.FORCE_READY, tasks.get(1).getStatus());
		assertEquals(ActiveTask.DISABLED, tasks.get(2).getStatus());
		assertEquals(ActiveTask.FORCE_DISABLED, tasks.get(3).getStatus());
	}

	@Test
	void workflowReopenedFromCancelledIsCancelledAgain() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of());
		// After cancelling, reopening to IDLE runs WorkflowStatusCheck, which puts the workflow
		// back to CANCELED.
		host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user);
		PluginHost.Run run = host.workflowStatusChange(aw, ActiveWorkflow.IDLE, user);
		assertTrue(run.plugins().contains(WorkflowStatusCheck.class.getName()));
		assertEquals(ActiveWorkflow.CANCELED, aw.getStatus());
	}

	@Test
	void saveButtonShowsWithTagAndCommitsOnYes() throws Exception {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SAVE BUTTON", ""), Map.of());
		ActiveTask tagged = aw.getActiveTaskList().get(0);
		// The untagged second task's form toolbar has no SaveButton.
		assertFalse(host.buttons(host.taskContext(PluginPoint.TASKFORMTOOLBAR, aw, aw.getActiveTaskList().get(1), user))
				.contains(SaveButton.class.getName()));
		DataRecord sample = sample("S-1");
		sample.setDataField("Volume", 5.0, user);
		// With no yes answer set, the save is declined, the run fails and the pending change
		// stays.
		PluginHost.Run declined = host.taskButton(PluginPoint.TASKFORMTOOLBAR, "SaveButton", aw, tagged, user);
		assertFalse(declined.passed());
		assertTrue(server.hasChanges());
		server.answer(true);
		PluginHost.Run saved = host.taskButton(PluginPoint.TASKFORMTOOLBAR, "SaveButton", aw, tagged, user);
		assertTrue(saved.directives().get(0) instanceof ActiveTaskDirective);
		assertFalse(server.hasChanges());
		// After yes, the run returns an ActiveTaskDirective, no changes remain pending, and a
		// fresh query reads the saved 5.0.
		assertEquals(5.0, server.query("Sample", "SAMPLE.SAMPLEID = 'S-1'").get(0).getLastSavedValue("Volume", user));
	}

	@Test
	void launchActiveWorkflowOpensTheExperimentsWorkflow() {
		server.defineDataType("LabExperiment", "Lab Experiment", Field.of("ActiveWorkflowId", Field.Type.LONG));
		ActiveWorkflow aw = workflow(Map.of(), Map.of());
		// The experiment stores the workflow's id, and the button answers with a directive for
		// that same workflow.
		DataRecord experiment = server.addRecord("LabExperiment", Map.of("ActiveWorkflowId", aw.getActiveWorkflowId()), user);
		PluginHost.Run run = host.recordButton(PluginPoint.FORMTOOLBAR, "LaunchActiveWorkflow", List.of(experiment), user);
		assertSame(aw, ((ActiveWorkflowDirective) run.directives().get(0)).getActiveWorkflow());

		DataRecord none = server.addRecord("LabExperiment", Map.of(), user);
		// Without a stored id the button fails. For a Sample record the plugin does not run at
		// all.
		assertFalse(host.recordButton(PluginPoint.FORMTOOLBAR, "LaunchActiveWorkflow", List.of(none), user).passed());
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "LaunchActiveWorkflow", List.of(sample("S-1")), user).ran().isEmpty());
	}

	@Test
	void openMostRecentWorkflowStaysHiddenWithoutTheLicence() {
		// Without the licence, the menu button does not run.
		assertTrue(host.actionMenu("OpenMostRecentWorkflowButton", user).ran().isEmpty());
	}

	@Test
	void finishedWorkflowDropsItsStoredObjects() {
		ActiveWorkflow aw = workflow(Map.of("REMOVE ACTIVE WORKFLOW PREFERENCES ON FINISH", ""), Map.of());
		// The key is the workflow's prefix plus "plates". A RUNNING change keeps it; COMPLETE
		// removes it but leaves the unrelated "other" entry.
		String key = SerializedWorkflowObjectManager.keyPrefix(aw.getActiveWorkflowId()) + "plates";
		server.preferences("tech").put(key, "stored");
		server.preferences("tech").put("other", "kept");
		host.workflowStatusChange(aw, ActiveWorkflow.RUNNING, user);
		assertTrue(server.preferences("tech").containsKey(key));
		host.workflowStatusChange(aw, ActiveWorkflow.COMPLETE, user);
		assertEquals(Map.of("other", "kept"), server.preferences("tech"));
	}

	@Test
	void completedWorkflowWithDocsOptionGetsItsDocumentation() throws Exception {
		ActiveWorkflow aw = workflow(Map.of("CREATE WORKFLOW DOCS", "doc"), Map.of());
		// Documentation files go to a docs folder beside the jar's path. Counting the names with
		// the expected prefix before and after shows exactly one new file.
		Path docs = Path.of(ResourceLoader.getJarPath(GeneratePluginDocumentationOnStatusChange.class) + "docs/");
		long before = countDocs(docs);
		host.workflowStatusChange(aw, ActiveWorkflow.COMPLETE, user);
		assertEquals(before + 1, countDocs(docs));
	}

	private static long countDocs(Path docs) throws Exception {
		// A folder that does not exist yet counts as zero, so the first run still compares
		// correctly.
		if (!Files.isDirectory(docs)) {
			return 0;
		}
		try (var files = Files.list(docs)) {
			return files.filter(f -> f.getFileName().toString().startsWith("Test Workflow Documentation")).count();
		}
	}

	@Test
	void versionLoggerLogsTheJarWhenLoaded() {
		StringBuilder logged = new StringBuilder();
		// Collects the message of every record published to the named logger.
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.append(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger logger = Logger.getLogger("SapioGeneric VersionLogger");
		// Logger.getLogger returns the same shared logger each time, so the handler is removed in
		// finally to keep it from collecting messages in later tests.
		logger.addHandler(handler);
		try {
			// Loading a new host over the same server triggers the version log line.
			new PluginHost(server).load();
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(logged.toString().startsWith("Plugin Jar: "), logged.toString());
	}

	@Test
	void toolbarIconsThePluginsNameAreImagesInTheJar() throws Exception {
		for (String plugin : List.of("PrintBartenderButton", "EditTemplateFormButton", "ExportDCtoExcelButton",
				"SetUpControlsButton", "FailSamplesToolbar")) {
			ServerPluginDescriptor descriptor = host.descriptor(plugin);
			String icon = descriptor.getPrototype().getIcon();
			try (InputStream in = descriptor.getPluginClass().getClassLoader().getResourceAsStream(icon)) {
				assertNotNull(in, icon);
				// An icon whose path contains "32" must be 32 pixels wide, and any other must be
				// 24. Each icon is read through the plugin class's own class loader.
				assertEquals(icon.contains("32") ? 32 : 24, ImageIO.read(in).getWidth(), icon);
			}
		}
	}
}
