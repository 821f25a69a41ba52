/*
 * Links QC configuration records chosen by the user as children of one ProcessWorkflow record. run
 * parses the workflow record id from the first input, loads that record, and labels every QCConfig
 * record by its name and record id. A list dialog is shown again until something is chosen or it
 * is cancelled. The chosen records are added as children and committed,
 * QCConfigRelationUtils.processQCConfigsOnSave then runs on each, and their field maps are
 * returned.
 */
package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkExistingQcConfigRecord extends DefaultGenericPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public PluginResult run() throws Throwable {
		logInfo("Attempting to link existing qc config to process workflow...");
		List<Object> inputSet = null;
		{
			inputSet = (List<Object>) userObject; // users must pass input data in list format
			if (inputSet == null) {
				resultList.add("The input data was null.");
				throw new Exception("The input data was null.");
			}
		}
		String processWorkflowRecId = String.valueOf(inputSet.get(0));

		// Surrounding whitespace is trimmed; a non-numeric id throws NumberFormatException before
		// any lookup.
		long processWorkflowRecordId = Long.parseLong(processWorkflowRecId.trim());

		List<DataRecord> processWorkflowQuery = dataRecordManager.queryDataRecords("ProcessWorkflow",
				"PROCESSWORKFLOW.RECORDID = " + processWorkflowRecordId, user);
		// Zero matches and several matches fail with the same message.
		if (processWorkflowQuery.size() != 1) {
			resultList.add("Could not find process workflow with record id of " + processWorkflowRecId + ".");
			throw new Exception("Could not find process workflow with record id of " + processWorkflowRecId + ".");
		}
		DataRecord processWorkflowDataRecord = processWorkflowQuery.get(0);

		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
		dataFieldDefManager.getDataFieldDefinitions("QCConfig");

		// Get all qc config records in the LIMS
		List<DataRecord> qcConfigRecordsinLIMS = dataRecordManager.queryDataRecords("QCConfig",
				"QCCONFIG.RECORDID > 0", user);
		Map<Long, DataRecord> dataRecordToRecordId = new HashMap<Long, DataRecord>();
		for (DataRecord rec : qcConfigRecordsinLIMS) {
			dataRecordToRecordId.put(rec.getRecordId(), rec);
		}

		// Get all fields for each record
		List<Map<String, Object>> qcConfigRecordsinLIMS_fields = dataRecordManager
				.getFieldsForRecords(qcConfigRecordsinLIMS, user);

		// Organize field information in human readable format
		List<String> dataRecordNameList = new ArrayList<String>();

		// Labels follow the order of the field maps, and a label's position is later used as the
		// index into both the field maps and qcConfigRecordsinLIMS, so the pairing relies on both
		// lists sharing record order.
		for (Map<String, Object> qcConfigFieldMap : qcConfigRecordsinLIMS_fields) {
			String dataRecordName = (String) qcConfigFieldMap.get("DataRecordName");
			String recIdAsString = String.valueOf(qcConfigFieldMap.get("RecordId"));
			dataRecordNameList.add(dataRecordName + " (Rec. ID: " + recIdAsString + ")");
		}

		// With no QCConfig records the user sees an error and the run fails without changes.
		if (qcConfigRecordsinLIMS_fields.size() > 0) {
			// Show list dialog to select qc config to link to
			List<String> selectedQcCOnfigs = new ArrayList<String>();
			// Re-prompts after an empty selection; a null result is treated as cancelling and ends
			// the run without changes.
			while (selectedQcCOnfigs.size() <= 0) {
				selectedQcCOnfigs = clientCallback.showListDialog(
						"Select a QC Config to link to this Process Workflow", dataRecordNameList, true, user);

				if (selectedQcCOnfigs == null) {
					logInfo("User quit show table selection dialog.");
					logInfo("Returning...");
					return new PluginResult(false);

				} else if (selectedQcCOnfigs.size() <= 0) {
					clientCallback.displayError("Please select at least one qc configuration record only.");
				}
			}

			// Get dataRecord associated with selection
			List<DataRecord> matchingRecords = new ArrayList<DataRecord>();
			List<Map<String, Object>> matchingRecordFields = new ArrayList<Map<String, Object>>();

			for (String selectedQcRec : selectedQcCOnfigs) {
				int indexOfSelection = dataRecordNameList.indexOf(selectedQcRec);
				DataRecord matchingDataRecord = qcConfigRecordsinLIMS.get(indexOfSelection);
				Map<String, Object> matchingFieldMap = qcConfigRecordsinLIMS_fields.get(indexOfSelection);
				matchingRecords.add(matchingDataRecord);
				matchingRecordFields.add(matchingFieldMap);
			}

			// Children are added only after every selection is resolved, and committed before the
			// on-save processing runs for each linked config in turn.
			processWorkflowDataRecord.addChildren(matchingRecords, user);

			dataRecordManager.storeAndCommit("Attached Existing QC Configs to Process Workflow", user);

			for (DataRecord matchingDataRecord : matchingRecords) {
				QCConfigRelationUtils.processQCConfigsOnSave(managerContext, matchingDataRecord);
			}

			logInfo("Returning...");
			List<Object> returnSet = new ArrayList<Object>();
			// The result's single element is the list of field maps of the linked configs, in
			// selection order.
			returnSet.add(matchingRecordFields);
			return new PluginResult(true, returnSet);

		} else {
			clientCallback.displayError("There are currently no QC Configurations to link to.");
			logInfo("There are currently no QC Configurations to link to.");
			logInfo("Returning...");
			return new PluginResult(false);
		}
	}
}
