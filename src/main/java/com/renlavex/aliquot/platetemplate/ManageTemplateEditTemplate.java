/*
 * Task-toolbar button in the "Manage Templates" task that hands one selected template to the
 * "Define Input and Output Plate Attributes" task. After the user confirms, it attaches the record
 * to that task, sets the status of both tasks and calls the base class's morphTasksForMapping().
 * It then stores record-model and data-record changes and opens the next task. A wrong selection
 * size or a declined dialog throws CancelException.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

public class ManageTemplateEditTemplate extends ManageTemplatesAddOrEditBase{

	public ManageTemplateEditTemplate() {
		setTaskToolbar(true);
		setLine1Text("Edit Selected Template");
		setLine2Text("Save Pending Changes");
		setIcon("com/renlavex/resources/edit2.png");
		setOrder(2);
	}

	@Override
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask){
		try{
			return "Plate Mapping Template Setup".equals(activeWorkflow.getWorkflow().getWorkflowName()) &&
						"Manage Templates".equals(activeTask.getTask().getTaskName());
		}catch (Exception e){
			return false;
		}
	}

	@Override
	protected PluginResult execute() throws Throwable {
		// Zero or several selected records abort with CancelException after an error message.
		if(dataRecordList.size() != 1){
			displayError("Please select exactly one template record to edit.");
			throw new CancelException();
		}

		// tum comes from the base class. A missing task means the workflow definition lacks that
		// step.
		ActiveTask nextTask = tum.getTask("Define Input and Output Plate Attributes");
		if(nextTask == null){
			throw new WorkflowException("Cannot find a task with name Define Input and Output Plate Attributes. Your workflow is either outdated or corrupted. Please import the newest synergy for plate mapping template to continue.");
		}

		// Declining throws CancelException instead of returning, so no attachment or status change
		// happens.
		boolean proceed = clientCallback.showYesNoDialog("Save All Changes?", "Do you want to save all edits made in this table and continue?");
		if(!proceed){
			throw new CancelException();
		}

		// hand the selected template over to the next task and close this one
		nextTask.addTaskAttachment(dataRecord.getRecordId());
		nextTask.setStatus(4);
		// The selected record is wrapped as a template model for morphTasksForMapping() before the
		// next task is committed.
		morphTasksForMapping(instMan.addExistingRecordOfType(dataRecord, PlateMappingTemplateExpModel.class));
		nextTask.commitChanges(user);

		activeTask.setStatus(2);
		activeTask.commitChanges(user);

		// Record-model changes are stored first, and storeAndCommit then commits them under a
		// message that names the template.
		recMan.storeChanges();
		dataRecordManager.storeAndCommit("Edit Plate Template "+dataRecord.getName(user), clientCallback.getClientCallbackRMI(), user);

		return new PluginResult(true, new ActiveTaskDirective(nextTask));
	}



}
