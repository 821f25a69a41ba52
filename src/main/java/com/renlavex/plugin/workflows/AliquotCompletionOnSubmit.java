/*
 * On task submit, at the last plugin order, the plugin acts when the workflow is the Aliquoting
 * Workflow and the task name contains Aliquot. It then gives every other task status 2 and returns
 * a directive carrying the workflow.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import java.rmi.RemoteException;

public class AliquotCompletionOnSubmit extends DefaultGenericPlugin
{

	public AliquotCompletionOnSubmit()
	{
		setOrder(PluginOrder.LAST.getOrder());
		setTaskSubmit(true);
	}

	@Override
	protected PluginResult run() throws Exception
	{
		if (!this.shouldRun())
		{
			return new PluginResult(true);
		}

		// set the status of every task before the current one
		ActiveTask previous = this.activeTask;
		// Walks backwards from the current task until getPrev returns null; the submitted task
		// keeps its own status.
		while ((previous = this.activeWorkflow.getPrev(previous)) != null)
		{
			previous.setStatus(2);
		}

		// set the status of every task after the current one
		ActiveTask next = this.activeTask;
		while ((next = this.activeWorkflow.getNext(next)) != null)
		{
			next.setStatus(2);
		}

		return new PluginResult(true, new ActiveWorkflowDirective(this.activeWorkflow));
	}

	protected boolean shouldRun() throws RemoteException, ServerException
	{
		// Both checks are case-sensitive: the workflow name must equal the text exactly, while the
		// task name only has to contain it.
		if (!this.activeWorkflow.getWorkflow().getWorkflowName().equals("Aliquoting Workflow"))
		{
			return false;
		}

		if (!this.activeTask.getTaskName().contains("Aliquot"))
		{
			return false;
		}
		return true;
	}
}
