/*
 * Runs on workflow status changes and, for the workflow named by WORKFLOW_NAME in status 5 or 1,
 * finds the "Setup Plate Mapping Details" task. If the first PlateMappingTemplateExp record
 * attached to it has a blank MappingName, it deletes the attached records, commits, and then
 * cancels the workflow. shouldRun checks that activeWorkflow is non-null, which run relies on.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DeleteBlankTemplateOnWorkflowIdle extends DefaultGenericPlugin {

    public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";

    public DeleteBlankTemplateOnWorkflowIdle() {
        setWorkflowStatusChange(true);
    }

    @Override
    protected boolean shouldRun() throws Throwable {
        if (activeWorkflow == null) {
            return false;
        }
        // The name comparison is exact and case-sensitive, so a renamed workflow never triggers
        // this plugin.
        if (activeWorkflow.getWorkflow().getWorkflowName().equals(WORKFLOW_NAME)) {
            int status = activeWorkflow.getStatus();
            // Only statuses 5 and 1 return true; every other status falls through to false.
            if (status == 5)
            {
                return true;
            }
            if (status == 1)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected PluginResult run() throws Throwable {
        TaskUtilManager tum = new TaskUtilManager(managerContext);
        ActiveTask task = tum.getTask("Setup Plate Mapping Details");
        if (task != null) {
            List<DataRecord> templateRecs = task.getAttachedDataRecords("PlateMappingTemplateExp", user);

            DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
            if (!ListUtils.isBlank(templateRecs)) {
                // Only the first record's MappingName is checked, yet a blank value deletes every
                // attached record.
                DataRecord templateRec = templateRecs.iterator().next();
                Object name = templateRec.getValue("MappingName", user);
                if ((name == null) || (StringUtils.isBlank(name.toString()))) {
                    drum.deleteRecords(templateRecs, true);

                    // Stores and commits the deletion under this description.
                    dataRecordManager.storeAndCommit("Delete Blank Plate Template", null, user);
                    logInfo("Ending Plate Mapping Template Setup");
                }
            }
        }
        // Reached whether or not the task exists or anything was deleted, so each qualifying
        // status change cancels the workflow.
        activeWorkflow.cancel(user);
        return new PluginResult(true);
    }
}
