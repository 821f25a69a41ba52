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
