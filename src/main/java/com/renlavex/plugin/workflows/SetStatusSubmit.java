package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.DisableTag;
import com.renlavex.tags.workflowcontrol.SetStatusSubmitTag;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Plugin Type: Server-side plugin --SetStatusOfThis
 * Plugin Point: 1. Task submit for the set status submit and disable submit tags
 *
 * This plugin is triggered by the set status submit and disable submit tags and handles the setting the status of certain
 * tasks in the workflow under certain conditions defined by the tag(s).
 */
public class SetStatusSubmit extends DefaultGenericPlugin
{

   /**
    * Filled by shouldRun and read again by run, so run relies on shouldRun having been called
    * first.
    */
   Map<String, String> activeTaskOptions;

   public SetStatusSubmit()
   {
      setTaskSubmit(true);
   }

   /**
    * shouldRun()
    * -this method determines if the plugin should run or not.
    * -it runs if the status of the active task is not completed
    * and there is one or more set status submit or disable submit task option present.
    */
   @Override
   public boolean shouldRun() throws RemoteException
   {

      // Status 2 means complete; a completed task never triggers the status changes.
      if (activeTask.getStatus() != 2)
      {
         activeTaskOptions = activeTask.getTask().getTaskOptions();
         for (String taskOption : activeTaskOptions.keySet())
         {
            // The set status submit tag is matched with argument 2, the same argument given to
            // getRegex in run.
            if (SetStatusSubmitTag.SET_STATUS_SUBMIT.matches(taskOption, 2)
                  || DisableTag.DISABLE_SUBMIT.matches(taskOption))
            {
               {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * run()
    * -this method runs code once the shouldRun() returns true.
    * -this method is responsible to handle the set status submit and disable submit tags.
    * -For a set status submit task option, every task in the workflow whose "set status of this" value
    * lists the option's value gets the status named in the option;
    * -For a disable submit task option, every task in the workflow with status 1 whose "disable this" value
    * lists the option's value is set to status 3.
    */
   @Override
   protected PluginResult run() throws Exception
   {
      if (activeTask.getStatus() != 2)
      {
         for (String taskOption : activeTaskOptions.keySet())
         {
            Integer status = null;
            TaskKey matchingTaskOption = null;
            boolean disableSubmit = false;
            Matcher matcher = SetStatusSubmitTag.SET_STATUS_SUBMIT.getRegex(2).matcher(taskOption);
            if (matcher.matches())
            {
               // The status number is the position of the upper-cased name in STATUS_STRINGS; an
               // unknown name gives -1, which is rejected below.
               status = ArrayUtils.indexOf(TaskUtilManager.STATUS_STRINGS, matcher.group(1).toUpperCase());
               matchingTaskOption = SetStatusSubmitTag.SET_STATUS_OF_THIS;
            }
            else if (disableSubmit = DisableTag.DISABLE_SUBMIT.matches(taskOption))
            {
               status = 3;
               matchingTaskOption = DisableTag.DISABLE_THIS;
            }
            if (status != null)
            {
               if (status == -1)
               {
                  throw new WorkflowException(taskOption + " contains an invalid status. Valid statuses are: " + Arrays.toString(TaskUtilManager.STATUS_STRINGS));
               }
               String optionValue = activeTaskOptions.get(taskOption);
               // The loop variable shadows the activeTask field, so inside it activeTask means
               // each task of the workflow.
               for (ActiveTask activeTask : activeWorkflow.getActiveTaskList())
               {
                  Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
                  String value;
                  // The target value is split on colons with optional spaces, for example "A : B"
                  // gives A and B, and matches only when one part equals the option value exactly.
                  if ((value = TagUtilities.getTaskOptionValue(matchingTaskOption, taskOptions)) != null && Arrays.asList(value.split("\\s*:\\s*")).contains(optionValue))
                  {
                     // A disable submit only changes tasks with status 1; a set status submit
                     // changes every matching task.
                     if (!disableSubmit || activeTask.getStatus() == 1)
                     {
                        activeTask.setStatus(status);
                     }
                  }
               }
            }
         }
      }

      // send back positive result
      return new PluginResult();
   }
}
