/*
 * Shared plugin logic. It runs only when a subclass-chosen option key is present on the task. When
 * it runs, it passes the active task, that key and the entry flag to FormulaCalculator.
 */
package com.renlavex.plugin.workflows.formula;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.rmi.RemoteException;

public abstract class CalculateFormulaBase extends DefaultGenericPlugin {

	/**
	 * This returns true only when the key from getTaskOptionKey is among the current task's task
	 * options.
	 */
	protected boolean shouldRun(ActiveTask activeTask) throws Exception { 
		return TagUtilities.isTaskKeyInTask(getTaskOptionKey(), activeTask.getTask().getTaskOptions());
	}
	
	protected abstract TaskKey getTaskOptionKey() throws InstantiationException, IllegalAccessException, RemoteException;
	
	public PluginResult run() throws Exception {
		// Each run builds a new FormulaCalculator from the manager context. Its result is wrapped
		// directly in the returned PluginResult.
		return new PluginResult(new FormulaCalculator(this.managerContext).updateFormulaFields(this.activeTask, getTaskOptionKey(), isTaskEntry()));
	}
}
