/* Stand-in for the maker's plugin utilities (not the real library): record helpers for a plugin run. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;

import java.rmi.RemoteException;

public class DataRecordUtilManager {
	private final ManagerContext managerContext;

	public DataRecordUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The experiment record the active workflow runs for, or null. */
	public DataRecord getExperiment() throws RemoteException {
		Long id = managerContext.getActiveWorkflow().getRelatedRecordId();
		return id == null ? null : managerContext.getDataRecordManager().querySystemForRecordId(id, managerContext.getUser());
	}
}
