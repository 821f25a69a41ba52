/*
 * Keeps the ExemplarBatchStatus field of Batch records in step with the status of the workflow
 * they belong to. The constructor registers the plugin for workflow status changes. shouldRun
 * stops it unless the Batch type and its ExemplarBatchStatus field exist and the user's access
 * check on Batch passes. run maps the workflow's numeric status to text, writes that text onto
 * every Batch attached to each active task, and commits all of these writes in one call.
 */
package com.renlavex.plugin.batch;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.List;

/**
 * This plugin will watch for WorkflowStatus changes, and sync them to Velox batches.
 *
 */

public class BatchStatusUpdatePlugin extends DefaultGenericPlugin {
    public BatchStatusUpdatePlugin() {
        super();
        // Subscribes the plugin to workflow status change events, which is what triggers run.
        this.setWorkflowStatusChange(true);
    }


    @Override
    protected boolean shouldRun() throws Throwable {
        DataFieldDefinitions defs = this.dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Batch");
        if (defs == null)
            return false;
        DataFieldDefinition exemplarStatusDef = defs.get("ExemplarBatchStatus");
        if (exemplarStatusDef == null)
            return false;
        return user.hasAccess("Batch", 0);
    }

    @Override
    protected PluginResult run() throws Throwable {
        // Starts empty, so a status code outside 0 to 5 matches no case and the empty string is
        // what gets written onto the batches.
        String statusToSet = "";
        // Map the workflow status code to the batch status text.
        switch (activeWorkflow.getStatus()) {
            case 0:
                statusToSet = "New";
                break;
            case 1:
                statusToSet = "Paused";
                break;
            case 2:
                statusToSet = "In Process";
                break;
            case 3:
                statusToSet = "Completed";
                break;
            case 4:
                statusToSet = "Cancelled";
                break;
            case 5:
                statusToSet = "Closed";
                break;

        }

        // Tracks whether any batch was written, so a workflow whose tasks have no attached batches
        // (for example two tasks with zero batches each) skips the commit entirely.
        boolean changed = false;
        for (ActiveTask at : activeWorkflow.getActiveTaskList()) {
            List<DataRecord> batches = at.getAttachedDataRecords("Batch", user);
            for (DataRecord batch : batches) {
                batch.setDataField("ExemplarBatchStatus", statusToSet, user);
                changed = true;
            }//end batch loop
        } //end activetask loop
        // A single storeAndCommit saves every setDataField made across all tasks; its message
        // carries the workflow name and the new status text.
        if (changed) {
            dataRecordManager.storeAndCommit("Batch status for workflow" + activeWorkflow.getActiveWorkflowName() + " synced to: " + statusToSet, user);
        }
        return new PluginResult(true);
    }



}
