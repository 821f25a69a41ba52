package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.TemplateExperiment;
import com.renlavex.api.eln.notebookexperiment.TemplateExperimentInfo;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.WorkflowData;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioclientpluginutils.utilities.PluginTaskToolbarButtonUtils;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheRetrievalOptions;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Retrieves the information that the process definition manager
 * needs.
 */
public class RetrieveData extends DefaultGenericPlugin {

	public static final String WF_NAME_EXEMPLAR_CONFIGS = "Exemplar Configurations";
	public static final String TASK_PROCESS_DEFINITIONS = "Define or Alter Process Definitions";

	/**
	 * Results go back as one list whose positions the client reads in order: process definitions,
	 * config record id, toolbar descriptors, workflow templates, ELN templates, data cache map,
	 * LIMS flag, ELN flag. Adding or reordering entries shifts every later index.
	 */
	@Override
	public PluginResult run() throws Throwable {
		logInfo("Retrieving data for process definition manager....");

		// Retrieve all of the process definitions.
		List<DataRecord> processDefRecordList = dataRecordManager.queryDataRecords("Process", "PROCESS.RECORDID > 0",
				user);

		// Get mapped fields for them.
		List<Map<String, Object>> processDefRecordListFields = dataRecordManager.getFieldsForRecords(processDefRecordList,
				user);

		// Retrieve all children of all process definitions. Plus fields.
		for (int i = 0; i < processDefRecordList.size(); i++) {
			DataRecord processDefRecord = processDefRecordList.get(i);
			// Field maps come back in the same order as the records passed in, so index i pairs a
			// record with its own fields.
			Map<String, Object> processDefRecordFields = processDefRecordListFields.get(i);

			// Retrieve all children of process definition.
			List<DataRecord> processWorkflowRecordList = Arrays
					.asList(processDefRecord.getChildrenOfType("ProcessWorkflow", user));

			// Get mapped fields for them.
			List<Map<String, Object>> processWorkflowRecordListFields = dataRecordManager
					.getFieldsForRecords(processWorkflowRecordList, user);

			// Each workflow field map gains a "QcConfigs" list, nested inside the
			// "ProcessWorkflows" list of its process definition.
			for (int j = 0; j < processWorkflowRecordList.size(); j++) {
				// The number of elements in each list corresponds to each other.
				DataRecord processWorkflowRecord = processWorkflowRecordList.get(j);
				Map<String, Object> processWorkflowRecordFields = processWorkflowRecordListFields.get(j);

				List<DataRecord> qcConfigRecordList = Arrays
						.asList(processWorkflowRecord.getChildrenOfType("QCConfig", user));

				// Get mapped fields for them.
				List<Map<String, Object>> qcConfigRecordListFields = dataRecordManager.getFieldsForRecords(qcConfigRecordList,
						user);

				// Add these fields of the qc configs to the fields of the process workflow.
				processWorkflowRecordFields.put("QcConfigs", qcConfigRecordListFields);
			}

			// Add these fields of the process workflows to the fields of the process def.
			processDefRecordFields.put("ProcessWorkflows", processWorkflowRecordListFields);
		}

		// We can now return this information.
		logInfo("Returning...");
		List<Object> returnSet = new ArrayList<Object>();
		returnSet.add(processDefRecordListFields);

		// Checks to see if the Exemplar config record exists already.
		ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);
		// The config record is created on first use, so the id slot in the result is always
		// filled.
		if (exemplarConfig.getConfigRecord() == null) {

			// Now we have to make a config record.
			List<DataRecord> configRecord = dataRecordManager.addDataRecords("ExemplarConfig", 1, user);

			// Store and commit.
			dataRecordManager.storeAndCommit("Automatically created Sapio Config record",
					clientCallback != null ? clientCallback.getClientCallbackRMI() : null, user);

			// The record was committed above, so this id refers to a stored record.
			returnSet.add(configRecord.get(0).getRecordId());
		} else {
			returnSet.add(exemplarConfig.getConfigRecord().getRecordId());
		}

		// Add the plugin descriptors.
		List<Map<String, Object>> pluginTaskToolbarButtonPluginDescriptorFieldMaps = PluginTaskToolbarButtonUtils
				.getToolbarButtonDescriptorsForCSP(managerContext.getDataMgmtServer().getServerPluginManager(user), null,
						WF_NAME_EXEMPLAR_CONFIGS, TASK_PROCESS_DEFINITIONS, user)
				.stream().map(descriptor -> descriptor.getFieldMap()).collect(Collectors.toList());
		returnSet.add(pluginTaskToolbarButtonPluginDescriptorFieldMaps);

		List<WorkflowData> workflowDataList = getManager(WorkflowManager.class).getLatestWorkflowDataList(user);

		List<Map<String, Object>> workflowTemplateList = new ArrayList<Map<String, Object>>();
		workflowDataList.stream().forEach(wfd -> {
			Map<String, Object> templateMap = new HashMap<String, Object>();
			templateMap.put("WorkflowName", wfd.getWorkflowName());
			templateMap.put("WorkflowDescription", wfd.getLongDesc());
			workflowTemplateList.add(templateMap);
		});

		// Return the workflow templates to the client.
		returnSet.add(workflowTemplateList);

		// Stays empty without an ENotebook license, keeping its slot in the result list.
		List<Map<String, Object>> elnTemplateList = new ArrayList<Map<String, Object>>();
		if (dataMgmtServer.getAppLicenseInfo(user).isENotebook()) {
			List<TemplateExperimentInfo> elnTemplateExpList = getManager(NotebookExperimentManager.class)
				.getActiveTemplateExperimentInfo(user);
			// Keep one entry per template name, preferring newer or public templates.
			Map<String, TemplateExperimentInfo> templateNameToFieldsMap = new HashMap<String, TemplateExperimentInfo>();
			elnTemplateExpList.stream().forEach(wfd -> { 
				if (templateNameToFieldsMap
						.containsKey(wfd.getTemplateName())) {
					// A later entry replaces the kept one when it is newer, or when it is Public
					// regardless of date; two templates sharing a name therefore depend on list
					// order, e.g. an older Public one listed after a newer private one wins.
					if (wfd.getDateCreated().getTime() > templateNameToFieldsMap
							.get(wfd.getTemplateName())
							.getDateCreated().getTime() || wfd.getAccessLevel() == TemplateExperiment.AccessLevel.Public)
						templateNameToFieldsMap.put(
								wfd.getTemplateName(),
								wfd);
				} else {
					templateNameToFieldsMap.put(wfd.getTemplateName(),
							wfd);
				}
			});
			
			// HashMap iteration order is unspecified, so ELN templates reach the client in no
			// fixed order.
			templateNameToFieldsMap.keySet().stream().forEach(key -> {
				TemplateExperimentInfo wfd = templateNameToFieldsMap.get(key);
				Map<String, Object> templateMap = new HashMap<String, Object>();
				templateMap.put("WorkflowName", wfd.getTemplateName());
				templateMap.put("WorkflowDescription", wfd.getTemplateDescription());
				elnTemplateList.add(templateMap);
			});
		}

		returnSet.add(elnTemplateList);

		List<String> dataTypesToGetInfoFor = new ArrayList<String>();
		dataTypesToGetInfoFor.add("ProcessWorkflow");
		CspDataCacheRetrievalOptions retrievalOptions = new CspDataCacheRetrievalOptions(dataTypesToGetInfoFor);
		retrievalOptions.setShouldRetrievePickListsForDataFields(true);
		// Only the ProcessWorkflow data type is described, including pick lists for its fields.
		Map<String, Object> dataManager = CspDataCacheUtils.getDataCacheManager(retrievalOptions, dataMgmtServer, user)
				.getFieldMap();

		returnSet.add(dataManager);
		returnSet.add(user.isLimsUser());
		returnSet.add(user.isElnUser());
		return new PluginResult(true, returnSet);
	}

}
