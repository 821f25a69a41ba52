/*
 * Stand-in for the maker's plugin utilities (not the real library): the base of the managers that
 * work for a plugin run. setManagerContext fills the fields from the run's context.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.List;

public abstract class ManagerBase {
	protected ManagerContext managerContext;
	protected User user;
	protected DataMgmtServer dataMgmtServer;
	protected DataRecordManager dataRecordManager;
	protected ClientCallbackOperations clientCallback;
	protected ActiveWorkflow activeWorkflow;
	protected ActiveTask activeTask;
	protected List<DataRecord> dataRecordList;
	protected DataRecord dataRecord;
	protected String dataTypeName;
	protected PluginLogger pluginLogger;
	/** A custom report the manager builds and runs. */
	protected com.renlavex.api.report.CustomReport customReport;
	/** The notebook experiment and entry of the run, in the ELN; null in a workflow. */
	protected com.renlavex.api.eln.notebookexperiment.NotebookExperiment notebookExperiment;
	protected com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry;
	private final LogWriter log = new LogWriter(getClass());

	protected ManagerBase() {
	}

	protected ManagerBase(ManagerContext managerContext) {
		setManagerContext(managerContext);
	}

	public void setManagerContext(ManagerContext managerContext) {
		this.managerContext = managerContext;
		user = managerContext.getUser();
		dataMgmtServer = managerContext.getDataMgmtServer();
		dataRecordManager = managerContext.getDataRecordManager();
		clientCallback = managerContext.getClientCallback();
		activeWorkflow = managerContext.getActiveWorkflow();
		activeTask = managerContext.getActiveTask();
		dataRecordList = managerContext.getDataRecordList();
		dataRecord = dataRecordList == null || dataRecordList.isEmpty() ? null : dataRecordList.get(0);
		dataTypeName = managerContext.getDataTypeName();
		pluginLogger = managerContext.getPluginLogger();
		notebookExperiment = managerContext.getNotebookExperiment();
		experimentEntry = managerContext.getExperimentEntry();
	}

	public ManagerContext getManagerContext() {
		return managerContext;
	}

	/** The exemplar library's view of the run. */
	public com.renlavex.sapio.commons.exemplar.context.ExemplarContext getExemplarContext() {
		return managerContext.getExemplarContext();
	}

	/** The run's one manager of the class. */
	public <T> T getManager(Class<T> managerClass) {
		return managerContext.getManager(managerClass);
	}

	protected void logInfo(String message) {
		log.logInfo(message);
	}

	protected void logDebug(String message) {
		log.logDebug(message);
	}

	protected void logError(String message) {
		log.logError(message);
	}

	protected void logError(Throwable e) {
		log.logError(e);
	}

	protected void logError(String message, Throwable e) {
		log.logError(message, e);
	}

	protected void displayError(String message) throws RemoteException {
		clientCallback.displayError(message);
	}

	protected void displayWarning(String message) throws RemoteException {
		clientCallback.displayWarning(message);
	}

	protected void displayInfo(String message) throws RemoteException {
		clientCallback.displayInfo(message);
	}
}
