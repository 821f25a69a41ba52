/*
 * Task-entry plugin that creates control samples when the task carries the create-controls option
 * and no records are attached yet. shouldRun caches the option value in a field, and run hands
 * that value to ControlUtils, which reports whether creation passed.
 */
package com.renlavex.plugin.workflows.controls;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.CreateControlsTag;

public class CreateControlsEntry extends DefaultGenericPlugin
{
    private String taskOptionValue;

    public CreateControlsEntry()
    {
        this.setTaskEntry(true);
        this.setOrder(PluginOrder.EARLY.getOrder());
    }
    
    @Override
    protected boolean shouldRun() throws Exception
    {
        // If we're opening the task that sets "Create control samples" then go ahead and trigger the
        //  creation of those samples
        taskOptionValue = TagUtilities.getTaskOptionValue(CreateControlsTag.CREATE_CONTROLS, activeTask.getTask().getTaskOptions());
        // Creation runs only while no data records are attached to the task. Once any record is
        // attached, entering the task again does nothing here.
        return taskOptionValue != null
                && activeTask.getAttachedDataRecords(user).isEmpty();
    }

    @Override
    protected PluginResult run() throws Exception
    {
        boolean noError = new ControlUtils(managerContext).createControls(taskOptionValue);

        return new PluginResult(noError);
    }
}
