/*
 * Task-submit plugin that marks control samples ready for the workflow named in the task's
 * mark-controls-ready option. shouldRun caches that name. run first confirms that a workflow with
 * exactly that name exists, and throws a WorkflowException if it does not. It then reads the
 * fields of every sample on the task and writes "Ready for - <name>" into ExemplarSampleStatus for
 * the qualifying controls.
 */
package com.renlavex.plugin.workflows.controls;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.MarkControlsReadyTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MarkControlsReadySubmit extends DefaultGenericPlugin
{
    private String nextWorkflowName;

    public MarkControlsReadySubmit()
    {
        this.setTaskSubmit(true);
        // One more than LATE, so it is ordered just after plugins registered at the LATE order.
        this.setOrder(PluginOrder.LATE.getOrder() + 1);
    }
    
    @Override
    protected boolean shouldRun() throws Exception
    {
        this.nextWorkflowName = TagUtilities.getTaskOptionValue(MarkControlsReadyTag.MARK_CONTROLS_READY, activeTask.getTask().getTaskOptions());

        // Runs only when the option is present; its value is the name of the next workflow, not a
        // flag.
        return this.nextWorkflowName != null;
    }

    @Override
    protected PluginResult run() throws Exception
    {
        //verify that the workflow exists
        WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
        // The loop keeps scanning after a match and needs an exact, case-sensitive name match.
        boolean foundWorkflow = false;
        for (Workflow workflow : workflowManager.getWorkflowList(user))
        {
            if (nextWorkflowName.equals(workflow.getWorkflowName()))
            {
                foundWorkflow = true;
            }
        }

        if (!foundWorkflow)
        {
            throw new WorkflowException("Could not find workflow \"" + this.nextWorkflowName + "\"");
        }

        TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
        List<DataRecord> samples = taskUtils.getSamplesFromTask(activeTask);
        // The loop below pairs sampleMaps and samples by index, so it relies on both lists being
        // in the same order.
        List<Map<String, Object>> sampleMaps = this.dataRecordManager.getFieldsForRecords(samples, this.user);

        // Example: in a workflow named "DNA Extraction" this is "Completed - DNA Extraction".
        String completeStatus = "Completed - " + this.activeWorkflow.getWorkflow().getWorkflowName();
        List<DataRecord> controlsToSet = new ArrayList<DataRecord>();
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++)
        {
            Map<String, Object> sampleFields = sampleMaps.get(sampleIndex);
            // A sample qualifies only if IsControl is exactly Boolean TRUE, so null or false skips
            // it. Its status must also be this workflow's completed status or blank, so a control
            // already marked "Ready for - X" is left alone.
            if (Boolean.TRUE.equals(sampleFields.get("IsControl"))
                    && (completeStatus.equals(sampleFields.get("ExemplarSampleStatus"))
                            || StringUtils.isBlank((String)sampleFields.get("ExemplarSampleStatus"))))
            {
                controlsToSet.add(samples.get(sampleIndex));
            }
        }

        // Only controls that completed this workflow or have no status yet are marked ready for the next workflow
        List<Object> controlStatuses = Collections.nCopies(controlsToSet.size(), "Ready for - " + nextWorkflowName);
        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
        // nCopies gives one value per record in controlsToSet. For example, 3 controls and a next
        // workflow "Library Prep" give three "Ready for - Library Prep" values.
        dataRecordUtils.setValuesForRecords(controlsToSet, "ExemplarSampleStatus", controlStatuses);
        
        this.checkAborted();

        return new PluginResult();
    }
}
