/*
 * When the task tagged as the transfer initial task is submitted, resets to 0 every task from the
 * active one to the end of the workflow whose status is 2 or 3. shouldRun requires the tag and the
 * absence of a marker option. run sets that marker after resetting, so the plugin acts once per
 * task.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.TransferWorkflowTag;

import java.rmi.RemoteException;
import java.util.Map;

public class ReturnPointTransfer extends DefaultGenericPlugin
{
	/**
	 * Option key used as a run-once marker on the task; only its presence is checked, never its
	 * value.
	 */
	private static final String TRANSFER_INITIAL_TASK_CHECK = "TRANSFERINITIALTASKCHECK";

	public ReturnPointTransfer() 
	{
		super.setTaskSubmit(true);
		super.setOrder(PluginOrder.EARLY.getOrder());
		super.setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}
	
	public boolean shouldRun() throws RemoteException 
	{
		final Map<String,String> taskOptions = this.activeTask.getTask().getTaskOptions();
		
		if(TagUtilities.isTaskKeyInTask(TransferWorkflowTag.INITIAL_TASK,taskOptions))
		{
			if(!taskOptions.containsKey(TRANSFER_INITIAL_TASK_CHECK))
			{
				return true;
			}
		}

		return false;
		
	}

	@Override
	protected PluginResult run() throws Exception 
	{
		final TaskUtilManager tum = new TaskUtilManager(this.managerContext);
		
		final Task task = this.activeTask.getTask(); 		
		changeDisabledStatus();	
		
		//mark the task so this plugin does not run on it again
		task.setTaskOption(TRANSFER_INITIAL_TASK_CHECK, "");	
		
		return new PluginResult();
	}

	
	public void changeDisabledStatus() throws RemoteException, ServerException, FilterException 
	{
		ActiveTask task = this.activeTask;
		
		// The active task itself is included, and each later task is reached through getNext until
		// it returns null. Tasks with other statuses are left unchanged.
		while(task != null) 
		{
			int status = task.getStatus();
			
			if(status == 3 || status == 2) 
			{
				task.setStatus(0);
			}
			
			task = this.activeWorkflow.getNext(task);
		}
	}
}
