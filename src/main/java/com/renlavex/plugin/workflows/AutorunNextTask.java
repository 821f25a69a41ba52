package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.AutorunNextTaskTag;

import java.util.Map;

/**
 * This plugin reads in the autorun next task tag. 
 * If the tag holds a task number then this will move to that task, otherwise to the next task.
 */
public class AutorunNextTask extends DefaultGenericPlugin
{
  Map<String, String> taskOptions = null; 
	public AutorunNextTask()
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.LAST.getOrder());
	}
	
	@Override
	public boolean shouldRun() throws Throwable
	{
		// The options are cached here because run reads them without fetching them again.
		taskOptions = this.activeTask.getTask().getTaskOptions();
		return TagUtilities.isTaskKeyInTask(AutorunNextTaskTag.AUTORUN_NEXT_TASK , taskOptions);
	}
	@Override
	public PluginResult run() throws Throwable
	{
	  Object value = TagUtilities.getTaskOptionValue(AutorunNextTaskTag.AUTORUN_NEXT_TASK , taskOptions);
	  // A non-integer value such as "abc" falls through to the next-task behaviour.
	  if(value != null && NumberUtil.isInteger((String)value)){
	    int taskNumber = Integer.parseInt((String)value);
	    // task numbers are 1-based; out of range numbers fall back to the next task
	    if (taskNumber >= 1 && taskNumber <= activeWorkflow.getActiveTaskList().size())
	    {
	      ActiveTask task = (ActiveTask) activeWorkflow.getActiveTaskList().get(taskNumber-1);
        if (task != null)
	      {
          return new PluginResult(true, new ActiveTaskDirective(task));
	      }
	    }
	  }
    ActiveTask nextTask = this.activeWorkflow.getNext(this.activeTask);
    if(nextTask != null){
      return new PluginResult(true, new com.renlavex.api.plugin.directive.ActiveTaskDirective(nextTask));
    }
    // On the last task, with no valid target, the submit finishes without moving.
    return new PluginResult(true);
	}
}
