package com.renlavex.plugin.workflows.adjustvolume;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.fieldsetting.AdjustVolumeTag;

import java.util.Map;

/**
 * If the task contains an ADJUST VOLUME tag, then this will cause the volumes of the attached tubes to be
 * subtracted or added to the given amount; the change in volume is specified in the ADJUST VOLUME tag.
 */

public class AdjustVolumeEntry extends AdjustVolume
{
    public AdjustVolumeEntry()
    {
        setTaskEntry(true);
        // Runs in the middle of the entry plugin order.
        setOrder(PluginOrder.MIDDLE.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception
    {

        Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

        for (String key : taskOptions.keySet())
        {
            if (AdjustVolumeTag.ADJUST_VOLUME_ENTRY.matches(key))
            {
                // Only the first matching entry option is used; further matches are ignored.
                taskOptionValue = taskOptions.get(key);
                return true;
            }
        }

        return false;
    }
}
