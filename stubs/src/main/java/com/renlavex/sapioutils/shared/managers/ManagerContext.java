/* Stand-in for the maker's plugin utilities (not the real library): what a plugin run hands its managers, and the managers made for it. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflowmanager.WorkflowManager;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerContext {
	private final ServerPluginContext context;
	private String dataTypeName;
	private final Map<Class<?>, Object> managers = new HashMap<>();

	public ManagerContext(ServerPluginContext context) {
		this.context = context;
		this.dataTypeName = context.getDataTypeName();
	}

	public User getUser() {
		return context.getUser();
	}

	public DataMgmtServer getDataMgmtServer() {
		return context.getDataMgmtServer();
	}

	public DataRecordManager getDataRecordManager() {
		return context.getDataRecordManager();
	}

	public ClientCallbackOperations getClientCallback() {
		return context.getClientCallback();
	}

	public ActiveWorkflow getActiveWorkflow() {
		return context.getActiveWorkflow();
	}

	public ActiveTask getActiveTask() {
		return context.getActiveTask();
	}

	public List<DataRecord> getDataRecordList() {
		return context.getDataRecordList();
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public PluginLogger getPluginLogger() {
		return context.getPluginLogger();
	}

	/** One manager of each class per context: the server's own, or one made on this context. */
	@SuppressWarnings("unchecked")
	public <T> T getManager(Class<T> managerClass) {
		return (T) managers.computeIfAbsent(managerClass, c -> {
			try {
				if (c == CustomReportManager.class) {
					return getDataMgmtServer().getCustomReportManager(getUser());
				}
				if (c == WorkflowManager.class) {
					return getDataMgmtServer().getWorkflowManager(getUser());
				}
				return c.getConstructor(ManagerContext.class).newInstance(this);
			} catch (RemoteException | ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot make " + c.getName(), e);
			}
		});
	}
}
