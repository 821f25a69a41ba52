package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Attempts to remove the parent association from a qc configuration,
 * unlinking it from a process workflow.
 */
public class RemoveQcConfigParentAssociation extends DefaultGenericPlugin {

	@Override
	public PluginResult run() throws Throwable {
		logInfo("Attempting to remove parent association from qc configuration...");

		// Verify that we have something to work with.
		@SuppressWarnings("unchecked")
		List<Object> inputSet = null;

		// The input must be a List whose first element is the process workflow record id and
		// second the qc config record id; any other type fails this cast.
		inputSet = (List<Object>) userObject;

		if (inputSet == null) {
			// Cannot perform any work without data.
			resultList.add("The input data was null.");
			throw new Exception("The input data was null.");
		}

		// Extract the ID of the process workflow, and the ID of the qc config.
		String processWorkflowRecId = String.valueOf(inputSet.get(0));
		// Fewer than two elements makes get throw IndexOutOfBoundsException; a null element
		// becomes the string "null", which fails the id check below.
		String qcConfigRecId = String.valueOf(inputSet.get(1));

		// Query the list of process workflows.
		DataRecord processWorkflowRecord = null;
		// A value that is not an integer skips the query and yields an empty list, so it ends in
		// the "cannot determine" error instead of reaching the query text.
		List<DataRecord> processWorkflowQuery = isRecordId(processWorkflowRecId)
				? dataRecordManager.queryDataRecords("ProcessWorkflow",
						"PROCESSWORKFLOW.RECORDID = " + processWorkflowRecId, user)
				: Collections.<DataRecord>emptyList();

		// Verify that there's only one.
		if (processWorkflowQuery.size() == 1) {
			processWorkflowRecord = processWorkflowQuery.get(0);
		} else {
			// Cannot determine which process workflow to use.
			resultList.add("Cannot determine which process workflow to use.");
			throw new Exception("Cannot determine which process workflow to use.");
		}

		// Query the list of qc configs.
		DataRecord qcConfigRecord = null;
		List<DataRecord> qcConfigQuery = isRecordId(qcConfigRecId)
				? dataRecordManager.queryDataRecords("QCConfig", "RecordId = " + qcConfigRecId, user)
				: Collections.<DataRecord>emptyList();

		// Verify that there's only one.
		if (qcConfigQuery.size() == 1) {
			qcConfigRecord = qcConfigQuery.get(0);
		} else {
			// Cannot determine which qc config to remove.
			resultList.add("Cannot determine which qc config to remove.");
			throw new Exception("Cannot determine which qc config to remove.");
		}

		// Now we can finally remove the parent association.
		processWorkflowRecord.removeChild(qcConfigRecord, null, user);

		// Nothing is persisted until this commit; an exception thrown earlier leaves no partial
		// change stored.
		dataRecordManager.storeAndCommit("Removed QC Config from Process Workflow", user);

		return new PluginResult(true);
	}

	// Only plain integer ids may be placed into a query clause.
	private static boolean isRecordId(String value) {
		// Accepts an optional minus sign followed by digits, e.g. "42" or "-7"; "", " 42" and
		// "4.2" are rejected.
		return value.matches("-?\\d+");
	}

}
