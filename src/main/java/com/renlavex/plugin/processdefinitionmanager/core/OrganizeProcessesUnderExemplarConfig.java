/*
 * Moves every Process record under the configuration record supplied by ExemplarConfig. For each
 * process not already a child of it, every current parent link is removed and reported to the
 * user, then the configuration record becomes its parent. All changes are committed together at
 * the end.
 */
package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.util.List;

public class OrganizeProcessesUnderExemplarConfig extends DefaultGenericPlugin {

	@Override
	public PluginResult run() throws Throwable {
		logInfo("Organizing Process Data Under Sapio Configuration....");
		// Get Exemplar Config Record
		ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);
		DataRecord exemplarConfigDataRecord = exemplarConfig.getConfigRecord();

		// Get all processdefinition records in LIMS
		List<DataRecord> processDefList = dataRecordManager.queryDataRecords("Process", "PROCESS.RECORDID > 0", user);

		// Loop through each processdefinition and adjust to make them a child of the
		// exemplarconfig record
		for (DataRecord processDef : processDefList) {
			String processDefName = processDef.getName(user);
			List<DataRecord> processDefParents = processDef.getParentList(user);
			// Processes already under the config keep any other parents; every other process ends
			// with the config record as its only parent.
			if (!processDefParents.contains(exemplarConfigDataRecord)) {
				for (DataRecord processDefParent : processDefParents) {
					processDefParent.removeChild(processDef, null, user);
					clientCallback.displayInfo("Removed " + processDefName + " from " + processDefParent.getName(user));
				}
				exemplarConfigDataRecord.addChild(processDef, user);
				clientCallback.displayInfo("Added " + processDef.getName(user) + " to the Sapio Configuration Record");
			}
		}
		// Store processdefinition changes
		dataRecordManager.storeAndCommit("Organized Records Under Sapio Configuration.",
				clientCallback.getClientCallbackRMI(), user);

		logInfo("Returning...");
		return new PluginResult(true);
	}
}
