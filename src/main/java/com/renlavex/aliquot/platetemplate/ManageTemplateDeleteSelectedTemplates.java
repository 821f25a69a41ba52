/*
 * Task-toolbar button in the "Manage Templates" task that deletes the selected template records
 * after a yes/no confirmation. It then stores and commits the deletion and returns to the current
 * task. It overrides run() directly and does all its work there.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ListUtils;


public class ManageTemplateDeleteSelectedTemplates extends DefaultGenericPlugin{

	public ManageTemplateDeleteSelectedTemplates() {
		setTaskToolbar(true);
		setLine1Text("Delete Template(s)");
		setIcon("com/renlavex/resources/Delete.png");
		setOrder(5);
	}

	@Override
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask){
		// Shown only in the "Manage Templates" task of the template setup workflow; errors while
		// reading names hide the button.
		try{
			return "Plate Mapping Template Setup".equals(activeWorkflow.getWorkflow().getWorkflowName()) &&
						"Manage Templates".equals(activeTask.getTask().getTaskName());
		}catch (Exception e){
			return false;
		}
	}

	@Override
	protected PluginResult run() throws Throwable {
		// With nothing selected, the user is told and a failed result is returned before any
		// dialog appears.
		if(ListUtils.isBlank(dataRecordList)){
			clientCallback.displayPopupInfo("No template was selected to delete.");
			return new PluginResult(false);
		}
		boolean toProceed = clientCallback.showYesNoDialog("Delete?", "You are about to delete "+dataRecordList.size()+" templates. Proceed?");

		// Declining ends with a failed result and leaves every record in place.
		if (!toProceed) return new PluginResult(false);

		dataRecordManager.deleteDataRecords(dataRecordList, clientCallback.getClientCallbackRMI(), true, user);
		// The commit message records how many templates were deleted, as in "Deleted 3 plate
		// mapping templates".
		dataRecordManager.storeAndCommit("Deleted "+dataRecordList.size()+" plate mapping templates", clientCallback.getClientCallbackRMI(), user);
		// The directive reopens the current task after the deletion.
		return new PluginResult(true, new ActiveTaskDirective(activeTask));
	}



}
