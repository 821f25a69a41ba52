/*
 * Supplies the value list for one selection-list field: the names of active Process records,
 * narrowed to processes that have a ProcessWorkflow child whose WorkflowName equals a workflow
 * name stored in the user's system preferences. shouldRun() restricts the plugin to that field.
 * run() returns every active process name when no workflow name is stored or when none matches.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AssignProcessToSamplesSelectionList extends DefaultGenericPlugin
{
	public AssignProcessToSamplesSelectionList()
	{
		this.setSelectionDataField(true);
		this.setOrder(PluginOrder.MIDDLE.getOrder());
		this.setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Throwable
	{
		// Runs only for this field name, and accepts either a blank data type name or the listed
		// one.
		return "dDe5k32krj2929DA3f3fFFSalk9898SDF".equals(dataFieldName) && (StringUtils.isBlank(dataTypeName) || "k3nijKJIjiiuj33ekjIIJkfji3kKIkf".equals(dataTypeName));
	}

	@Override
	protected PluginResult run() throws Throwable
	{
		Map<String, String> systemPrefs = dataMgmtServer.getSystemManager(user).getPreferences(0, user.getUsername());

		// The preference key joins the data type name and field name checked in shouldRun() with a
		// colon.
		String workflowName = systemPrefs.get("k3nijKJIjiiuj33ekjIIJkfji3kKIkf:dDe5k32krj2929DA3f3fFFSalk9898SDF");

		List<DataRecord> processRecList = dataRecordManager.queryDataRecords("Process", "PROCESS.ISACTIVE = 1", user);

		// With no active processes, a default result with no list is returned.
		if (processRecList.isEmpty())
		{ return new PluginResult(); }

		List<Object> processNameList_FromRecs = dataRecordManager.getValueList(processRecList, "ProcessName", user);
		List<Object> processNameList_ToReturn = new ArrayList<>();

		/***** WORKFLOW FILTERING *****/
		if (StringUtils.isBlank(workflowName))
		{
			logInfo("Process filterging failed! Workflow name is not defined. Returning all found Process names.");
			processNameList_ToReturn = processNameList_FromRecs;
		}
		else
		{
			// The child lists come back in processRecList order, so index i below addresses the
			// same process in both the name list and the workflow map list.
			List<List<DataRecord>> processWorkflowListList = dataRecordManager.getChildrenOfType(processRecList, "ProcessWorkflow", user);

			List<List<Map<String, Object>>> processWorkflowMapListList = new DataRecordUtilManager(managerContext).getFieldsForRecords(processWorkflowListList);

			for (int index = 0; index < processNameList_FromRecs.size(); index++)
			{
				for (Map<String, Object> processWorkflowMap : processWorkflowMapListList.get(index))
				{
					if (workflowName.equals(processWorkflowMap.get("WorkflowName")))
					{
						processNameList_ToReturn.add(processNameList_FromRecs.get(index));
						// One matching workflow is enough; the break keeps a process name from
						// being added twice.
						break;
					}
				}
			}

			// An empty filtered list is treated like a missing workflow name.
			if (processNameList_ToReturn.isEmpty())
			{
				logInfo("Process filterging failed! Workflow named \"" + workflowName + "\" is not defined in any Process. Returning all found Process names.");

				processNameList_ToReturn = processNameList_FromRecs;
			}
		}

		return new PluginResult(true, processNameList_ToReturn);
	}

}
