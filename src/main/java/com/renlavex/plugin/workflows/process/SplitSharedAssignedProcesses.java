/*
 * On submission of a task whose options include a key matching the split-shared-assigned-processes
 * tag, collects the task's samples and asks TrackerManager to split the assigned processes they
 * share. A task with no samples throws a WorkflowException instead.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.processtracking.SplitSharedAssignedProcessesTag;

import java.util.List;
import java.util.Set;

public class SplitSharedAssignedProcesses extends DefaultGenericPlugin
{
	public SplitSharedAssignedProcesses()
	{
		setTaskSubmit(true);
		// The order is five above the LATE value, which sets it apart from plugins that use LATE
		// exactly.
		setOrder(PluginOrder.LATE.getOrder() + 5);
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Exception
	{
		Set<String> tags = activeTask.getTask().getTaskOptions().keySet();
		
		// Every option key is matched against the tag as a pattern instead of being looked up as
		// an exact key.
		for(String tag : tags)
		{
			if(SplitSharedAssignedProcessesTag.SPLIT_SHARED_ASSIGNED_PROCESSES.matches(tag))
			{
				return true;
			}
		}

		return false;
	}
	
	@Override
	protected PluginResult run() throws Exception
	{
		TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
		TrackerManager trackerManager = new TrackerManager(managerContext);
		
		List<DataRecord> samples = taskUtilManager.getSamplesFromTask(activeTask);
		
		if(samples.isEmpty())
			throw new WorkflowException("No samples attached to task.");
		
		trackerManager.splitSharedProcesses(samples);
		
		return new PluginResult();
	}
}
