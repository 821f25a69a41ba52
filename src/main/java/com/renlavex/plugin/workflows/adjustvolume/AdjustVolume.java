/*
 * Adds a fixed amount to, or subtracts it from, the Volume of every sample found on the active
 * task. The amount comes from a task option value. Subclasses set taskOptionValue in shouldRun()
 * before run(); entry runs also strip the ADJUST VOLUME entry options afterwards.
 */
package com.renlavex.plugin.workflows.adjustvolume;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.tags.fieldsetting.AdjustVolumeTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class AdjustVolume extends DefaultGenericPlugin
{
    /**
     * Filled by the subclasses' shouldRun() from whichever ADJUST VOLUME option key matched; run()
     * relies on it being set first.
     */
    protected String taskOptionValue;

    public PluginResult run() throws Exception
    {
        Double volumeToChange = 0.0;
        String operation = "";
        if (StringUtils.isBlank(taskOptionValue))
        {
            throw new WorkflowException(StringUtil.formatDisplayMessage(
                    "For the ADJUST VOLUME tag, the task option value cannot be empty. Please add the volume that needs to be adjusted. If you do not want to adjust your sample volume, set the value to zero.", 70));
        }

        Matcher m = AdjustVolumeTag.ADD_OR_SUBTRACT.getRegex().matcher(taskOptionValue);

        if (m.matches())
        {
            operation = m.group(1);
            // With the value "ADD 5.0" from the error text, group 1 is ADD and group 2 is parsed
            // to 5.0. A sample at 10.0 then becomes 15.0.
            volumeToChange = Double.parseDouble(m.group(2));

            List<Map<String, Object>> updatedSampleFields = new ArrayList<>();
            List<DataRecord> allSamples = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
            List<Map<String, Object>> allSampleFields = dataRecordManager.getFieldsForRecords(allSamples, user);
            for (Map<String, Object> sampleField : allSampleFields)
            {
                Map<String, Object> newVolumes = new HashMap<>();
                // get() returns null whether the key is absent or its value is null. The keySet
                // check below tells the two apart, and a null value is treated as 0.
                Double initialVolume = (Double) sampleField.get("Volume");
                if (sampleField.keySet().contains("Volume"))
                {
                    if (null == initialVolume)
                        initialVolume = 0.00d;
                    if (operation.equals("ADD"))
                    {
                        newVolumes.put("Volume", initialVolume + volumeToChange);
                    }

                    if (operation.equals("SUBTRACT"))
                    {
                        // Results at or below zero are clamped: SUBTRACT 25.50 on a volume of 10.0
                        // stores "0.0". When the stored volume was null, nothing is written and
                        // the map stays empty.
                        if (initialVolume - volumeToChange > 0)
                            newVolumes.put("Volume", initialVolume - volumeToChange);

                        else if (sampleField.get("Volume") != null)
                            newVolumes.put("Volume", "0.0");

                    }

                    // One map is added per sample, even an empty one, so the list stays aligned by
                    // position with allSamples in setFieldsForRecords.
                    updatedSampleFields.add(newVolumes);
                }
                else
                {
                    // One sample without a Volume field ends the run before any volumes are
                    // written.
                    return new PluginResult(false);
                }
            }

            // All volume changes are written together, after every sample has been checked.
            dataRecordManager.setFieldsForRecords(allSamples, updatedSampleFields, user);

            // remove the ADJUST VOLUME entry task options here:
            if (isTaskEntry())
            {
                // After removal, AdjustVolumeEntry.shouldRun() no longer finds a matching key, so
                // the entry adjustment will not run again for this task.
                Map<String, String> options = activeTask.getTask().getTaskOptions();
                for (String taskOption : options.keySet())
                {
                    if (AdjustVolumeTag.ADJUST_VOLUME_ENTRY.matches(taskOption))
                        activeTask.getTask().removeTaskOption(taskOption);
                }

            }

            return new PluginResult(true);
        }
        // Reached only when the option value does not match the ADD or SUBTRACT pattern.
        throw new WorkflowException(StringUtil.formatDisplayMessage(
                "The task option value for the ADJUST VOLUME tag is not in the required format. Some examples of correctly formatted task option values are ADD 5.0 or SUBTRACT 25.50.", 70));
    }
}
