/* Stand-in for the maker's exemplar library (not the real one): stores the changes of a run's record models (the new ones among them), or drops them. */
package com.renlavex.sapio.commons.exemplar.recordmodel.transaction;

import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

import java.rmi.RemoteException;

public class RecordModelTransactionManager {
	private final DataRecordManager dataRecordManager;
	private final User user;
	private final RecordModelInstanceManager instMan;

	public RecordModelTransactionManager(DataRecordManager dataRecordManager, User user, RecordModelInstanceManager instMan) {
		this.dataRecordManager = dataRecordManager;
		this.user = user;
		this.instMan = instMan;
	}

	/** Writes every pending change to the store. */
	public void storeChanges() {
		instMan.storeNew(true);
		try {
			dataRecordManager.storeAndCommit("Record model changes", user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	/** Drops every pending change. */
	public void rollback() {
		instMan.storeNew(false);
		try {
			dataRecordManager.rollbackChanges(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}
}
