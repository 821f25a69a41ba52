/*
 * Plugin that completes the active workflow when a submitted task carries the complete-workflow
 * option; shouldRun checks the task options for that key, and run then hands the workflow to
 * TaskUtilManager.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CompleteWorkflowTag;

/**
 * @see CompleteWorkflowTag
 */
public class CompleteWorkflow extends DefaultGenericPlugin
{

    public CompleteWorkflow()
    {
        setTaskSubmit(true);
        // Like the change-dependency plugin, it runs on task submit and is placed at the LAST
        // plugin order.
        setOrder(PluginOrder.LAST.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception
    {
        // Only whether the key is present counts; the option's value is never read.
        return TagUtilities.isTaskKeyInTask(CompleteWorkflowTag.COMPLETE_WORKFLOW,
                activeTask.getTask().getTaskOptions());
    }

    @Override
    protected PluginResult run() throws Exception
    {
        TaskUtilManager.completeWorkflow(activeWorkflow);

        return new PluginResult();
    }
}
