/*
 * Task-toolbar button "Add Template" (order 1) shown only in the "Manage Templates" task of the
 * template setup workflow; its action is the base class's performAddTemplate().
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

public class ManageTemplateAddTemplate extends ManageTemplatesAddOrEditBase{

	public ManageTemplateAddTemplate() {
		setTaskToolbar(true);
		setLine1Text("Add Template");
		setIcon("com/renlavex/resources/add_24.png");
		setOrder(1);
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
		return performAddTemplate();
	}

}
