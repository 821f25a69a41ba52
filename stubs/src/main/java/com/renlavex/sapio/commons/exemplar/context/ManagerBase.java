/*
 * Stand-in for the maker's exemplar library (not the real one): the base of the exemplar managers.
 * setExemplarContext fills the fields from the run; getInstance gives the run's other managers.
 */
package com.renlavex.sapio.commons.exemplar.context;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;

public abstract class ManagerBase {
	protected ExemplarContext exemplarContext;
	protected User user;
	protected DataMgmtServer dataMgmtServer;
	protected DataRecordManager dataRecordManager;
	protected ClientCallbackOperations clientCallback;

	public void setExemplarContext(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
		this.user = exemplarContext.getUser();
		this.dataMgmtServer = exemplarContext.getDataMgmtServer();
		this.dataRecordManager = exemplarContext.getDataRecordManager();
		this.clientCallback = exemplarContext.getClientCallback();
	}

	public ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	/** The run's one instance of the manager class. */
	public <T> T getInstance(Class<T> managerClass) {
		return exemplarContext.getInstance(managerClass);
	}

	protected void displayError(String message) throws java.rmi.RemoteException {
		clientCallback.displayError(message);
	}

	protected void displayInfo(String message) throws java.rmi.RemoteException {
		clientCallback.displayInfo(message);
	}

	protected void logError(String message) {
		new com.renlavex.util.LogWriter(getClass()).logError(message);
	}

	protected void logError(Throwable e) {
		new com.renlavex.util.LogWriter(getClass()).logError(e);
	}

	protected void logInfo(String message) {
		new com.renlavex.util.LogWriter(getClass()).logInfo(message);
	}

	/** Shows the user a warning. */
	protected void displayWarning(String message) throws java.rmi.RemoteException {
		clientCallback.displayWarning(message);
	}
}
