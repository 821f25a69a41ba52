/*
 * Runs on entry to "Setup Plate Mapping Details" when no template is attached yet. It either
 * creates a new plate mapping template under the system configuration record or loads an existing
 * one picked by mapping name. The result is stored and then attached to the task. run sets up the
 * record-model managers and delegates to execute, which needs those fields to be assigned first.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SetUpPlateMappingDetailsOnEntry extends DefaultGenericPlugin 
{
	public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";
	public static final String TASK_NAME = "Setup Plate Mapping Details";

	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelTransactionManager transMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected DataFieldDefinitionManager defMan;
	
	
	@Override
	protected PluginResult run() throws Throwable 
	{
		recMan = (RecordModelManager) exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		defMan = (DataFieldDefinitionManager) managerContext.getSingletonManager().getInstance(DataFieldDefinitionManager.class);
		
		return execute();
	}
	
	/**
	 * Runs at task entry, in middle plugin order.
	 */
	public SetUpPlateMappingDetailsOnEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}
	
	/**
	 * An already attached template makes this return false, so re-entering the task does not
	 * prompt again or create a second template.
	 */
	@Override
	protected boolean shouldRun() throws Throwable 
	{
		if(activeTask == null || activeWorkflow == null)
		{
			return false;
		}
		if (activeWorkflow.getWorkflow().getWorkflowName().equals(WORKFLOW_NAME)
				&& activeTask.getTask().getTaskName().equals(TASK_NAME))
		{
			List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords("PlateMappingTemplateExp", user);
			
			if(attachedRecords.size() > 0)
			{
				return false;
			}		
			
			return true;
		}
		return false;
	}
	
	protected PluginResult execute() throws Throwable 
	{	
		List<DataRecord> availableTemplates = dataRecordManager.queryDataRecords("PlateMappingTemplateExp", null, user);
		List<PlateMappingTemplateExpModel> availableTemplateModels = instMan.addExistingRecordsOfType(availableTemplates, PlateMappingTemplateExpModel.class);
		
		// Templates are keyed by MappingName. Null and empty names are removed so they are never
		// offered, and the rest are sorted alphabetically for the selection prompt.
		Map<String,PlateMappingTemplateExpModel> templateIdAndModel = RecordModelUtils.mapRecordsByFieldValue(availableTemplateModels, "MappingName");
		List<String> templateNames = new ArrayList<String>(templateIdAndModel.keySet());
		templateNames.remove(null);
		templateNames.remove("");
		Collections.sort(templateNames);
		
		PlateMappingTemplateExpModel myTemplate = null;
		
		// With no named templates there is nothing to edit, so the choice dialog is skipped and a
		// new template is created directly.
		if(templateNames.size()>0)
		{
			String[] newOrEditButtons = {"Create New Template", "Edit Existing Template"};		
			// The returned value is the index of the clicked button; any index other than 0 or 1
			// is rejected below.
			int newOrEdit = clientCallback.showOptionDialog("Select Template To Edit", "Do you want to create a new template or choose an existing template to edit?", newOrEditButtons, 0);
			
			switch(newOrEdit)
			{
				case 0: // Add New Template
					myTemplate = createNewTemplate();
					break;
				case 1: // Edit Existing Template
				{
					String msg = "Select a Template to Edit.";		
					// The selection prompt is delegated to PlateMappingTemplateManager, and the
					// chosen template's well-mapping children are loaded so they are available as
					// models.
					PlateMappingTemplateManager tMapMan = (PlateMappingTemplateManager) getManager(PlateMappingTemplateManager.class);
					myTemplate = tMapMan.promptTemplateToSelect(msg, templateNames);		
					relationshipMan.loadChildren(myTemplate, PlateWellMappingModel.class);
					break;
				}
				default:
					throw new WorkflowException("Unrecongized Button Selection");				
			}
		}
		else
		{
			myTemplate = createNewTemplate();			
		}
		
		// Changes, including a newly created template, are stored before the template's record is
		// attached to the task.
		transMan.storeChanges();
		TaskUtilManager.attachRecordToTask(activeTask, myTemplate.getDataRecord());
		return new PluginResult(true);
	}
	
	
	
	/**
	 * Throws a WorkflowException when there is no configuration record. Otherwise it adds the new
	 * template as a child of that record's model. The new template is saved only by the
	 * storeChanges call in execute.
	 */
	private PlateMappingTemplateExpModel createNewTemplate() throws RemoteException, NotFound, IoError, ServerException, WorkflowException
	{
		ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);	
		DataRecord configRecord = exemplarConfig.getConfigRecord();
		
		if(configRecord == null)
		{
			throw new WorkflowException("The system is not configured. Please first run Sapio Configuration workflow before setting up plate templates.");
		}
		
		RecordModel exemplarConfigModel = instMan.addExistingRecord(configRecord);
		PlateMappingTemplateExpModel myTemplate = exemplarConfigModel.add(Child.create(PlateMappingTemplateExpModel.class));
		
		return myTemplate;
	}	
	
	/**
	 * Collects every PlateWellMapping descendant of the template, not only direct children, and
	 * wraps them as models.
	 */
	private List<PlateWellMappingModel> getExistingWellMappings(PlateMappingTemplateExpModel parentMap) throws Throwable
	{
		List<DataRecord> allWellMappingsUnderTemplate = parentMap.getDataRecord().getDescendantsOfType("PlateWellMapping", user);
		return instMan.addExistingRecordsOfType(allWellMappingsUnderTemplate, PlateWellMappingModel.class);
	}	
}
