package com.renlavex.plugin;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.NotTrackingTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Gets a list of all saved workflow names to be used as a selection list, except the ones on which "Not Process Tracking?" field are checked.
 *
 */
public class WorkflowNameList extends DefaultGenericPlugin {

    public WorkflowNameList () {
        this.setSelectionDataField(true);
    }

    public boolean shouldRun() {
        //It is ok to use either of these to show this selection list.
        if ("ProcessWorkflow".equals(dataTypeName) || "Protocol".equals(dataTypeName)|| "Sample".equals(dataTypeName)|| "Plate".equals(dataTypeName)) {
            // These type and field pairs are accepted in any combination, so a field listed for
            // one type also triggers the plugin on the others.
            if ("WorkflowName".equals(dataFieldName) || "SampleWorkflow".equals(dataFieldName)|| "ProcessWorkflow".equals(dataFieldName)|| "PlateWorkflow".equals(dataFieldName))
                return true;
        }

        // A null data type is accepted only for WorkflowName.
        if (null == dataTypeName && "WorkflowName".equals(dataFieldName))
            return true;

        return false;
    }

    @Override
    protected PluginResult run() throws Exception {
        // A set removes duplicate workflow names, and the list order follows the set rather than
        // the server's order.
        Set<Object> set = new HashSet<Object>();

        for (Workflow workflow : dataMgmtServer.getWorkflowManager(user).getWorkflowList(user)) {
            String longDesc = workflow.getLongDesc();
            Map<String, String> workflowOptions = workflow.getWorkflowOptions();

            // we want to exclude the workflow that is disabled from "Not Process Tracking?" field.
            if (null == longDesc || !longDesc.contains(NotTrackingTag.NOT_PROCESS_TRACKING.getPermutations().iterator().next()) ||
                    !TagUtilities.isWorkflowKeyInWorkflow(NotTrackingTag.NOT_PROCESS_TRACKING, workflowOptions))
                set.add(workflow.getWorkflowName());

        }

        return new PluginResult(true, new ArrayList<Object>(set));
    }
}
