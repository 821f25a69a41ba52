package com.renlavex.plugin.workflows.adjustvolume;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.fieldsetting.AdjustVolumeTag;

import java.util.Map;

/**
 * If the task contains an ADJUST VOLUME tag, then this will cause the volumes of the attached tubes to be
 * subtracted or added to the given amount; the change in volume is specified in the ADJUST VOLUME tag.
 */

public class AdjustVolumeSubmit extends AdjustVolume
{
    public AdjustVolumeSubmit()
    {
        setTaskSubmit(true);
        // Runs last among the submit plugins.
        setOrder(PluginOrder.LAST.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception
    {

        Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

        for (String key : taskOptions.keySet())
        {
            if (AdjustVolumeTag.ADJUST_VOLUME_SUBMIT.matches(key))
            {
                taskOptionValue = taskOptions.get(key);
                // Skips the run when the task status is 2, even if the submit tag is present.
                return (2 != activeTask.getStatus());
            }
        }

        return false;
    }
}
