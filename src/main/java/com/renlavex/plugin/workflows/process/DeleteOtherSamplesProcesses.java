package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.DeleteOtherSamplesProcessesTag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Description: This plugin deletes the assigned processes of the samples in
 * the task whose sample record id is not one of the sample's ancestor samples.
 * 
 */
public class DeleteOtherSamplesProcesses extends DefaultGenericPlugin {

    public DeleteOtherSamplesProcesses() {
        this.setTaskSubmit(true);
        // One step after LATE, so this runs after plugins ordered at LATE, such as the workflow
        // entry tracking, have assigned processes.
        this.setOrder(PluginOrder.LATE.getOrder() + 1); 
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    @Override
    protected boolean shouldRun() throws Exception {
        return TagUtilities.isTaskKeyInTask(DeleteOtherSamplesProcessesTag.DELETE_OTHER_SAMPLES_PROCESSES,
                activeTask.getTask().getTaskOptions());
    }

    @Override
    protected PluginResult run() throws Exception {
        TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
        //get the sample records originally attached to the task from the ids
        List<DataRecord> samples = taskUtils.getSamplesFromTask(activeTask);
        //find if it has any assigned process
        List<List<DataRecord>> assignedProcessLists = dataRecordManager.getParentsOfType(samples, "AssignedProcess", user);
		//get assigned process sample record id to compare to its own sample id
        List<List<Object>> sampleRecordIdLists = dataRecordUtils.getValueLists(assignedProcessLists, "SampleRecordId");
        //find if it has any ancestors for each sample
        List<List<DataRecord>> sampleAncestors = dataRecordManager.getAncestorsOfType(samples, "Sample", user);
        
        // All three lists are indexed in parallel with samples, so they must keep the same order
        // and length as the sample list.
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
        	//add the sample's own id and all the ancestor sample ids to a set
        	Set<Long> ancestorRecordIds = new HashSet<Long>();
        	ancestorRecordIds.add(samples.get(sampleIndex).getRecordId());
        	for (DataRecord sample : sampleAncestors.get(sampleIndex)) {
        		ancestorRecordIds.add(sample.getRecordId());
        	}
			List<Object> sampleRecordIds = sampleRecordIdLists.get(sampleIndex);
			for (int processIndex = 0; processIndex < sampleRecordIds.size(); processIndex++) {
				//if assigned process sample id is not a related to the sample:
				Long sampleRecordId = (Long) sampleRecordIds.get(processIndex);
				if (!ancestorRecordIds.contains(sampleRecordId)) {
					// processIndex lines up with the value list built from the same parent list,
					// so it picks the process whose id was tested.
					DataRecord assignedProcess = assignedProcessLists.get(sampleIndex).get(processIndex);
					assignedProcess.delete(null, user, true);
				}
			}
		}
        
        return new PluginResult();
    }
}
