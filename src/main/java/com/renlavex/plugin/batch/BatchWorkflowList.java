/*
 * Supplies the choice list for the WorkflowName field of a Batch record, filtered by that record's
 * ProcessName. With no process set, it offers every workflow name except those marked to disable
 * batching. With a process set, it takes the WorkflowName values of that Process record's
 * ProcessWorkflow children and drops the disabled ones in the same way. Names pass through a
 * HashSet, so duplicates collapse and the order of the list is not fixed.
 */
package com.renlavex.plugin.batch;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.DisableBatchingTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchWorkflowList extends DefaultGenericPlugin {

    public BatchWorkflowList() {
       super();
       // Registers the plugin as a provider of selection-list values for data fields.
       this.setSelectionDataField(true);
       // Ties the plugin to the WorkQueue license feature, so its availability follows that
       // license.
       setPluginFeatureId(SapioFoundationsLicense.WorkQueue.getLicenseName());
    }
    
    @Override
    public boolean shouldRun() {
        
        // Limits the plugin to the WorkflowName field of the Batch type; every other field gets no
        // list from here.
        if("Batch".equals(this.dataTypeName) && "WorkflowName".equals(this.dataFieldName)) {
            return true;
        }
        return false;
    }

    @Override
    protected PluginResult run() throws Exception {
        // A null or empty ProcessName sends the request to the branch that lists all workflows.
        String processName = dataRecord.getSelectionVal("ProcessName", user);
        if(processName == null || processName.isEmpty()) {
            Set<Object> workflowNames = new HashSet<>();
            
            WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
            List<Workflow> workflows = workflowManager.getWorkflowList(user);
            for(Workflow workflow : workflows) {
                String longDesc = workflow.getLongDesc();
                // A workflow counts as disabled if its long description contains the tag's first
                // permutation wrapped as "<!-- ... -->", or if its options hold the
                // disable-batching key; either one excludes it.
                Map<String, String> workflowOption = workflow.getWorkflowOptions();
                // Only offer workflows that do not disable batching.
                if(!((longDesc != null && longDesc.contains("<!-- " + DisableBatchingTag.DISABLE_BATCHING.getPermutations().iterator().next() + " -->")) ||
                    TagUtilities.isWorkflowKeyInWorkflow(DisableBatchingTag.DISABLE_BATCHING, workflowOption))) {
                    workflowNames.add(workflow.getWorkflowName());
                }
            }
            return new PluginResult(new ArrayList<Object>(workflowNames));
        }else {
            // The process name is passed through ReportTerm.escapeValue and wrapped in single
            // quotes before it goes into the where clause.
            String whereClause = "PROCESS.PROCESSNAME = '" + ReportTerm.escapeValue(processName) + "'";
            List<DataRecord> processes = this.dataRecordManager.queryDataRecords (
                "Process",
                whereClause,
                user);
            // Exactly one matching Process is required; zero matches or several matches return a
            // PluginResult with no list.
            if(processes.size() == 1) {
                DataRecord process = processes.get(0);
                List<DataRecord> processWorkflows = Arrays.asList(process.getChildrenOfType("ProcessWorkflow", user));
                // Reads the WorkflowName of each ProcessWorkflow child, and the HashSet drops
                // repeated names.
                Set<Object> workflowNames = new HashSet<>(this.dataRecordManager.getValueList(processWorkflows, "WorkflowName", user));
                
                // Names to drop are collected here and removed only after the loop, so
                // workflowNames is not changed while it is being iterated.
                List<Object> removeWorkflows = new ArrayList<>();
                WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
                List<Workflow> workflows = workflowManager.getWorkflowList(user);
                // For each name, finds the workflow with that name and checks its disable-batching
                // markers. A name with no matching workflow definition is kept in the list.
                for(Object workflowName : workflowNames) {
                    for(Workflow workflow : workflows) {
                        if(workflow.getWorkflowName().equals(workflowName)) {
                            String longDesc = workflow.getLongDesc();
                            Map<String, String> workflowOption = workflow.getWorkflowOptions();
                            if((longDesc != null && longDesc.contains("<!-- " + DisableBatchingTag.DISABLE_BATCHING.getPermutations().iterator().next() + " -->")) ||
                                TagUtilities.isWorkflowKeyInWorkflow(DisableBatchingTag.DISABLE_BATCHING, workflowOption)) {
                                removeWorkflows.add(workflowName);
                            }
                            // Stops at the first workflow whose name matches, so if two
                            // definitions share a name, only the first one in getWorkflowList
                            // order decides whether the name is kept.
                            break;
                        }
                    }
                }
                workflowNames.removeAll(removeWorkflows);
                
                return new PluginResult(new ArrayList<Object>(workflowNames));
            }else {
                return new PluginResult();
            }

        }
    }
}
