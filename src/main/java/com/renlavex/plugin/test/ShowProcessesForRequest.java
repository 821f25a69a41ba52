/*
 * Gathers the AssignedProcess records for the samples of the current request and shows them in a
 * table. Samples directly under the request take precedence. Only when there are none are the
 * samples under the request's Plate children used. With neither, the table is empty.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowProcessesForRequest extends DefaultGenericPlugin {
    public ShowProcessesForRequest() {
        super();
        setLine1Text("Show Assigned");
        setLine2Text("Processes");
        setDescription("Show all of the assigned processes for all samples in this request.");
    }

    @Override
    protected PluginResult run() throws Exception {
        DataRecord request = dataRecord;
        List<DataRecord> assignedProcesses;
        List<DataRecord> samples = Arrays.asList(request.getChildrenOfType("Sample", user));
        if (!samples.isEmpty()) {
            // Assignments are found by matching each sample's record id against the SampleRecordId
            // field that AddProcessForRequest sets.
            List<Object> recordIds = new ArrayList<>(samples.size());
            for (DataRecord sample : samples) {
                recordIds.add(sample.getRecordId());
            }
            assignedProcesses = dataRecordManager.queryDataRecords("AssignedProcess", "SampleRecordId", recordIds, user);
        } else {
            // Plates are searched only when the request has no direct samples, so when both exist,
            // samples that sit only under plates are not included.
            List<DataRecord> plates = Arrays.asList(request.getChildrenOfType("Plate", user));
            if (!plates.isEmpty()) {
                List<List<DataRecord>> samplesUnderPlates = dataRecordManager.getChildrenOfType(plates, "Sample", user);
                // Duplicates are removed, so a sample found under two plates adds its record id to
                // the query only once.
                List<DataRecord> wells = ListUtils.flattenListRemoveDuplicates(samplesUnderPlates);
                List<Object> recordIds = new ArrayList<>(wells.size());
                for (DataRecord well : wells) {
                    recordIds.add(well.getRecordId());
                }
                assignedProcesses = dataRecordManager.queryDataRecords("AssignedProcess", "SampleRecordId", recordIds, user);
            } else {
                // An empty list still gives the table directive a valid list to show.
                assignedProcesses = new ArrayList<>(0);
            }
        }

        // The plugin always reports success, whether or not any assignments were found.
        return new PluginResult(true, new PluginDirective(PluginDirective.Action.SHOW_DATARECORD_TABLE, assignedProcesses));
    }
}
