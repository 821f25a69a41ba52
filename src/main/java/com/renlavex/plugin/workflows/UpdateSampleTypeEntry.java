/*
 * Runs the shared sample type update when a task is entered, taking the type only from the entry
 * tag option and always in overwrite mode.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.SampleTypeTag;

import java.rmi.RemoteException;
import java.util.Map;

public class UpdateSampleTypeEntry extends UpdateSampleTypeBase
{

    @Override
    public boolean shouldRun() throws RemoteException
    {
        final Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
        sampleType = TagUtilities.getTaskOptionValue(SampleTypeTag.SAMPLE_TYPE_ENTRY, taskOptions);
        // The assignment both selects overwrite mode and decides whether run happens; a missing
        // option skips the plugin.
        return (sampleTypeOnly = (sampleType != null));
    }

    {
        setTaskEntry(true);
        setOrder(PluginOrder.LATE.getOrder());
    }

}
