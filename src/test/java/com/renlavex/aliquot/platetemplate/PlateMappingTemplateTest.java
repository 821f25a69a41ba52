/*
 * Covers the plate mapping template workflows end to end through the host. Templates live under
 * one configuration record, and a set-up workflow with option-less tasks lets the managing,
 * exporting, importing, adding, editing and defining plugins act on them. Prompts are answered
 * ahead of time with server.answer, and files written by export stay in server.files, where import
 * later reads them. Each test then checks the records, task options, directives and messages that
 * result.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.aliquot.AliquotingTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PlateMappingTemplateTest extends AliquotingTestBase {
	/**
	 * The workflow name that every run from setup shares.
	 */
	private static final String SETUP = "Plate Mapping Template Setup";
	/**
	 * The configuration record that template adds every template under and that imported or new
	 * templates are expected to reuse as their parent.
	 */
	private DataRecord config;

	/**
	 * Runs after both parent set-up methods, so the Plate type already exists when its status
	 * field is added here.
	 */
	@BeforeEach
	void templateTypes() {
		server.defineDataType("ExemplarConfig", "Configuration", Field.of("ConfigName", Field.Type.STRING));
		server.defineDataType("PlateMappingTemplateExp", "Mapping", Field.of("MappingName", Field.Type.STRING),
				Field.of("ControlType", Field.Type.STRING), Field.of("SamplesHaveSourcePosition", Field.Type.BOOLEAN),
				Field.of("UseCustomPlatePrefix", Field.Type.BOOLEAN), Field.of("SrcPlateSizeRow", Field.Type.INTEGER),
				Field.of("SrcPlateSizeCol", Field.Type.INTEGER), Field.of("NumberOfPlates", Field.Type.INTEGER),
				Field.of("PlatingMethod", Field.Type.STRING), Field.of("DstPlateSizeRow", Field.Type.INTEGER),
				Field.of("DstPlateSizeCol", Field.Type.INTEGER), Field.of("DestinationPlatingOrder", Field.Type.STRING),
				Field.of("NumberOfSamples", Field.Type.INTEGER));
		server.defineDataType("PlateMappingSrcItem", "Source Item", Field.of("Description", Field.Type.STRING),
				Field.of("SourceItemId", Field.Type.STRING), Field.of("RowPosition", Field.Type.STRING),
				Field.of("ColPosition", Field.Type.STRING), Field.of("IsControl", Field.Type.BOOLEAN));
		server.defineDataType("PlateWellMapping", "Well Mapping", Field.of("SourceItemId", Field.Type.STRING),
				Field.of("Description", Field.Type.STRING), Field.of("SrcWellPosAliq1", Field.Type.STRING),
				Field.of("SrcPlateIdAliq1", Field.Type.STRING), Field.of("TargetPlateIdAliq1", Field.Type.STRING),
				Field.of("NewControl", Field.Type.BOOLEAN));
		server.addField("Plate", Field.of("ExemplarPlateStatus", Field.Type.STRING));
		config = record("ExemplarConfig", "ConfigName", "Lab");
	}

	/**
	 * MappingName is set after the other values, so the name argument wins over any name among
	 * fieldsAndValues; the commit stores the link to the configuration record before a plugin
	 * runs.
	 */
	private DataRecord template(String name, Object... fieldsAndValues) throws Exception {
		DataRecord template = record("PlateMappingTemplateExp", fieldsAndValues);
		template.setDataField("MappingName", name, user);
		config.addChild(template, user);
		server.commit();
		return template;
	}

	/**
	 * Each task is on the template type and has no options, so the workflow name and the task
	 * names are all that set these runs apart.
	 */
	private ActiveWorkflow setup(String... taskNames) {
		Workflow workflow = server.addWorkflow(SETUP, Map.of(), "Plate mapping templates");
		for (String name : taskNames) {
			workflow.addTask(name, "Data Collection", "PlateMappingTemplateExp", Map.of());
		}
		return server.launch(workflow, user);
	}

	/**
	 * Template names in the order the query returns them; the assertions below rely on that order.
	 */
	private List<String> names() {
		return server.query("PlateMappingTemplateExp", null).stream().map(r -> (String) r.values().get("MappingName")).toList();
	}

	@Test
	void templatesAreListedExportedDeletedImportedBackAndAdded() throws Exception {
		// Only Quadrants gets a well mapping, so the import check can tell whether children come
		// back with their template.
		DataRecord t1 = template("Quadrants");
		t1.addChild("PlateWellMapping", Map.of("SrcWellPosAliq1", "A1", "TargetPlateIdAliq1", "Q_"), user);
		template("Halves");
		server.commit();
		ActiveWorkflow aw = setup("Manage Templates", "Define Input and Output Plate Attributes");
		ActiveTask manage = aw.getActiveTaskList().get(0);
		assertTrue(host.taskEntry(aw, manage, user).plugins().contains(ManageTemplatesEntry.class.getName()));
		// Entering the managing task attaches every existing template, here both.
		assertEquals(2, manage.attached().size());

		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateExportTemplates.class.getName(), aw, manage, user).passed());
		// Export writes one file per template, named after the template with the _platemap.xml.zip
		// suffix, in the order Quadrants, Halves.
		assertEquals(List.of("Quadrants_platemap.xml.zip", "Halves_platemap.xml.zip"), List.copyOf(server.files.keySet()));

		// Answers yes to the confirmation before the delete runs.
		server.answer(true);
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateDeleteSelectedTemplates.class.getName(), aw, manage, user).passed());
		// Deleting a template also removes its well mappings.
		assertTrue(names().isEmpty() && server.query("PlateWellMapping", null).isEmpty());

		// The queued answer is the list of exported file names, so import reads back exactly what
		// export wrote.
		server.answer(List.copyOf(server.files.keySet()));
		PluginHost.Run imported = host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateImportTemplates.class.getName(), aw, manage, user);
		assertTrue(imported.directives().get(0) instanceof ActiveTaskDirective);
		// Both templates return in the export order, under the same configuration record and, for
		// Quadrants, with its Q_ mapping.
		assertEquals(List.of("Quadrants", "Halves"), names());
		DataRecord back = server.query("PlateMappingTemplateExp", null).get(0);
		assertEquals(List.of(config), back.getParents(user));
		assertEquals("Q_", back.getChildren(user)[0].getStringVal("TargetPlateIdAliq1", user));

		// Without a queued answer the add fails and makes no template.
		assertFalse(host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateAddTemplate.class.getName(), aw, manage, user).passed());
		// The answered form gives the name and one size field of the new template.
		server.answer(Map.of("MappingName", "Thirds", "DstPlateSizeRow", 8));
		PluginHost.Run added = host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateAddTemplate.class.getName(), aw, manage, user);
		ActiveTask next = aw.getActiveTaskList().get(1);
		// The directive opens the second task, which holds the new template and is forced ready.
		assertSame(next, ((ActiveTaskDirective) added.directives().get(0)).getActiveTask());
		DataRecord thirds = next.getAttachedDataRecords("PlateMappingTemplateExp", user).get(0);
		assertEquals(List.of("Thirds", 8), List.of(thirds.getStringVal("MappingName", user), thirds.getIntegerVal("DstPlateSizeRow", user)));
		assertEquals(ActiveTask.FORCE_READY, next.getStatus());
		assertEquals(List.of("Quadrants", "Halves", "Thirds"), names());
	}

	@Test
	void definingAMappingOnSubmitMakesTheSourceItemsAndSetsTheAliquotTask() throws Exception {
		// Three samples without source positions, pooled to a 96-well plate with two control types
		// and row order.
		DataRecord t = template("Tubes", "SamplesHaveSourcePosition", false, "NumberOfSamples", 3, "PlatingMethod", "Pool to Plate(s)",
				"DstPlateSizeRow", 8, "DstPlateSizeCol", 12, "ControlType", "Positive,Negative", "DestinationPlatingOrder", "Row");
		ActiveWorkflow aw = setup("Define Input and Output Plate Attributes", "Define Well Mappings");
		ActiveTask define = aw.getActiveTaskList().get(0);
		define.addAttachedDataRecords(List.of(t));
		assertTrue(host.taskSubmit(aw, define, user).plugins().contains(DefinePlateMappingOnSubmit.class.getName()));
		List<DataRecord> items = List.of(server.getRecord(t.getRecordId()).getChildren(user));
		// One source item per sample, numbered after the template name starting at 1, all under
		// the template.
		assertEquals(List.of("Tubes-1", "Tubes-2", "Tubes-3"), items.stream().map(i -> (String) i.values().get("SourceItemId")).toList());
		ActiveTask wells = aw.getActiveTaskList().get(1);
		assertTrue(wells.attached().containsAll(items));
		// The next task's options are replaced by exactly these three: the size in
		// ROWS(n),COLUMNS(m) form, the comma list rejoined with a pipe, and Row turned into Fill
		// By Row.
		assertEquals(Map.of("ALIQUOT MAKER PLATE SIZE", "ROWS(8),COLUMNS(12)", "CONTROL TYPES", "Positive|Negative",
				"DEFAULT FILL BY METHOD", "Fill By Row"), wells.getTask().getTaskOptions());
		// Pool to Plate(s) is changed to Aliquot to Plate(s), and the change is reported as an
		// info message.
		assertEquals("Aliquot to Plate(s)", t.getStringVal("PlatingMethod", user));
		assertEquals(List.of("Setting Plating Method to Aliquot to Plate(s)"), shown("info"));
	}

	@Test
	void cancellingTheNewNameOfAnImportedTemplateSkipsIt() throws Exception {
		template("Quadrants");
		ActiveWorkflow aw = setup("Manage Templates");
		ActiveTask manage = aw.getActiveTaskList().get(0);
		host.taskEntry(aw, manage, user);
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateExportTemplates.class.getName(), aw, manage, user).passed());
		// The file list is queued for the file choice, followed by a second answer for the prompt
		// that asks for a new name.
		server.answer(List.copyOf(server.files.keySet()), 2);
		// Fails the test instead of hanging it if the import does not return within 20 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateImportTemplates.class.getName(), aw, manage, user));
		// The import adds nothing, and an info message names the skipped file.
		assertEquals(List.of("Quadrants"), names());
		assertTrue(shown("info").contains("Skipped import of Quadrants_platemap.xml.zip"));
	}

	@Test
	void definingAMappingWithoutControlTypesSetsAnEmptyControlTypesOption() throws Exception {
		DataRecord t = template("Plain", "SamplesHaveSourcePosition", false, "NumberOfSamples", 1, "PlatingMethod", "Aliquot to Plate(s)",
				"DstPlateSizeRow", 8, "DstPlateSizeCol", 12);
		ActiveWorkflow aw = setup("Define Input and Output Plate Attributes", "Define Well Mappings");
		ActiveTask define = aw.getActiveTaskList().get(0);
		define.addAttachedDataRecords(List.of(t));
		assertTrue(host.taskSubmit(aw, define, user).passed());
		// Without control types, the option is still set, to an empty string rather than left out.
		assertEquals("", aw.getActiveTaskList().get(1).getTask().getTaskOptions().get("CONTROL TYPES"));
	}

	@Test
	void aBlankPrefixRowThatKeepsANameTakenByAnotherRowIsAskedAgain() throws Exception {
		DataRecord t = template("Prefixed", "UseCustomPlatePrefix", true, "PlatingMethod", "Aliquot to Plate(s)");
		DataRecord a = t.addChild("PlateWellMapping", Map.of("TargetPlateIdAliq1", "A_"), user);
		DataRecord b = t.addChild("PlateWellMapping", Map.of("TargetPlateIdAliq1", "B_"), user);
		server.commit();
		ActiveWorkflow aw = setup("Define Well Mappings");
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(t, a, b));
		// The first round renames A_ to B_ while B_ keeps its name, so two rows would share B_ and
		// the prompt is shown again; the second round gives A_ the free name C_.
		server.answer(List.of(Map.of("CurrentPlateId", "A_", "UserSpecifiedPlateId", "B_"), Map.of("CurrentPlateId", "B_", "UserSpecifiedPlateId", "")),
				List.of(Map.of("CurrentPlateId", "A_", "UserSpecifiedPlateId", "C_"), Map.of("CurrentPlateId", "B_", "UserSpecifiedPlateId", "")));
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// The second answer wins: C_ for the first row, and B_ kept for the blank row.
		assertEquals(List.of("C_", "B_"), List.of(a.getStringVal("TargetPlateIdAliq1", user), b.getStringVal("TargetPlateIdAliq1", user)));
	}

	@Test
	void wellMappingsTakeTheirSourceDataAndPoolingTargetOnSubmit() throws Exception {
		// Pooling to tubes with custom prefixes; the source item sits on a plate rather than under
		// the template.
		DataRecord t = template("Pools", "UseCustomPlatePrefix", true, "SamplesHaveSourcePosition", false, "PlatingMethod", "Pool to Tube(s)");
		DataRecord plate = record("Plate", "PlateId", "Source 1 of Pools");
		DataRecord item = plate.addChild("PlateMappingSrcItem", Map.of("RowPosition", "C", "ColPosition", "4", "SourceItemId", "Pools-9"), user);
		DataRecord well = item.addChild("PlateWellMapping", Map.of("Description", "w"), user);
		server.commit();
		ActiveWorkflow aw = setup("Define Well Mappings");
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(t, well));
		PluginHost.Run run = host.taskSubmit(aw, task, user);
		assertTrue(run.plugins().containsAll(List.of(CopySampleDataOnSubmit.class.getName(), PromptForPrefixRenamingOnSubmit.class.getName())));
		// The mapping copies the source well as row plus column, the source plate id and the
		// source item id, and its target becomes Pooling Plate.
		assertEquals(List.of("C4", "Source 1 of Pools", "Pools-9", "Pooling Plate"), List.of(well.getStringVal("SrcWellPosAliq1", user),
				well.getStringVal("SrcPlateIdAliq1", user), well.getStringVal("SourceItemId", user), well.getStringVal("TargetPlateIdAliq1", user)));
		// After submit the mapping is also found among the template's children.
		assertTrue(List.of(server.getRecord(t.getRecordId()).getChildren(user)).contains(well));
	}

	@Test
	void setupEntryMakesOrPicksATemplateAndIdleDeletesOnlyABlankOne() throws Exception {
		ActiveWorkflow aw = setup(SetUpPlateMappingDetailsOnEntry.TASK_NAME);
		ActiveTask task = aw.getActiveTaskList().get(0);
		// With no template yet, entry makes a blank one under the configuration record and
		// attaches it.
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(SetUpPlateMappingDetailsOnEntry.class.getName()));
		DataRecord blank = task.getAttachedDataRecords("PlateMappingTemplateExp", user).get(0);
		assertEquals(List.of(config), blank.getParents(user));
		// Going idle deletes the blank template and leaves the workflow canceled.
		assertTrue(host.workflowStatusChange(aw, ActiveWorkflow.IDLE, user).plugins().contains(DeleteBlankTemplateOnWorkflowIdle.class.getName()));
		assertTrue(names().isEmpty());
		assertEquals(ActiveWorkflow.CANCELED, aw.getStatus());

		DataRecord quadrants = template("Quadrants");
		ActiveWorkflow again = setup(SetUpPlateMappingDetailsOnEntry.TASK_NAME);
		ActiveTask edit = again.getActiveTaskList().get(0);
		// The queued answers make the second entry pick the existing Quadrants template instead of
		// making a blank one.
		server.answer(1, List.of(0));
		host.taskEntry(again, edit, user);
		assertEquals(List.of(quadrants), edit.attached());
		host.workflowStatusChange(again, ActiveWorkflow.IDLE, user);
		// A template that is not blank survives going idle, though the workflow is still canceled.
		assertEquals(List.of("Quadrants"), names());
		assertEquals(ActiveWorkflow.CANCELED, again.getStatus());
	}

	@Test
	void editingATemplateOpensTheAttributesTaskWithTheFormsForIt() throws Exception {
		DataRecord t = template("Quadrants", "SamplesHaveSourcePosition", true);
		ActiveWorkflow aw = setup("Manage Templates", ManageTemplatesAddOrEditBase.NEXT_EDIT_TASK_NAME);
		ActiveTask manage = aw.getActiveTaskList().get(0);
		manage.addAttachedDataRecords(List.of(t));
		// Confirms the edit before the button runs.
		server.answer(true);
		PluginHost.Run edit = host.taskButton(PluginPoint.TASKTOOLBAR, ManageTemplateEditTemplate.class.getName(), aw, manage, user);
		ActiveTask next = aw.getActiveTaskList().get(1);
		// The directive points at the edit task, which now holds the selected template.
		assertSame(next, ((ActiveTaskDirective) edit.directives().get(0)).getActiveTask());
		assertEquals(List.of(t), next.attached());
		assertTrue(host.taskEntry(aw, next, user).plugins().contains(MorphPlateMappingDetailsOnEntry.class.getName()));
		// Entering the edit task runs the morph plugin, which gives the task these two forms in
		// this order.
		assertEquals(List.of("Source Plate Layout Details", "Destination Plate Layout Details"),
				next.getTask().getTaskDataFormList().stream().map(Task.TaskDataForm::formName).toList());

		// The form button starts a separate workflow whose first task holds the same template.
		PluginHost.Run button = host.recordButton(PluginPoint.FORMTOOLBAR, EditTemplateFormButton.class.getName(), List.of(t), user);
		ActiveWorkflow started = ((ActiveWorkflowDirective) button.directives().get(0)).getActiveWorkflow();
		assertNotSame(aw, started);
		assertEquals(List.of(t), started.getActiveTaskList().get(0).attached());
	}

	@Test
	void plateIdChoicesComeFromTheRowAndTheLicensedApplyIsRefused() throws Exception {
		PluginHost.Run ids = host.tableSelectionList("PlateMappingTemplateManager", "PlateMappingTemplateManager_UserSpecifiedPlateId",
				Map.of("PlateMappingTemplateManager_PossibleStorageUnitIds", "P1, P2"), user);
		// The choices are split at the comma only, so the second keeps its leading space.
		assertEquals(List.of("P1", " P2"), ids.result("PromptPlateIDRemoveUsed").getResultList());

		Workflow workflow = server.addWorkflow("Aliquoting", Map.of(), "");
		workflow.addTask("Apply Template", "Data Collection", "Sample", Map.of("APPLY PLATE MAPPING TEMPLATE", ""));
		ActiveWorkflow aw = server.launch(workflow, user);
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(sample("S1", 10, 1)));
		// The apply plugin is expected not to run, and no plate is made.
		assertFalse(host.taskEntry(aw, task, user).plugins().contains(ApplyPlateMappingTemplate.class.getName()));
		assertTrue(server.query("Plate", null).isEmpty());
	}
}
