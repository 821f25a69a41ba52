/* Stand-in for the maker's plugin utilities (not the real library): field changes gathered during a run and stored together. */
package com.renlavex.sapioutils.shared.managers.datarecord;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;

public class DataRecordChangeManager {
	private final ManagerContext managerContext;

	public DataRecordChangeManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	public void setFieldOnRecord(DataRecord record, String fieldName, Object value) {
		record.setDataField(fieldName, value, managerContext.getUser());
	}

	/** Stores the changes made so far. */
	public void storeChanges() throws RemoteException {
		managerContext.getDataRecordManager().storeAndCommit("Changes made by a plugin", managerContext.getUser());
	}
}
