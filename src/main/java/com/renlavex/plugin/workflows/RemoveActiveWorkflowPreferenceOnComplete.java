/*
 * On a workflow status change, it checks for the remove-preferences-on-finish workflow option and
 * for a status of 3 or 4. If both hold, it logs the workflow name and removes every serialized
 * workflow object reachable through the plugin's manager context.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.SerializedWorkflowObjectManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.RemoveActiveWorkflowPreferenceTag;

import java.util.Map;

/**
 * Plug-In Type: Server
 * Plug-In Point: Workflow Status Change
 *
 * When a workflow carrying the remove-preferences-on-finish tag reaches a finishing status,
 * this plugin clears all the serialized workflow objects stored for it.
 */
public class RemoveActiveWorkflowPreferenceOnComplete extends DefaultGenericPlugin
{
   public RemoveActiveWorkflowPreferenceOnComplete()
   {
      setWorkflowStatusChange(true);
      // The order is set ten above the LAST order value.
      setOrder(PluginOrder.LAST.getOrder() + 10);
   }

   @Override
   protected boolean shouldRun() throws Exception
   {
      Map<String, String> workflowTags = activeWorkflow.getWorkflow().getWorkflowOptions();
      // Both conditions must hold. For example, a tagged workflow at status 2, or an untagged one
      // at status 4, makes shouldRun return false.
      if (!(TagUtilities.isWorkflowKeyInWorkflow(
            RemoveActiveWorkflowPreferenceTag.REMOVE_ACTIVE_WORKFLOW_PREFERENCES_ON_FINISH, workflowTags)
            && (activeWorkflow.getStatus() == 4
            || activeWorkflow.getStatus() == 3)))
      {
         return false;
      }
      return true;
   }

   @Override
   protected PluginResult run() throws Exception
   {
      logInfo("Clearing the preferences for active workflow " + activeWorkflow.getActiveWorkflowName());
      // A fresh manager is built on each run from the current managerContext.
      SerializedWorkflowObjectManager swom = new SerializedWorkflowObjectManager(managerContext);
      swom.removeAllObjectsStored();
      // Returns a default result whether or not anything was stored.
      return new PluginResult();
   }
}
