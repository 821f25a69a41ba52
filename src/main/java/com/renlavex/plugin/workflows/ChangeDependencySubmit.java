/*
 * Plugin that, when a task is submitted, changes task dependencies according to the
 * change-dependency submit option. shouldRun stores the option value in the optionValue field and
 * run passes it on, so run depends on shouldRun having been called first on the same instance.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.ChangeDependencyTag;

import java.util.Map;

/**
 * @see ChangeDependencyTag
 */
public class ChangeDependencySubmit extends DefaultGenericPlugin
{

    /**
     * Set by shouldRun on every call; null when the task has no such option.
     */
    String optionValue = null;

    public ChangeDependencySubmit()
    {
        setTaskSubmit(true);
        setOrder(PluginOrder.LAST.getOrder());
    }

    @Override
    public boolean shouldRun() throws Throwable
    {
        Map<String, String> activeTaskOptions = activeTask.getTask().getTaskOptions();
        optionValue = TagUtilities.getTaskOptionValue(ChangeDependencyTag.CHANGE_DEPENDENCY_SUBMIT,
                activeTaskOptions);

        if (optionValue != null && activeTask.getStatus() != 2)
        {
            return true;
        }

        return false;
    }

    @Override
    protected PluginResult run() throws Exception
    {
        TaskUtilManager taskUtils = new TaskUtilManager(managerContext);

        // Only the first permutation of each tag is passed, so each tag must have at least one
        // permutation or next() throws.
        taskUtils.changeDependenciesWithTaskOptions(optionValue, ChangeDependencyTag.CHANGE_DEPENDENCY_OF_THIS
                .getPermutations().iterator().next(), ChangeDependencyTag.CHANGE_DEPENDENCY_TO_THIS
                .getPermutations().iterator().next());

        return new PluginResult();
    }
}
