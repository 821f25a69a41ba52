/*
 * Stand-in for the maker's plugin utilities (not the real library): the base of the generic plugins.
 * A run checks shouldRun() first; an error a run throws is shown to the user and fails the run, and a
 * cancel fails it quietly.
 */
package com.renlavex.sapioutils.server.plugin;

import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class DefaultGenericPlugin extends DefaultServerPlugin {
	protected ManagerContext managerContext;
	/** The exemplar library's view of the run (it shares the manager context's managers). */
	protected ExemplarContext exemplarContext;
	/** Messages handed back in the result where there is no client to show them to. */
	protected List<Object> resultList = new ArrayList<>();
	/** Whether the run is in a notebook experiment (an ELN entry) rather than a workflow task. */
	protected boolean isElnExecution;
	/** The configured text between a sample's id and its aliquot number. */
	protected String sampleDelimiter;

	/** Gives null when shouldRun() says the plugin does not apply. */
	@Override
	protected PluginResult invoke() throws Throwable {
		managerContext = new ManagerContext(serverPluginContext);
		exemplarContext = managerContext.getExemplarContext();
		isElnExecution = notebookExperiment != null;
		sampleDelimiter = com.renlavex.sapioutils.shared.utilities.ExemplarConfig.getSampleDelimiter(managerContext);
		try {
			prepare();
			if (!shouldRun()) {
				return null;
			}
			return run();
		} catch (CancelException e) {
			return new PluginResult(false);
		} catch (Throwable e) {
			displayError(e);
			handleError();
			return new PluginResult(false, resultList);
		}
	}

	/** Called when a run fails with an error, after the error is shown; plugins that must undo their changes override it. */
	protected void handleError() throws ServerException {
	}

	/** Drops the record changes of the run that are not stored yet. */
	protected void rollback() throws ServerException {
		try {
			dataRecordManager.rollbackChanges(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	/** Sets up what a base class gives its plugins before shouldRun() (the exemplar base's step and models). */
	protected void prepare() throws Throwable {
	}

	protected boolean shouldRun() throws Throwable {
		return true;
	}

	/** The server fills the context before it asks whether a button shows, so the managers are there too. */
	@Override
	public void setServerPluginContext(com.renlavex.api.plugin.ServerPluginContext context) {
		super.setServerPluginContext(context);
		managerContext = new ManagerContext(context);
	}

	public void setManagerContext(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	public <T> T getManager(Class<T> managerClass) {
		return managerContext.getManager(managerClass);
	}

	protected void displayError(String message) throws RemoteException {
		clientCallback.displayError(message);
	}

	protected void displayError(Throwable e) throws ServerException, RemoteException {
		logError(e);
		clientCallback.displayError(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	protected void displayWarning(String message) throws RemoteException {
		clientCallback.displayWarning(message);
	}

	protected void displayInfo(String message) throws RemoteException {
		clientCallback.displayInfo(message);
	}

	/** Whether the run is in a notebook experiment rather than a workflow task. */
	protected boolean isELN() {
		return notebookExperiment != null;
	}

	/**
	 * Whether the tag is on the task (one of its task options) or, in a notebook experiment, on
	 * the entry (one of its entry options).
	 */
	protected boolean hasTag(Class<? extends com.renlavex.sapio.commons.exemplar.tag.AbstractTag> tagClass) throws RemoteException {
		com.renlavex.sapio.commons.exemplar.tag.AbstractTag tag = com.renlavex.sapio.commons.exemplar.tag.support.TagManager.getTagInstance(tagClass);
		if (activeTask != null) {
			return com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities.isTaskKeyInTask(tag, activeTask.getTask().options());
		}
		if (notebookExperiment != null && experimentEntry != null) {
			java.util.Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
			return tag.getNotebookExperimentEntryKey().stream()
					.anyMatch(key -> com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities.isExperimentEntryKeyInEntry(key, options));
		}
		return false;
	}

	public com.renlavex.sapio.commons.exemplar.context.ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	/**
	 * Readies the plugin to be run by another plugin with that plugin's contexts; an aliquot entry,
	 * when given, is the entry it works on.
	 */
	public void setContexts(ManagerContext managerContext, com.renlavex.api.plugin.ServerPluginContext serverPluginContext,
			com.renlavex.api.eln.experimententry.ExperimentEntry aliquotEntry) {
		setServerPluginContext(serverPluginContext);
		this.managerContext = managerContext;
		exemplarContext = managerContext.getExemplarContext();
		if (aliquotEntry != null) {
			experimentEntry = aliquotEntry;
			managerContext.setExperimentEntry(aliquotEntry);
		}
	}

	/** The work of a plugin whose run() first readies its managers; such a plugin overrides this. */
	protected PluginResult execute() throws Throwable {
		return new PluginResult(true);
	}

	/** Whether the plugin runs on the task of this name in a workflow of this name. */
	protected boolean isCorrectTask(String workflowName, String taskName) {
		return activeWorkflow != null && activeTask != null && workflowName.equals(activeWorkflow.getWorkflow().getWorkflowName())
				&& taskName.equals(activeTask.getTaskName());
	}
}
