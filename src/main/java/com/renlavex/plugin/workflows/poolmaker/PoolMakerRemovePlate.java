/*
 * Removes one plate's record id from the active step's comma-separated use-existing-plate option,
 * then stores the step and the notebook experiment. The plate comes from the field map in the
 * first element of the input list.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PoolMakerRemovePlate extends ExemplarGenericPlugin
{

    @Override
    protected PluginResult run() throws Throwable
    {
        List<Object> inputSet = (List<Object>) this.userObject;
        Map<String, Object> plateFieldMap = (Map<String, Object>) inputSet.get(0);
        Long recordIdToRemove = (Long) plateFieldMap.get("RecordId");
        // For a negative record id, success is returned and neither the option nor the experiment
        // is changed.
        if (recordIdToRemove < 0)
        {
            return new PluginResult(true);
        }
        String plateTagValue = activeStep.getOption(
                CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next());
        List<String> plateRecIds = new ArrayList<>(Arrays.asList(plateTagValue.split(",")));
        // Only the first exact string match is removed; for example, removing 102 from "101,102"
        // leaves "101".
        plateRecIds.remove(String.valueOf(recordIdToRemove));
        activeStep.setOption(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next(),
                String.join(",",plateRecIds));
        // The step is stored before the experiment is saved with the updated option.
        activeStep.storeChanges();
        dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords(notebookExperiment,
                "Updated existing pooling plates",clientCallback.getClientCallbackRMI(), user);
        return new PluginResult(true);
    }

}
