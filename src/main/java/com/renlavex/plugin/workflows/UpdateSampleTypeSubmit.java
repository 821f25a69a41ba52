/*
 * Runs the shared sample type update on task submit, taking the type from task options or from a
 * tag in the task's long description.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.SampleTypeTag;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;

public class UpdateSampleTypeSubmit extends UpdateSampleTypeBase
{

    @Override
    public boolean shouldRun() throws RemoteException
    {
        final Task task = activeTask.getTask();
        final Map<String, String> taskOptions = task.getTaskOptions();

        sampleType = TagUtilities.getTaskOptionValue(SampleTypeTag.SAMPLE_TYPE_SUBMIT, taskOptions);
        // Lookup order is the submit option, then the general option, then the description tag;
        // the first non-null value wins and selects overwrite mode.
        if(sampleType == null)
        {
            sampleType = TagUtilities.getTaskOptionValue(SampleTypeTag.SAMPLE_TYPE, taskOptions);
            if(sampleType == null)
            {
                Matcher matcher = SAMPLE_TYPE_TAG.matcher(task.getLongDesc());
                if(matcher.matches())
                {
                    sampleType = matcher.group(1).trim();
                }
            }
        }
        if( (sampleTypeOnly = (sampleType != null) ) == true)
        {
            return true;
        }
        // Reached only when no overwrite value was found; the append option then leaves
        // sampleTypeOnly false, so run appends instead.
        sampleType = TagUtilities.getTaskOptionValue(SampleTypeTag.SAMPLE_TYPE_APPEND, taskOptions);
        return (sampleTypeAppend = (sampleType != null) );
    }

    {
        setTaskSubmit(true);
        setOrder(PluginOrder.LATE.getOrder());
    }

}
