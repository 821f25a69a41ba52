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
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskProtocolImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskStepImpl;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarVeloxPluginContext;
import com.renlavex.sapio.commons.exemplar.context.singleton.SingletonManager;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerContext {
	private final ServerPluginContext context;
	private String dataTypeName;
	private final Map<Class<?>, Object> managers = new HashMap<>();

	private ExemplarContext exemplarContext;

	public ManagerContext(ServerPluginContext context) {
		this.context = context;
		this.dataTypeName = context.getDataTypeName();
	}

	/** What the server handed the plugin run. */
	public ServerPluginContext getServerPluginContext() {
		return context;
	}

	/** The exemplar library's view of this run; it shares this context's managers. */
	public ExemplarContext getExemplarContext() {
		if (exemplarContext == null) {
			exemplarContext = new ExemplarVeloxPluginContext(this);
			// The run's task or entry is the active step, its workflow or notebook experiment the protocol.
			if (context.getActiveTask() != null && context.getActiveWorkflow() != null) {
				exemplarContext.set(Step.ACTIVE_STEP, new TaskStepImpl(context.getActiveTask(), exemplarContext));
				exemplarContext.set(Protocol.ACTIVE_PROTOCOL, new TaskProtocolImpl(context.getActiveWorkflow(), exemplarContext));
			} else if (context.getNotebookExperiment() != null) {
				exemplarContext.set(Step.ACTIVE_STEP, context.getExperimentEntry() == null ? null
						: new EntryStepImpl(context.getNotebookExperiment(), context.getExperimentEntry(), exemplarContext));
				exemplarContext.set(Protocol.ACTIVE_PROTOCOL, new NotebookProtocolImpl(context.getNotebookExperiment(), exemplarContext));
			}
		}
		return exemplarContext;
	}

	public SingletonManager getSingletonManager() {
		return getExemplarContext().getSingletonManager();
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

	/** The notebook experiment the plugin runs in, or null outside the ELN. */
	public com.renlavex.api.eln.notebookexperiment.NotebookExperiment getNotebookExperiment() {
		return context.getNotebookExperiment();
	}

	private com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry;

	/** Points the managers at another entry of the notebook experiment than the run's own. */
	public void setExperimentEntry(com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry) {
		this.experimentEntry = experimentEntry;
	}

	/** The notebook experiment entry the plugin runs on, or null. */
	public com.renlavex.api.eln.experimententry.ExperimentEntry getExperimentEntry() {
		return experimentEntry != null ? experimentEntry : context.getExperimentEntry();
	}

	public PluginLogger getPluginLogger() {
		return context.getPluginLogger();
	}

	/** One manager of each class per context: the server's own, or one made on this context. */
	@SuppressWarnings("unchecked")
	public <T> T getManager(Class<T> managerClass) {
		// Made outside the map: a manager's constructor may ask for other managers.
		Object manager = managers.get(managerClass);
		if (manager == null) {
			Class<T> c = managerClass;
			try {
				if (c == CustomReportManager.class) {
					manager = getDataMgmtServer().getCustomReportManager(getUser());
				} else if (c == WorkflowManager.class) {
					manager = getDataMgmtServer().getWorkflowManager(getUser());
				} else {
					manager = SingletonManager.create(c, this);
				}
			} catch (RemoteException | ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot make " + c.getName(), e);
			}
			managers.put(managerClass, manager);
		}
		return (T) manager;
	}
}
