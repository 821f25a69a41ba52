/* Stand-in for the maker's exemplar library (not the real one): stores the changes of a run's record models, or drops them. */
package com.renlavex.sapio.commons.exemplar.recordmodel.transaction;

import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;

public class RecordModelTransactionManager {
	private final DataRecordManager dataRecordManager;
	private final User user;

	public RecordModelTransactionManager(DataRecordManager dataRecordManager, User user) {
		this.dataRecordManager = dataRecordManager;
		this.user = user;
	}

	/** Writes every pending change to the store. */
	public void storeChanges() {
		try {
			dataRecordManager.storeAndCommit("Record model changes", user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	/** Drops every pending change. */
	public void rollback() {
		try {
			dataRecordManager.rollbackChanges(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}
}
