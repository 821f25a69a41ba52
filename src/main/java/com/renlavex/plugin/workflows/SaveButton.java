/*
 * Provides a Save Changes button on task form and table toolbars for tasks that carry the save
 * button option. After a yes/no confirmation, run can optionally execute every server plugin
 * registered for the task submit point. It aborts if any of them fails. Otherwise it stores and
 * commits pending record changes and returns a directive pointing at the current active task. The
 * same tag check decides both button visibility and whether run proceeds.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.SaveButtonTag;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Plug-In Type: Server
 * Plug-In Point: Task Form Toolbar, Task Table Toolbar
 * <p>
 * This plug-in saves and commits the changes made on the task after the user confirms.
 * <p>
 * Things to consider:
 * 1. With the run submit plugins option of the save button tag, all task submit plugins are run first,
 * and the save is aborted if one of them does not pass.
 */

public class SaveButton extends DefaultGenericPlugin
{
   public SaveButton()
   {
      setTaskFormToolbar(true);
      setTaskTableToolbar(true);
      setLine1Text("Save");
      setLine2Text("Changes");
      setDescription("Save the changes that have been made on the task.");
      setIcon("com/renlavex/resources/save.png");
      setOrder(PluginOrder.MIDDLE.getOrder());
   }

   @Override
   public boolean onTaskFormToolbar(ActiveWorkflow wArg, ActiveTask taskArg)
   {
      // Any exception while reading the task options is logged and leaves the button hidden.
      boolean bReturn = false;
      try
      {
         bReturn = TagUtilities.isTaskKeyInTask(SaveButtonTag.class, taskArg.getTask().getTaskOptions());
      }
      catch (Exception e)
      {
         logError(e);
      }

      return bReturn;
   }

   @Override
   public boolean onTaskTableToolbar(ActiveWorkflow wArg, ActiveTask taskArg)
   {
      return onTaskFormToolbar(wArg, taskArg);
   }

   @Override
   protected boolean shouldRun() throws Throwable
   {
      // Repeats the toolbar check against the current workflow and task, so run only proceeds on a
      // tagged task.
      return onTaskFormToolbar(activeWorkflow, activeTask);
   }

   @Override
   protected PluginResult run() throws Throwable
   {
      // Answering No throws CancelException, so nothing is stored or committed.
      if (!clientCallback.showYesNoDialog("Continue?", "Are you sure want to save the changes on the screen?"))
      {
         throw new CancelException();
      }

      String taskOptionValue = TagUtilities.getTaskOptionValue(SaveButtonTag.class, activeTask.getTask().getTaskOptions());
      // A null or empty option value skips the submit-plugin step and goes straight to saving.
      if (taskOptionValue != null && !taskOptionValue.isEmpty())
      {
         // find() is used rather than matches(), so the run-submit-plugins pattern may appear
         // anywhere within a longer option value.
         Matcher runSubmitMatcher = SaveButtonTag.RUN_SUBMIT_PLUGINS.getRegex().matcher(taskOptionValue);
         if (runSubmitMatcher.find())
         {
            PluginResult pr = runSubmitPlugins();
            if (!pr.isPassed())
            {
               // A failing submit plugin ends the save before storeAndCommit, leaving changes
               // uncommitted.
               return pr;
            }
         }
      }

      dataRecordManager.storeAndCommit("Save Button was clicked to save the changes", user);
      // The passing result carries a directive for the same active task.
      return new PluginResult(true, new ActiveTaskDirective(activeTask));
   }

   private PluginResult runSubmitPlugins() throws Exception
   {
      ServerPluginManager spm = dataMgmtServer.getServerPluginManager(user);
      List<ServerPluginDescriptor> descriptorList = spm.getDescriptorList();
      boolean isPassed = true;
      // Descriptors are visited in the order the manager returns them, and only those supporting
      // TASKSUBMIT are run. Once one fails, isPassed stays false and the rest are skipped, though
      // the loop still walks the list. For example, with A (submit, passes), B (not submit), C
      // (submit, fails) and D (submit), A and C run and D does not.
      for (ServerPluginDescriptor serverPluginDescriptor : descriptorList)
      {
         if (isPassed)
         {
            if (serverPluginDescriptor.supportsPluginPoint(PluginPoint.TASKSUBMIT))
            {
               PluginResult pluginResult =
                     spm.runPlugin(user, activeWorkflow, activeTask, clientCallback.getClientCallbackRMI(), serverPluginDescriptor);
               isPassed = pluginResult.isPassed();
            }
         }
      }
      // A fresh result is returned, so messages or directives from the individual plugin results
      // are not passed on.
      if (isPassed)
      {
         return new PluginResult(true);
      }
      return new PluginResult(false);
   }
}
