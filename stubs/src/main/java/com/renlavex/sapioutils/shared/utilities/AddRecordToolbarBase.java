/*
 * Stand-in for the maker's plugin utilities (not the real library): the base of toolbar buttons that
 * add a record: the new record is made under a parent (by default the record whose form or table
 * the button is on) and stored.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.rmi.RemoteException;

public abstract class AddRecordToolbarBase extends DefaultGenericPlugin {

	/** Adds a record of the type under the record the button is on, and stores it. */
	protected DataRecord addRecord(String dataTypeName) throws RemoteException {
		if (dataRecord == null) {
			throw new WorkflowException("There is no record to add a " + dataTypeName + " to.");
		}
		return addRecord(dataTypeName, dataRecord);
	}

	/** Adds a record of the type under the parent, and stores it. */
	protected DataRecord addRecord(String dataTypeName, DataRecord parent) throws RemoteException {
		DataRecord record = parent.addChild(dataTypeName, user);
		dataRecordManager.storeAndCommit("Added " + dataTypeName, user);
		return record;
	}
}
