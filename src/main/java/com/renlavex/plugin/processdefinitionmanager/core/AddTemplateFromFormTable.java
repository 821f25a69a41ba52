/*
 * Lets a user turn a list of workflow templates into new ProcessWorkflow records through an
 * editable table. run reads five positional inputs and numbers each template map after the
 * parent's existing children. It shows the maps in a table built from a reduced temporary copy of
 * the ProcessWorkflow type, and creates one record model per returned row. The new records are
 * attached under the parent record when its type exists, then committed, and their fields are
 * returned.
 */
package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.TemporaryDataType;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.definition.form.FormBuilder;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.ProcessWorkflowModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AddTemplateFromFormTable extends ExemplarGenericPlugin {

	/**
	 * Input list positions: 0 is the type name counted among the parent's children, 1 the parent's
	 * data type name, 2 the parent record id, 3 the template field maps, 4 the ELN flag. A short
	 * list or a wrong element type fails with a list or cast exception before any dialog is shown.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected PluginResult run() throws Throwable {
		List<Object> inputSet = null;
		{
			inputSet = (List<Object>) userObject; // users must pass input data in list format
			if (inputSet == null) {
				resultList.add("The input data was null.");
				throw new Exception("The input data was null.");
			}
		}
		String dataTypeName = (String) inputSet.get(0);
		String dataTypeToAttachNewRecordUnder = (String) inputSet.get(1);
		Long recordIdToAttachNewRecordsUnder = (Long) inputSet.get(2);
		List<Map<String, Object>> templateMapList = (List<Map<String, Object>>) inputSet.get(3);
		// Only Boolean.TRUE sets the flag; null, false or any other object gives false.
		boolean isELNTemplate = Boolean.TRUE.equals(inputSet.get(4)) ? true : false;

		logInfo("Attempting to show" + dataTypeName + " table to add record...");

		// Build the temporary data type shown in the table
		TemporaryDataType procWfTempType = getProcessWorkflowTemporaryDataType();

		// Set up new process steps
		List<DataRecord> children = dataRecordManager
				.getChildrenOfTypeById(Arrays.asList(recordIdToAttachNewRecordsUnder), dataTypeName, user).get(0);
		// Step numbers continue from the existing child count: with 3 children the first template
		// gets 4, with none it gets 1.
		int index = children.size();
		for (Map<String, Object> templateMap : templateMapList) {
			// The caller's maps are changed in place, so its templates also carry the assigned
			// step numbers and ELN flag afterwards.
			templateMap.put("ProcessStepNumber", ++index);
			templateMap.put("IsELNTemplate", isELNTemplate);
		}

		// Show table entry dialog
		List<Map<String, Object>> selectionFieldMaps = clientCallback.showTableEntryDialog("Define Process Workflows",
				"Please enter the required details to finalize the creation of Process Workflows.", procWfTempType,
				templateMapList);
		// A null result from the table dialog ends the run with a failed result before any record
		// is created.
		if (selectionFieldMaps == null) {
			return new PluginResult(false);
		}

		// Set up new process workflows
		RecordModelManager recMan = getInstance(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		// Each row map returned by the dialog becomes one new ProcessWorkflow record model, in row
		// order.
		List<ProcessWorkflowModel> processWFModels = instMan.addNewRecords(ProcessWorkflowModel.class,
				selectionFieldMaps);

		// Attach newly created Process Workflows under record id specified
		if (recordIdToAttachNewRecordsUnder != null && ((DataTypeManager) getInstance(DataTypeManager.class))
				.getDataTypeNameList().contains(dataTypeToAttachNewRecordUnder)) {
			// The parent is looked up by record id in the named type and wrapped as a record model
			// so the new workflows can be added as its children. If the id is null or the type
			// name is unknown, the workflows are still created but left unattached.
			List<RecordModel> query = instMan
					.addExistingRecords(dataRecordManager.queryDataRecords(dataTypeToAttachNewRecordUnder,
							dataTypeToAttachNewRecordUnder.toUpperCase() + ".RECORDID = "
									+ recordIdToAttachNewRecordsUnder,
							user));
			// Only the first match receives the children; an empty query leaves the workflows
			// unattached.
			if (query.size() > 0) {
				query.get(0).add(Children.refs(processWFModels));
			}
		}

		// Save record changes
		recMan.storeChanges();
		dataRecordManager.storeAndCommit("Added templates", clientCallback.getClientCallbackRMI(), user);
		List<Object> returnSet = new ArrayList<Object>();
		// The result holds one element: the field lists of the created workflows.
		returnSet.add(RecordModelUtil.getClonedFieldsList(processWFModels));
		return new PluginResult(true, returnSet);
	}

	/**
	 * Creates temporary data type with custom display names
	 */
	private TemporaryDataType getProcessWorkflowTemporaryDataType() throws RemoteException, ServerException {
		// Field definitions come from the ProcessWorkflow type; only the fields added below, in
		// this order, become table columns.
		DataTypeDefinition processWFDef = ((DataTypeManager) getInstance(DataTypeManager.class))
				.getDataTypeDefinition("ProcessWorkflow");
		Map<String, VeloxFieldDefinition<?>> fieldNameToDefMap = processWFDef.getVeloxFieldDefinitionMap(user);

		FormBuilder fb = new FormBuilder();

		// Add only the fields of interest

		VeloxFieldDefinition<?> templateNameField = fb.addField(fieldNameToDefMap.get("WorkflowName")).getKey();
		templateNameField.setDisplayName("Template Name               "); // silly way to make more wide in table
		// Template names come from the input templates and can't be changed in the table.
		templateNameField.setEditable(false);
		fb.addField(fieldNameToDefMap.get("ProcessStepNumber"));
		VeloxFieldDefinition<?> inputType = fb.addField(fieldNameToDefMap.get("InputSampleType")).getKey();
		inputType.setDisplayName("Input Sample Type   ");
		VeloxFieldDefinition<?> outputType = fb.addField(fieldNameToDefMap.get("OutputSampleType")).getKey();
		outputType.setDisplayName("Output Sample Type   ");
		VeloxFieldDefinition<?> completionContribution = fb.addField(fieldNameToDefMap.get("CompletionContribution"))
				.getKey();
		// CompletionContribution is made editable whatever its stored definition says.
		completionContribution.setEditable(true);

		// Hidden field
		VeloxFieldDefinition<?> isELNTemplate = fb.addField(fieldNameToDefMap.get("IsELNTemplate")).getKey();
		// Kept in the type but not shown, so users can't change the IsELNTemplate value that run
		// puts in every row.
		isELNTemplate.setVisible(false);

		// Complete form
		fb.completeForm("Process Templates");

		return fb.getTemporaryDataType();
	}
}
