package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.NoTaskResubmitTag;

import java.rmi.RemoteException;

/**
 * The class prevents task re-submission once it is completed, for tasks carrying the
 * {@link NoTaskResubmitTag#NO_TASK_RESUBMIT} task option.
 *
 */
public class NoTaskReSubmit extends DefaultGenericPlugin {
	/**
	 * Create a No Task Re-Submit plugin. The constructor sets up the invocation points.
	 */
	public NoTaskReSubmit() {
		// Runs on task submit and is ordered first, so a completed task is rejected before later
		// submit plugins act on it.
		setTaskSubmit(true);
		setOrder(PluginOrder.FIRST.getOrder());
	}

	@Override
	public boolean shouldRun() throws RemoteException, InstantiationException, IllegalAccessException {
		/* if tag of NO_TASK_RESUBMIT exist */
		return TagUtilities.isTaskKeyInTask(NoTaskResubmitTag.NO_TASK_RESUBMIT, activeTask.getTask().getTaskOptions());
	}

	@Override
	public PluginResult run() throws RemoteException, ServerException {
		ActiveTask activeTask = this.activeTask;
		// status 2 means the task is already complete
		if (2 == activeTask.getStatus()) {
			clientCallback.displayError("Task may not be re-submitted once it is complete.");
			
			// A false result stops the submission; the error text above is what the user sees.
			return new PluginResult(false);
		}
		
		return new PluginResult(true);
	}
}
