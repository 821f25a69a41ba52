/* Stand-in for the LIMS server API (not the real server): what the server hands a plugin for one run. */
package com.renlavex.api.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.util.ArrayList;
import java.util.List;

public class ServerPluginContext {
	private final DataMgmtServer dataMgmtServer;
	private final User user;
	private final ClientCallbackOperations clientCallback;
	private final DataRecordManager dataRecordManager;
	private final PluginPoint pluginPoint;
	private ActiveWorkflow activeWorkflow;
	private ActiveTask activeTask;
	private DataRecord dataRecord;
	private List<DataRecord> dataRecordList = new ArrayList<>();
	private String dataTypeName;
	private String dataFieldName;
	private com.renlavex.api.eln.notebookexperiment.NotebookExperiment notebookExperiment;
	private com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry;
	private com.renlavex.api.eln.experimententry.ExperimentEntryPosition experimentEntryPosition;
	private com.renlavex.api.datafielddefinition.EnbFieldSetInfo enbFieldSet;
	private com.renlavex.api.report.CustomReport customReport;
	private Object userObject;

	public ServerPluginContext(DataMgmtServer dataMgmtServer, User user, ClientCallbackOperations clientCallback, PluginPoint pluginPoint) {
		this.dataMgmtServer = dataMgmtServer;
		this.user = user;
		this.clientCallback = clientCallback;
		this.dataRecordManager = new DataRecordManager(dataMgmtServer.getServer());
		this.pluginPoint = pluginPoint;
	}

	public ServerPluginContext activeWorkflow(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		this.activeWorkflow = activeWorkflow;
		this.activeTask = activeTask;
		return this;
	}

	public ServerPluginContext records(String dataTypeName, DataRecord dataRecord, List<DataRecord> dataRecordList) {
		this.dataTypeName = dataTypeName;
		this.dataRecord = dataRecord;
		this.dataRecordList = dataRecordList == null ? new ArrayList<>() : dataRecordList;
		return this;
	}

	public ServerPluginContext dataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
		return this;
	}

	/** The notebook experiment, the entry the plugin runs on (or null) and where a grabber puts new entries (or null). */
	public ServerPluginContext eln(com.renlavex.api.eln.notebookexperiment.NotebookExperiment notebookExperiment,
			com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry,
			com.renlavex.api.eln.experimententry.ExperimentEntryPosition experimentEntryPosition) {
		this.notebookExperiment = notebookExperiment;
		this.experimentEntry = experimentEntry;
		this.experimentEntryPosition = experimentEntryPosition;
		return this;
	}

	/** What a client page hands the plugin it calls by class name. */
	public ServerPluginContext userObject(Object userObject) {
		this.userObject = userObject;
		return this;
	}

	public com.renlavex.api.eln.notebookexperiment.NotebookExperiment getNotebookExperiment() {
		return notebookExperiment;
	}

	public com.renlavex.api.eln.experimententry.ExperimentEntry getExperimentEntry() {
		return experimentEntry;
	}

	public com.renlavex.api.eln.experimententry.ExperimentEntryPosition getExperimentEntryPosition() {
		return experimentEntryPosition;
	}

	public com.renlavex.api.datafielddefinition.EnbFieldSetInfo getEnbFieldSet() {
		return enbFieldSet;
	}

	public com.renlavex.api.report.CustomReport getCustomReport() {
		return customReport;
	}

	public Object getUserObject() {
		return userObject;
	}

	/** A builder of the context a test driver asks a plugin run for (see ServerPluginManager.runPlugin). */
	public static ServerPluginContextBuilder builder() {
		return new ServerPluginContextBuilder();
	}

	public PluginPoint getPluginPoint() {
		return pluginPoint;
	}

	public DataMgmtServer getDataMgmtServer() {
		return dataMgmtServer;
	}

	public User getUser() {
		return user;
	}

	public ClientCallbackOperations getClientCallback() {
		return clientCallback;
	}

	public DataRecordManager getDataRecordManager() {
		return dataRecordManager;
	}

	public ActiveWorkflow getActiveWorkflow() {
		return activeWorkflow;
	}

	public ActiveTask getActiveTask() {
		return activeTask;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}

	public List<DataRecord> getDataRecordList() {
		return dataRecordList;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public PluginLogger getPluginLogger() {
		return new PluginLogger("plugin");
	}
}
