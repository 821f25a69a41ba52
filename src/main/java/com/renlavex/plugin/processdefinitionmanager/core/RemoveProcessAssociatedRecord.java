/*
 * Deletes one record named by record id and data type name from the input list, then commits. The
 * type name must be a known data type and exactly one record must match. Otherwise an error goes
 * to the result list and an exception is thrown, so nothing is committed.
 */
package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;

public class RemoveProcessAssociatedRecord extends DefaultGenericPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public PluginResult run() throws Throwable {
		logInfo("Removing Process Associated Record....");

		// Grab process workflow record id
		List<Object> inputSet = null;
		{
			inputSet = (List<Object>) userObject; // users must pass input data in list format
			if (inputSet == null) {
				resultList.add("The input data was null.");
				throw new Exception("The input data was null.");
			}
		}
		String recId = String.valueOf(inputSet.get(0));
		String dataTypeName = String.valueOf(inputSet.get(1));

		// A non-numeric id throws NumberFormatException before any lookup.
		long recordId = Long.parseLong(recId.trim());

		List<DataRecord> querySet = new ArrayList<DataRecord>();
		// An unknown type name leaves querySet empty, which is then reported as no record found.
		if (dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains(dataTypeName)) {
			querySet = dataRecordManager.queryDataRecords(dataTypeName,
					dataTypeName.toUpperCase() + ".RECORDID = " + recordId, user);
		}

		if (querySet.size() > 0) {
			// Two or more matches abort without deleting anything.
			if (querySet.size() < 2) {
				DataRecord itemToModify = querySet.get(0);
				itemToModify.delete(null, user, true);
			} else {
				resultList.add("More than one item was found for given query. Could not determine which one to delete.");
				throw new Exception(
						"More than one item was found for given query. Could not determine which one to delete.");
			}

		} else {
			resultList.add("No item could be found for the given query. No record exists with record id of " + recId
					+ " and data type name of '" + dataTypeName + "'.");
			throw new Exception("No item could be found for the given query. No record exists with record id of " + recId
					+ " and data type name of '" + dataTypeName + "'.");
		}

		// Save record changes
		dataRecordManager.storeAndCommit("Saved changes to process-associated record.",
				clientCallback.getClientCallbackRMI(), user);

		logInfo("Returning...");
		return new PluginResult(true);
	}
}
