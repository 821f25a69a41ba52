/*
 * Base for plugins that add a plate mapping template. run() loads the record model and task util
 * managers into shared fields, calls the subclass's execute(), then sets the active task's status
 * to 2. performAddTemplate() does the following in order: it creates a template under the
 * configuration record, fills the template's visible fields from a dialog, and lets subclasses
 * adjust tasks through morphTasksForMapping. It then stores the changes and sends the user to the
 * next-edit task with the template attached.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ManageTemplatesAddOrEditBase extends DefaultGenericPlugin
	implements PlateMappingTemplateConstants {

	// Task names
	public static final String NEXT_EDIT_TASK_NAME = "Define Input and Output Plate Attributes";
	public static final String ALIQUOT_TASK_NAME = "Define Well Mappings";

	/**
	 * Null until run() starts, so code that uses these managers must be reached through execute().
	 */
	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected TaskUtilManager tum;

	@Override
	protected final PluginResult run() throws Throwable {
		recMan = (RecordModelManager) getManager(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		tum = (TaskUtilManager) getManager(TaskUtilManager.class);

		PluginResult result = execute();
		// This runs after execute() returns, including when a dialog was cancelled, but is not
		// committed here.
		activeTask.setStatus(2);
		return result;
	}

	protected abstract PluginResult execute() throws Throwable;

	/**
	 * Hook called once field values are on the template and before storeChanges; the default does
	 * nothing.
	 */
	protected void morphTasksForMapping(PlateMappingTemplateExpModel mapping) throws Throwable {
	}

	protected PluginResult performAddTemplate() throws Throwable {
		// Created before the dialog, so a cancelled dialog leaves an unsaved child model in the
		// instance manager.
		final PlateMappingTemplateExpModel template = createNewTemplate();

		final DataFieldDefinitions formToEnterDefs = getDefsToEnter();

		// this call blocks until the user enters values or cancels the dialog; the
		// entered values are then stored on the template.
		final Map<String, Object> responseMap = clientCallback
			.showFieldEntryDialog("Enter Mapping Detials for New Template", "Please enter all required information for this new template.",
				formToEnterDefs);

		if (responseMap == null) {
			// closed popup
			return new PluginResult(false);
		}

		// Only visible fields are copied, which after getDefsToEnter means the Mapping Details
		// form; a field absent from the response map is set to null.
		final List<DataFieldDefinition> defs = formToEnterDefs.getDataFieldDefinitionList().stream()
			.filter(fieldDef -> fieldDef.visible).collect(Collectors.toList());

		for (DataFieldDefinition def : defs) {
			template.setField(def.dataFieldName, responseMap.get(def.dataFieldName));
		}

		final ActiveTask nextTask = tum.getTask(NEXT_EDIT_TASK_NAME);

		// Checked before storeChanges, so a missing task throws without saving the new template.
		if (nextTask == null) {
			throw new WorkflowException("Cannot find a task with name " + NEXT_EDIT_TASK_NAME
				+ ". Your workflow is either outdated or corrupted. Please import the newest synergy for plate mapping template"
				+ " to continue.");
		}

		// morph next task correctly
		morphTasksForMapping(template);

		// store new template and link with next task
		recMan.storeChanges();
		// The next task gets the stored template as an attachment and status 4, and is committed
		// before the current task is closed with status 2.
		nextTask.addTaskAttachment(template.getRecordId());
		nextTask.setStatus(4);
		nextTask.commitChanges(user);

		activeTask.setStatus(2);
		activeTask.commitChanges(user);

		return new PluginResult(true, new ActiveTaskDirective(nextTask));
	}

	private DataFieldDefinitions getDefsToEnter() throws RemoteException, ServerException {
		// Fields outside the Mapping Details form are hidden rather than removed, so the dialog
		// shows one form while the full list is still returned.
		DataFieldDefinitions defs = FieldDefinitions.getNonSystemFieldDefinitions(
			dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("PlateMappingTemplateExp"));
		// Filter only to include form - PLATE MAPPING ONLY otherwise popup will include
		// additional fields.
		final String dataFormToDisplay = "Mapping Details";
		for (final DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
			if (!dataFormToDisplay.equals(def.formName)) {
				def.visible = false;
			}
		}
		return defs;
	}

	private PlateMappingTemplateExpModel createNewTemplate()
		throws RemoteException, NotFound, IoError, ServerException, WorkflowException {

		ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);
		DataRecord configRecord = exemplarConfig.getConfigRecord();
		// Fails before any record is added; otherwise the config record joins the instance manager
		// and the template is added as its child, unsaved until storeChanges.
		if (configRecord == null) {
			throw new WorkflowException("The system is not configured. Please first run Sapio Configuration workflow"
				+ " before setting up plate templates.");
		}
		RecordModel exemplarConfigModel = instMan.addExistingRecord(configRecord);

		PlateMappingTemplateExpModel myTemplate = exemplarConfigModel
			.add(Child.create(PlateMappingTemplateExpModel.class));

		return myTemplate;
	}

}
