/*
 * Stops a workflow task from being entered again once it has been submitted, when the task carries
 * the no-reentry tag. On task entry, shouldRun reads the task options and checks for the tag; run
 * then shows an error and returns a false result for submitted tasks.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.NoTaskReentryTag;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NoTaskReEntry extends DefaultGenericPlugin {

	/**
	 * Set by shouldRun and read by run, so run relies on shouldRun having been called first on
	 * this instance.
	 */
	Map<String, String> taskOptions = null;
	
	public NoTaskReEntry() {
		setTaskEntry(true);
		setOrder(PluginOrder.FIRST.getOrder());
	}

	
	@Override
	public boolean shouldRun() throws RemoteException, InstantiationException, IllegalAccessException {
		taskOptions = activeTask.getTask().getTaskOptions();
		if (TagUtilities.isTaskKeyInTask(NoTaskReentryTag.NO_TASK_REENTRY, taskOptions)) {
			return true;
		}
		return false;
	}
	
	@Override
	public PluginResult run() throws RemoteException, ServerException, InstantiationException, IllegalAccessException {
		// status 2: the task has already been submitted
		if (2 == activeTask.getStatus()) {
			String value = TagUtilities.getTaskOptionValue(NoTaskReentryTag.class, taskOptions);
			// A blank or missing tag value falls back to the default message below.
			if(!StringUtils.isBlank(value)) {
				clientCallback.displayError(value);
			}
			else {
				clientCallback.displayError("Task may not be reentered after it has been submitted.");
			}
			// Any status other than 2 reaches the true result instead.
			return new PluginResult(false);
		}
		return new PluginResult(true);
	}
}
