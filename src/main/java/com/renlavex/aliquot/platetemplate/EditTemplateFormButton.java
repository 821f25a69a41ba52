/*
 * Toolbar button on PlateMappingTemplateExp forms and tables that starts a new instance of the
 * "Plate Mapping Template Setup" workflow for the selected template. execute() checks that exactly
 * one template is selected and gathers the latest version of every workflow.
 * getWorkflowDirective() then picks the match by name, ignoring case, attaches the record to the
 * first active task and returns a directive that opens the new workflow. With no matching workflow
 * it shows an error and returns a failed result.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.managers.WorkflowManagerExtender;

import java.rmi.RemoteException;
import java.util.List;


public class EditTemplateFormButton extends DefaultGenericPlugin{

	public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";

	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelTransactionManager transMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected DataFieldDefinitionManager defMan;


	/**
	 * Fills the record-model managers before delegating to execute().
	 */
	@Override
	protected PluginResult run() throws Throwable {
		recMan = (RecordModelManager)exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		defMan = (DataFieldDefinitionManager)managerContext.getSingletonManager().getInstance(DataFieldDefinitionManager.class);

		return execute();
	}


	/**
	 * Shows the button on both form and table toolbars, labelled "Edit / Template Mapping".
	 */
	public EditTemplateFormButton() {
		setFormToolbar(true);
		setTableToolbar(true);
		setLine1Text("Edit");
		setLine2Text("Template Mapping");
		setIcon("com/renlavex/resources/plateMgr.png");
	}

	/**
	 * Only the template data type shows the button; a null type hides it.
	 */
	public boolean onFormToolbar(String dataTypeName){
		if(dataTypeName == null) return false;
		if(dataTypeName.equals("PlateMappingTemplateExp")) return true;
		return false;
	}

	public boolean onTableToolbar(String dataTypeName){
		// The table toolbar uses the same rule as the form toolbar.
		return onFormToolbar(dataTypeName);
	}

	private PluginDirective getWorkflowDirective (List<Workflow> workflows) throws RemoteException, ServerException {
		ActiveWorkflow plateSetupWF = null;
		// Every matching workflow is created and committed, and plateSetupWF keeps the last one.
		for(Workflow aWorkflow: workflows){
			logInfo(aWorkflow.getFullName());
			if (aWorkflow.getWorkflowName().equalsIgnoreCase(WORKFLOW_NAME)){
				plateSetupWF =(ActiveWorkflow)dataMgmtServer.getWorkflowManager(user).createActiveWorkflow(user, aWorkflow);
				plateSetupWF.commitChanges(user);
			}
		}
		if (plateSetupWF == null) {
			logError("Failed to import Plate Mapping Setup workflow.");
			return null;
		}
		// The record is attached to the first active task of the new workflow, and the task is
		// committed so the attachment is kept. This needs a non-empty selection.
		ActiveTask activeTask = plateSetupWF.getActiveTaskList().get(0);
		TaskUtilManager.attachRecordToTask(activeTask, dataRecordList.get(0));
		activeTask.commitChanges(user);
		return new ActiveWorkflowDirective(plateSetupWF);
	}

	@Override
	protected PluginResult execute() throws Throwable {
		//check that exactly one template record is selected
		if("PlateMappingTemplateExp".equals(dataTypeName) && dataRecordList.size() !=1 ){
			try{
				displayError("Only one "+dataTypeName+" may be selected to use this feature.");
				return new PluginResult(true);
			}catch (ServerException e){e.printStackTrace();}
		}
		WorkflowManagerExtender wfmx = new WorkflowManagerExtender(managerContext, dataMgmtServer.getWorkflowManager(user));
		List<Workflow> workflows=wfmx.getWorkflowLatestVersionList(user);
		PluginDirective pluginDirective = getWorkflowDirective(workflows);
		// Any directive returned means the workflow was started; null means no workflow had a
		// matching name.
		if(pluginDirective != null) return new PluginResult(true, pluginDirective);
		displayError("No workflow named Plate Mapping Template Setup exists in the system.");
		return new PluginResult(false);
	}


}
