/*
 * Lets the user pick a process by name and assigns it to every Sample child of the current record.
 * The choices come from the ProcessName values of all Process records. The code then creates one
 * AssignedProcess record per sample and commits them all in one store call.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddProcessForRequest extends DefaultGenericPlugin {
    public AddProcessForRequest() {
        super();
        setLine1Text("Add");
        setLine2Text("Process");
    }

    @Override
    protected PluginResult run() throws Exception {
        List<DataRecord> processes = dataRecordManager.queryDataRecords("Process", null, user);
        List<Object> processNames = dataRecordManager.getValueList(processes, "ProcessName", user);
        List<?> selections = clientCallback.showListDialog("Pick a process", processNames, false, user);
        // A cancelled or empty selection ends the plugin with an unsuccessful result before any
        // record is created.
        if (selections == null || selections.isEmpty()) {
            return new PluginResult(false);
        }
        // Only the first selected name is used.
        String processName = (String) selections.get(0);

        List<DataRecord> samples = Arrays.asList(dataRecord.getChildrenOfType("Sample", user));
        for (DataRecord sample : samples) {
            Map<String, Object> processFields = new HashMap<>();
            processFields.put("SampleId", sample.getStringVal("SampleId", user));
            processFields.put("ProcessName", processName);
            // Every new assignment starts at step 0, stored as a long.
            processFields.put("ProcessStepNumber", 0l);
            processFields.put("Status", "Approved");
            // The record id stored here is what ShowProcessesForRequest matches when it queries
            // assigned processes.
            processFields.put("SampleRecordId", sample.getRecordId());
            DataRecord process = dataRecordManager.addDataRecord("AssignedProcess", user);
            process.addChild(sample, user);
            process.setFields(processFields, user);
        }

        // The commit runs once after the loop, even when there are no samples, and the plugin then
        // still reports success.
        dataRecordManager.storeAndCommit("Added process to request", user);
        return new PluginResult(true);
    }
}
