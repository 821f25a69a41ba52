package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.DataTypeParent;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.shared.enums.QcExperimentType;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Updates data type definitions so QC datum types can be stored as children where a QC Config
 * needs them. State lives in static fields set on each call, so getMostRecentWorkflowVersionByName
 * only works after processQCConfigsOnSave has run.
 */
public class QCConfigRelationUtils {
	private static DataMgmtServer dataMgmtServer;
	private static DataRecordManager dataRecordManager;
	private static DataTypeManager typeManager;
	private static User user;
	private static LogWriter logger;

	public static void processQCConfigsOnSave(ManagerContext managerContext, DataRecord qcConfig)
			throws RemoteException, ServerException, IoError, NotFound {
		List<DataRecord> qcConfigs = Arrays.asList(qcConfig);
		user = managerContext.getUser();
		dataMgmtServer = managerContext.getDataMgmtServer();
		typeManager = dataMgmtServer.getDataTypeManager(user);
		dataRecordManager = managerContext.getDataRecordManager();
		logger = new LogWriter("QCConfigRelationUtils");

		boolean update = false;
		List<DataRecordMapPair> qcConfigPairs = DataRecordMapPair.toDataRecordMapPairList(qcConfigs, managerContext);

		// This will be used to simplify checking that any QC option has been selected
		Set<String> fieldNames = qcConfigPairs.get(0).getFields().keySet();
		// Keeps only the "...Enable" flag fields; later only these are checked to find the QC
		// options that are turned on.
		Iterator<String> fieldNameItr = fieldNames.iterator();
		while (fieldNameItr.hasNext()) {
			String fieldName = fieldNameItr.next();

			if (!fieldName.endsWith("Enable")) {
				fieldNameItr.remove();
			}
		}

		// Checking to see whether InstrumentConsumableDatum exists as a type will generally indicate we are dealing with
		// a new QC rather than the old QC display
		List<String> dataTypeNameList = typeManager.getDataTypeNameList();
		boolean instrumentConsumableExists = dataTypeNameList.contains("InstrumentConsumableDatum");

		// The presence of the InstrumentConsumableDatum type decides between the two QC layouts;
		// only one branch ever runs.
		if (instrumentConsumableExists) {
			logger.logInfo(" 'InstrumentConsumableDatum' data type found - assume 'New' QC.");
			// New QC Display
			DataTypeDefinition instrumentConsumableDatumDef = typeManager
					.getDataTypeDefinition("InstrumentConsumableDatum");

			// Check that 'Batch' data type exists - it was created first by Default Data Type Automation Group and will
			// be a good test for what the system needs out of the new QC Display on this on-save
			if (dataTypeNameList.contains("Batch")) {
				DataTypeDefinition batchTypeDef = typeManager.getDataTypeDefinition("Batch");

				// Since its possible that multiple parents will have to be dealt with, for example a 'Sample' and a
				// 'SampleAliquot', we need to loop through and add the 'InstrumentConsumableDatum' where appropriate
				List<DataTypeParent> batchTypeParentList = batchTypeDef.getDataTypeParentList();

				for (DataTypeParent parentType : batchTypeParentList) {
					String parentTypeName = parentType.getParentDataTypeName();
					DataTypeDefinition parentDefinition = typeManager.getDataTypeDefinition(parentTypeName);

					// Before dealing with the parent-child relationship, ensure that there aren't any other active
					// sessions
					if (!parentDefinition.hasChildDataType("InstrumentConsumableDatum")) {

						// Check for active session
						if (dataMgmtServer.getSessionManager().getSessionInfoList(user).size() > 1) {
							managerContext.getClientCallback().displayWarning(
									" Unable to modify parent-child relationship: Multiple active users detected.");
							// Stops adding links to any remaining parent types when another
							// session is active; changes already made in this loop are still
							// stored below.
							break;
						}

						logger.logInfo(" Adding 'InstrumentConsumableDatum' as child type of '" + parentTypeName
								+ "'...");

						parentDefinition.addChild(instrumentConsumableDatumDef, user);
						update = true;
					}
				}
			}
			else {
				managerContext.getClientCallback().displayError(" 'Batch' data type not found.");
			}
		}
		else {
			// Old QC Display
			logger.logInfo(" 'InstrumentConsumableDatum' data type not found - assume 'Old' QC.");

			// Retrieve the process workflows so that we may traverse the parent-child relationship to acquire the
			// relevant attached tasks
			List<List<DataRecord>> processWFParentLists = dataRecordManager
					.getParentsOfType(DataRecordMapPair.getDataRecordList(qcConfigPairs), "ProcessWorkflow", user);

			for (DataRecordMapPair qcConfigPair : qcConfigPairs) {

				fieldNameItr = fieldNames.iterator();
				while (fieldNameItr.hasNext()) {
					String fieldName = fieldNameItr.next();

					// Ensure that the qc config record contains this field and that it has a value
					if (!qcConfigPair.getDataRecord().getBooleanVal(fieldName, user) || qcConfigPair.get(
							fieldName) == null || !(Boolean) qcConfigPair.get(fieldName)) {
						continue;
					}

					// The prefix is the field name with "Enable" removed, for example
					// "QubitEnable" gives "Qubit", and this maps to a QC experiment type.
					String prefix = fieldName.replace("Enable", "");
					String experimentName = QcExperimentType.getExperimentNameForPrefix(prefix);
					QcExperimentType type = QcExperimentType.getExperimentTypeForExperimentString(experimentName);
					String qcDatumType = type.getQCDataTypeName();
					String qcReagentType = type.getReagentDataTypeName();

					boolean datumExists = dataTypeNameList.contains(qcDatumType);
					boolean reagentDatumExists = dataTypeNameList.contains(qcReagentType);

					DataTypeDefinition datumTypeDef = null;
					if (datumExists) {
						datumTypeDef = typeManager.getDataTypeDefinition(qcDatumType);
					}
					DataTypeDefinition datumReagentTypeDef = null;
					if (reagentDatumExists) {
						datumReagentTypeDef = typeManager.getDataTypeDefinition(qcReagentType);
					}
					// If neither of the datumtypes exist, then we have nothing to add
					if (!datumExists && !reagentDatumExists) {
						continue;
					}

					// Parent lists come back in the same order as the QC config list, so the
					// pair's index selects its workflows.
					List<DataRecord> processWorkflows = processWFParentLists.get(qcConfigPairs.indexOf(qcConfigPair));

					for (DataRecord processWorkflow : processWorkflows) {

						// Look up the latest version of the workflow to reach its tasks
						Workflow workflow = getMostRecentWorkflowVersionByName(
								"" + processWorkflow.getValue("WorkflowName", user));
						if (workflow == null) {
							logger.logError("Cannot find workflow (" + processWorkflow.getValue("WorkflowName", user)
									+ ") for QC Config section of General On Save.");
							continue;
						}

						List<Task> taskList = workflow.getTaskList(user);

						for (Task task : taskList) {

							String taskDataTypeName = task.getDataTypeName();

							// Only the first task whose type name contains "Exp" gets the datum
							// child types, because of the break below; "Experiment" also contains
							// "Exp".
							if (!taskDataTypeName.contains("Experiment") && !taskDataTypeName.contains("Exp")) {
								continue;
							}

							DataTypeDefinition dataTypeDef = typeManager.getDataTypeDefinition(taskDataTypeName);

							if (datumExists && !dataTypeDef.hasChildDataType(qcDatumType)) {
								dataTypeDef.addChild(datumTypeDef, user);
								update = true;
							}

							if (reagentDatumExists && !dataTypeDef.hasChildDataType(qcReagentType)) {
								dataTypeDef.addChild(datumReagentTypeDef, user);
								update = true;
							}
							break;
						}

						// Sample always receives the datum types, whether or not a matching
						// experiment task was found.
						DataTypeDefinition sampleTypeDef = typeManager.getDataTypeDefinition("Sample");

						if (datumExists && !sampleTypeDef.hasChildDataType(qcDatumType)) {
							sampleTypeDef.addChild(datumTypeDef, user);
							update = true;
						}

						if (reagentDatumExists && !sampleTypeDef.hasChildDataType(qcReagentType)) {
							sampleTypeDef.addChild(datumReagentTypeDef, user);
							update = true;
						}
					}
				}
			}
		}

		// Definitions are stored once, and only if something changed, which avoids a needless
		// schema save.
		if (update) {
			logger.logInfo(" Updating data type definitions...");
			typeManager.storeDataTypeDefinitions(user);
		}
	}

	/**
	 * Returns the version with the highest number among workflows with this exact name, or null
	 * when there is none.
	 */
	public static Workflow getMostRecentWorkflowVersionByName(String workflowName)
			throws RemoteException, ServerException {
		WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
		List<Workflow> workflowList = workflowManager.getWorkflowList(user);
		Long highestVersion = 0L;
		Long idNumber = 0L;
		for (Workflow workflow : workflowList) {
			if (workflow.getWorkflowName().equals(workflowName)) {
				if (workflow.getVersion() > highestVersion) {
					idNumber = workflow.getWorkflowId();
					highestVersion = workflow.getVersion();
				}
			}
		}
		// Versions of 0 or below are never selected, so a name whose only versions are 0 gives
		// null.
		if (highestVersion != 0 && idNumber != 0) {
			return workflowManager.getWorkflow(user, idNumber);
		}
		return null;
	}
}
