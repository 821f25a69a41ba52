/*
 * Ends sample workflow tracking when shouldRun accepts the workflow's status. run collects the
 * samples of every active task into one set, then passes them to the tracker with a matching list
 * of "Cancelled" statuses.
 */
package com.renlavex.plugin.workflows.cancelreset;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompleteWorkflowTrackingOnCancel extends DefaultGenericPlugin {

    /**
     * Rebuilt on each run; records that are equal merge into one entry, so a sample found under
     * several tasks is ended only once.
     */
    private Set<DataRecord> samples;

    public CompleteWorkflowTrackingOnCancel() {
        // Makes the plugin fire on workflow status changes, and shouldRun then filters by status.
        setWorkflowStatusChange(true);

    }


    /*
     *   This plugin will end the workflow tracking with the status of cancelled
     */
    @Override
    protected boolean shouldRun() throws Exception {
        // we should run if it is cancelled
        if (activeWorkflow.getStatus() == 4) {
            return true;
        }
        return false;
    }

    @Override
    protected PluginResult run() throws Exception {
        samples = new HashSet<>();
        TrackerManager trackerManager = new TrackerManager(managerContext);
        TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
        List<ActiveTask> activeTasks = activeWorkflow.getActiveTaskList();
        for (ActiveTask activeTask : activeTasks) {
            samples.addAll(taskUtilManager.getSamplesFromTask(activeTask));
        }
        // The status list is sized from the same set, so samples and statuses pair one to one; for
        // example, three samples get three "Cancelled" entries.
        trackerManager.endSampleWorkflowTracking(new ArrayList<>(samples), Collections.nCopies(samples.size(), "Cancelled"));
        return new PluginResult(true);
    }
}
