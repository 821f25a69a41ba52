/*
 * Removes selected samples from the active workflow and undoes the workflow's effects on them,
 * reporting progress through the client callback. processDroppedSamples first gathers the sample
 * record IDs on every active task. It then finds each selected sample's descendant Samples already
 * in the workflow and drops any selected sample whose in-workflow descendant is pooled. It moves
 * AssignedProcess parents from those descendants back to the selected samples and resets statuses,
 * then deletes the descendants, attached records whose IDs sampleIdMatches accepts, and emptied
 * plates, and shrinks parent batches. These record changes are issued before the final OK/Cancel
 * dialog; only after confirming are samples taken off the tasks and the workflow possibly exited.
 */
package com.renlavex.plugin.workflows.dropsamples;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.PlateUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Performs the actual work and logic to process the removed/dropped samples from a workflow.
 */
public class DropSamplesFromWorkflowManager extends ManagerBase {
	
	/**
	 * Hands the context to the base class; the helper managers created in processDroppedSamples
	 * are built from the same managerContext field.
	 */
	public DropSamplesFromWorkflowManager(ManagerContext context) {
		setManagerContext(context);
	}
	
	/**
	 * The removal list is changed in place when pooled samples are dropped, and index i of each
	 * per-sample list below is read as belonging to its i-th pair. Returns a result carrying an
	 * ExitWorkflowDirective when the workflow is cancelled, a plain successful result otherwise,
	 * and throws CancelException when the final dialog is cancelled.
	 */
	public PluginResult processDroppedSamples(List<DataRecordMapPair> allSamplesOnTask, List<DataRecordMapPair> selectedSamplePairsForRemoval) 
			throws RemoteException, ServerException, FilterException, WorkflowException, NotFound, IoError, AlreadyExists, CancelException {
		
		TaskUtilManager tum = new TaskUtilManager(managerContext);
		DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
		PlateUtilManager pum = new PlateUtilManager(managerContext);
		
		// Kept index-aligned with the pair list: both are trimmed together when a pooled sample is
		// dropped, so later bulk writes can pair records with field maps by position.
		List<DataRecord> selectedSampleRecords = DataRecordMapPair.getDataRecordList(selectedSamplePairsForRemoval);
		
		// If all samples will be removed
		boolean selectedAll = selectedSampleRecords.size() == allSamplesOnTask.size();
		
		clientCallback.updatePercentComplete(0);
		clientCallback.displayInfo("Started processing the selected samples.");
		// Check what samples are in the active tasks
		Set<Long> sampleRecordIdsInWorkflow = new HashSet<>();
		// Walks the tasks from the first active one via getNext until null; descendants whose IDs
		// are not in this set are ignored later, since they never entered this workflow.
		ActiveTask task = TaskUtilManager.getFirstActiveTask(activeWorkflow);
		while(task != null) {
			sampleRecordIdsInWorkflow.addAll(DataRecordUtilManager.getRecordIds(tum.getSamplesFromTask(task)));
			task = activeWorkflow.getNext(task);
		}
		clientCallback.updatePercentComplete(10);
		clientCallback.displayInfo("Getting all relevant sample descendants of the selected samples.");
		// Get the selected samples' descendants of type Sample; linker table descendants will be removed directly later on
		Map<DataRecord, List<DataRecord>> selectedSamplesByDescendantRecords = new HashMap<>();
		// The code reads both results as one list per selected record in the same order, so
		// descendantSamplesList.get(i) and descendantSampleFieldsList.get(i) describe
		// selectedSampleRecords.get(i).
		List<List<DataRecord>> descendantSamplesList = dataRecordManager.getDescendantsOfType(selectedSampleRecords, "Sample", user);
		List<List<Map<String, Object>>> descendantSampleFieldsList = drum.getFieldsForRecords(descendantSamplesList);
		List<DataRecord> descendantSamplesToDelete = new ArrayList<>();
		// Builds a map from each in-workflow descendant to the selected samples it comes from,
		// plus a duplicate-free delete list. Example: if S1 and S2 both have descendant D in the
		// workflow, D maps to [S1, S2] and is listed once.
		for(int i = 0; i < selectedSampleRecords.size(); i++) {
			DataRecordMapPair selectedSamplePair = selectedSamplePairsForRemoval.get(i);
			for(int j = 0; j < descendantSamplesList.get(i).size(); j++) {
				DataRecord descendantRecord = descendantSamplesList.get(i).get(j);
				// Only consider descendants that have already entered this workflow
				if(sampleRecordIdsInWorkflow.contains(descendantRecord.getRecordId())) {
					String selectedSampleId = selectedSamplePair.getSampleId();
					// A pooled in-workflow descendant disqualifies the whole selected sample.
					// Descendants before index j were already recorded for it, so they are
					// unlinked from this sample, and one left with no selected parent also leaves
					// the delete list. Descendants after j are never visited.
					if((Boolean) descendantSampleFieldsList.get(i).get(j).get("IsPooled")) {
						displayWarning(String.format("The selected sample %s has already been pooled. It cannot be removed.", selectedSampleId));
						for(int k = 0; k < j; k++) {
							DataRecord earlierDescendant = descendantSamplesList.get(i).get(k);
							List<DataRecord> earlierParents = selectedSamplesByDescendantRecords.get(earlierDescendant);
							if(earlierParents != null) {
								earlierParents.remove(selectedSamplePair.getDataRecord());
								if(earlierParents.isEmpty()) {
									selectedSamplesByDescendantRecords.remove(earlierDescendant);
									descendantSamplesToDelete.remove(earlierDescendant);
								}
							}
						}
						// Removes the sample at the same index from the pair, record, descendant
						// and field lists; i-- then makes the next pass revisit index i, which now
						// holds the following sample.
						selectedSamplePairsForRemoval.remove(selectedSamplePair);
						selectedSampleRecords.remove(selectedSamplePair.getDataRecord());
						descendantSamplesList.remove(i);
						descendantSampleFieldsList.remove(i);
						i--;
						break;
					}
					if(selectedSamplesByDescendantRecords.containsKey(descendantRecord)) {
						selectedSamplesByDescendantRecords.get(descendantRecord).add(selectedSamplePair.getDataRecord());
					} else {
						List<DataRecord> selectedSamples = new ArrayList<>();
						selectedSamples.add(selectedSamplePair.getDataRecord());
						selectedSamplesByDescendantRecords.put(descendantRecord, selectedSamples);
					}
					if(!descendantSamplesToDelete.contains(descendantRecord)) {
						descendantSamplesToDelete.add(descendantRecord);
					}
				}
			}
		}
		// Reached when every selected sample was dropped as pooled, or when the selection was
		// empty; nothing has been written yet.
		if(selectedSamplePairsForRemoval.isEmpty()) {
			clientCallback.updatePercentComplete(100);
			clientCallback.displayInfo("No samples that can be removed from the workflow.");
			return new PluginResult(true);
		}
		
		// Shown once whenever at least one in-workflow descendant Sample remains to be deleted.
		if(descendantSamplesToDelete != null && !descendantSamplesToDelete.isEmpty()) {
			// There should only be new descendant samples detected when aliquoted samples are involved
			displayWarning("Selected samples may have gone through aliquoting. Please adjust the volume correspondingly.");
		}
		
		clientCallback.updatePercentComplete(20);
		clientCallback.displayInfo("Moving the assigned process records and resetting sample status.");
		// Move the assigned process records from the descendants of type Sample back under the selected samples
		List<DataRecord> descendantRecords = new ArrayList<>(descendantSamplesToDelete);
		List<List<DataRecord>> assignedProcessRecordsList = dataRecordManager.getParentsOfType(descendantRecords, "AssignedProcess", user);
		Map<DataRecord, List<DataRecord>> assignedProcessBySelectedSamples = new HashMap<>();
		List<DataRecord> assignedProcessRecords = new ArrayList<>();
		List<List<DataRecord>> descendantRecordsList = new ArrayList<>();
		// Builds parallel lists for the bulk unlink, pairing each AssignedProcess with a
		// one-element list holding its descendant. At the same time each selected sample collects
		// the AssignedProcess records of all its descendants.
		for(int i = 0; i < descendantRecords.size(); i++) {
			DataRecord descendantRecord = descendantRecords.get(i);
			for(DataRecord assignedProcess: assignedProcessRecordsList.get(i)) {
				assignedProcessRecords.add(assignedProcess);
				descendantRecordsList.add(Arrays.asList(descendantRecord));
			}
			for(DataRecord selectedSample: selectedSamplesByDescendantRecords.get(descendantRecord)) {
				if(assignedProcessBySelectedSamples.containsKey(selectedSample)) {
					assignedProcessBySelectedSamples.get(selectedSample).addAll(CollectionUtils.disjunction(assignedProcessRecordsList.get(i), assignedProcessBySelectedSamples.get(selectedSample)));
				} else {
					assignedProcessBySelectedSamples.put(selectedSample, new ArrayList<>(assignedProcessRecordsList.get(i)));
				}
			}
		}
		// Unlinks the processes from the descendants, which are deleted later, and addChildren
		// then attaches each collected process under every selected sample it was gathered for.
		dataRecordManager.removeChildren(assignedProcessRecords, descendantRecordsList, user);
		List<DataRecord> assignedProcessToBeAdded = new ArrayList<>();
		List<List<DataRecord>> selectedSamplesToAddAssignedProcess = new ArrayList<>();
		for(DataRecord selectedSample: assignedProcessBySelectedSamples.keySet()) {
			for(DataRecord assignedProcess: assignedProcessBySelectedSamples.get(selectedSample)) {
				assignedProcessToBeAdded.add(assignedProcess);
				selectedSamplesToAddAssignedProcess.add(Arrays.asList(selectedSample));
			}
		}
		dataRecordManager.addChildren(assignedProcessToBeAdded, selectedSamplesToAddAssignedProcess, user);
		
		// Reset the sample status; if it indicates In Process, also look up the matching assigned process record
		List<List<DataRecord>> nonDescendantAssignedProcessRecordsList = dataRecordManager.getParentsOfType(DataRecordMapPair.getDataRecordList(selectedSamplePairsForRemoval), "AssignedProcess", user);
		List<DataRecord> nonDescendantAssignedProcessesToUpdate = new ArrayList<>();
		List<Map<String, Object>> nonDescendentAssignedProcessesFields = new ArrayList<>();
		// nonDescendantAssignedProcessRecordsList was fetched for the remaining pairs, so its
		// index i matches selectedSamplePairsForRemoval.get(i).
		for(int i = 0; i < selectedSamplePairsForRemoval.size(); i++) {
			DataRecordMapPair selectedSamplePair = selectedSamplePairsForRemoval.get(i);
			
			// The assigned processes linked with this workflow after samples are moved would be the only ones remaining
			List<DataRecord> assignedProcesses = assignedProcessBySelectedSamples.get(selectedSamplePair.getDataRecord());
			// Samples that received no moved process get the plain reset. If their status contains
			// "In Process", the first of their own AssignedProcess parents whose Status equals it
			// ignoring case is queued for "Ready for - <workflow name>". Example: status "In
			// Process - Extraction" in workflow "Extraction" matches an AssignedProcess with that
			// status, and both end up "Ready for - Extraction".
			if(assignedProcesses == null || assignedProcesses.isEmpty()) {
				String startingSampleStatus = selectedSamplePair.get("ExemplarSampleStatus") == null ? "" : selectedSamplePair.get("ExemplarSampleStatus").toString();
				if(startingSampleStatus.contains("In Process")) {
					int count = 0;
					List<DataRecord> assignedProcessList = nonDescendantAssignedProcessRecordsList.get(i); 
					DataRecord assignedProcess = null;
					// count tracks the position within the returned values, which the code takes
					// to follow assignedProcessList order, so the matching record can be fetched
					// by index.
					for(Object status: dataRecordManager.getValueList(assignedProcessList, "Status", user)) {
						if(status != null && status.toString().equalsIgnoreCase(startingSampleStatus)) {
							assignedProcess = assignedProcessList.get(count);
							break;
						}
						count++;
					}
					if(assignedProcess != null) {
						nonDescendantAssignedProcessesToUpdate.add(assignedProcess);
						Map<String, Object> fieldMap = new HashMap<>();
						fieldMap.put("Status", "Ready for - "+activeWorkflow.getWorkflow().getWorkflowName());
						nonDescendentAssignedProcessesFields.add(fieldMap);
					}
				}
				selectedSamplePair.set("ExemplarSampleStatus", "Ready for - " + activeWorkflow.getWorkflow().getWorkflowName());
				continue;
			}
			// Each moved process Status has "In Process - " replaced by "Ready for - "; the set of
			// resulting statuses is passed to TrackerManager.getStatus to get the sample's new
			// status.
			Set<String> assignedProcessStatuses = new HashSet<>();
			for(Object status: dataRecordManager.getValueList(assignedProcesses, "Status", user)) {
				assignedProcessStatuses.add(((String) status).replaceAll("In Process - ", "Ready for - "));
			}
			selectedSamplePair.set("ExemplarSampleStatus", TrackerManager.getStatus(assignedProcessStatuses));
		}
		// Both are bulk writes whose record and field lists are parallel; the second list holds
		// only the In Process matches found above and may be empty.
		dataRecordManager.setFieldsForRecords(selectedSampleRecords, DataRecordMapPair.getFieldList(selectedSamplePairsForRemoval), user);
		dataRecordManager.setFieldsForRecords(nonDescendantAssignedProcessesToUpdate, nonDescendentAssignedProcessesFields, user);
		
		clientCallback.updatePercentComplete(30);
		clientCallback.displayInfo("Getting all descendants of other data types.");
		// Get samples' attachments and descendants under this workflow; to be deleted
		List<String> selectedSampleIds = new ArrayList<>();
		// IDs of the remaining selected samples, the prefixes sampleIdMatches tests attached
		// records against.
		for(DataRecordMapPair selectedSamplePair: selectedSamplePairsForRemoval) {
			selectedSampleIds.add(selectedSamplePair.getSampleId());
		}
		Set<DataRecord> attachedDataRecordsSet = new HashSet<>();
		// Gathers records attached to any active task; the Set merges a record attached to several
		// tasks into one entry.
		task = TaskUtilManager.getFirstActiveTask(activeWorkflow);
		while(task != null) {
			List<DataRecord> attachedDataRecords  = task.getAllAttachedDataRecords(user);
			attachedDataRecordsSet.addAll(attachedDataRecords);
			task = activeWorkflow.getNext(task);
		}
		
		// Taking out every sample on the task keeps any of them, even one whose ID matches a
		// selected ID, out of the delete set.
		attachedDataRecordsSet.removeAll(DataRecordMapPair.getDataRecordList(allSamplesOnTask));
		// Starts from the in-workflow descendant samples; matching attached records are added to
		// the same Set, so a record found both ways is deleted once.
		Set<DataRecord> recordsToDelete = new HashSet<>(descendantRecords);
		List<DataRecordMapPair> attachedDataRecordMapPairs = DataRecordMapPair.toDataRecordMapPairList(new ArrayList<>(attachedDataRecordsSet), managerContext);
		for(DataRecordMapPair attachedDataRecordMapPair: attachedDataRecordMapPairs) {
			if(sampleIdMatches(attachedDataRecordMapPair.getSampleId(), selectedSampleIds)) {
				recordsToDelete.add(attachedDataRecordMapPair.getDataRecord());
			}
		}
		// This deletes the descendant samples together with attached records whose Sample ID
		// is a selected ID or derived from one.
		drum.deleteRecords(new ArrayList<>(recordsToDelete), true);
		
		// Plates that held the deleted descendants are checked after the deletion; one with no
		// non-empty wells left is deleted. Flattening with duplicate removal checks a plate shared
		// by several descendants only once.
		List<DataRecord> parentPlates = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getParentsOfType(descendantSamplesToDelete, "Plate", user));
		List<DataRecord> parentPlatesToDelete = new ArrayList<>();
		for (DataRecord parentPlate : parentPlates) {
			if (pum.getNonEmptyWells(parentPlate).isEmpty()) {
				parentPlatesToDelete.add(parentPlate);
			}
		}
		drum.deleteRecords(parentPlatesToDelete, false);
		
		clientCallback.updatePercentComplete(70);
		clientCallback.displayInfo("Updating batch information.");
		// remove child Samples of batch when applicable; completely remove Batch when empty... also check if Batch is attached to experiment
		List<DataRecord> batchesUnderExperiment = Arrays.asList(drum.getExperiment().getChildrenOfType("Batch", user));
		// One parent-batch list per remaining selected record; only batches that are children of
		// the current experiment are adjusted, and other parents are skipped.
		List<List<DataRecord>> parentBatches = dataRecordManager.getParentsOfType(selectedSampleRecords, "Batch", user);
		Map<DataRecord, List<DataRecord>> samplesByParentBatches = new HashMap<>();
		for(int i = 0; i < selectedSampleRecords.size(); i++) {
			for(DataRecord parentBatch: parentBatches.get(i)) {
				if(!batchesUnderExperiment.contains(parentBatch)) {
					continue;
				}
				if(samplesByParentBatches.containsKey(parentBatch)) {
					samplesByParentBatches.get(parentBatch).add(selectedSampleRecords.get(i));
				} else {
					List<DataRecord> samples = new ArrayList<>();
					samples.add(selectedSampleRecords.get(i));
					samplesByParentBatches.put(parentBatch, samples);
				}
			}
		}
		List<DataRecord> batchRecords = new ArrayList<>(samplesByParentBatches.keySet());
		List<Map<String, Object>> batchFieldsList = dataRecordManager.getFieldsForRecords(batchRecords, user);
		List<String> idsOfBatchRecordsToRemove = new ArrayList<>();
		List<DataRecord> batchRecordsToRemove = new ArrayList<>();
		List<List<DataRecord>> childrenSamplesToRemove = new ArrayList<>();
		// NumberOfSamples drops by the count of selected samples under the batch. Example: a batch
		// of 5 holding 2 selected samples becomes 3; one reaching 0 is queued for deletion. Labels
		// list at most ten batches, then one "..." entry, keeping the dialog short.
		for(int i = 0; i < batchRecords.size(); i++) {
			Map<String, Object> batchFields = batchFieldsList.get(i);
			int numOfSamplesToDeduct = samplesByParentBatches.get(batchRecords.get(i)).size();
			batchFields.put("NumberOfSamples", (Long) batchFields.get("NumberOfSamples") - numOfSamplesToDeduct);
			childrenSamplesToRemove.add(samplesByParentBatches.get(batchRecords.get(i)));
			if((Long) batchFields.get("NumberOfSamples") == 0) {
				batchRecordsToRemove.add(batchRecords.get(i));
				if(idsOfBatchRecordsToRemove.size() < 10) {
					idsOfBatchRecordsToRemove.add(batchFields.get("BatchId")+", "+batchFields.get("BatchName")+" ("+batchRecords.get(i).getRecordId()+")");
				} else if(idsOfBatchRecordsToRemove.size() == 10) {
					idsOfBatchRecordsToRemove.add("...");
				}
			}
		}
		// Both calls take lists parallel to batchRecords, so every adjusted batch loses its
		// selected children and gets its reduced count even if it is not deleted.
		dataRecordManager.removeChildren(batchRecords, childrenSamplesToRemove, user);
		dataRecordManager.setFieldsForRecords(batchRecords, batchFieldsList, user);
		
		clientCallback.updatePercentComplete(80);
		// Empty batches are deleted only on a yes; otherwise they stay with a count of zero.
		if(!batchRecordsToRemove.isEmpty() && clientCallback.showYesNoDialog("Delete Empty Batches", "Would you like to delete the following empty batches?\n\n"+StringUtils.join(idsOfBatchRecordsToRemove, "\n"))) {
			drum.deleteRecords(batchRecordsToRemove, true);
		}
		
		clientCallback.updatePercentComplete(90);
		// Cancel throws CancelException rather than returning; the deletions and updates above
		// were already issued before this dialog.
		if(clientCallback.showOkCancelDialog("Proceed With Operation", "Going forward would delete all descendants of the selected samples from this workflow.\nAll selected samples will have their status reset to prior to entering the workflow.\nAre you sure you want to proceed?")) {
			clientCallback.updatePercentComplete(100);
			clientCallback.displayInfo("Finishing up.");
			
			// Walks every active task again and removes the remaining selected records from each.
			task = TaskUtilManager.getFirstActiveTask(activeWorkflow);
			while(task != null) {
				TaskUtilManager.removeRecordsFromTask(task, selectedSampleRecords);
				task = activeWorkflow.getNext(task);
			}
			
			// put to exit workflow if the selected samples are all in the active workflow
			int numberOfRemovedSamples = selectedSamplePairsForRemoval.size();
			if(descendantSamplesToDelete != null) {
				numberOfRemovedSamples += descendantSamplesToDelete.size();
			}
			
			// selectedAll compares the sizes of the lists as passed in, and the selection left
			// after pooled samples were dropped is compared again. If every workflow sample
			// is covered by the removed samples plus their descendants, the workflow exits without
			// asking. Otherwise the user decides.
			if(selectedAll && selectedSampleRecords.size() == allSamplesOnTask.size() && (sampleRecordIdsInWorkflow.size() <= numberOfRemovedSamples || clientCallback.showYesNoDialog("Exit Workflow", "It appears that all samples in the workflow are to be removed, would you like to exit the workflow?\nChoosing NO to stay may leave the workflow in an inoperable state."))) {

				// Clean up the empty experiment and exit workflow also
				drum.deleteRecords(Arrays.asList(drum.getExperiment()), true);
				// Store and commit, workflow cancellation and the exit directive all happen only
				// in this branch; the other return leaves the workflow active.
				dataRecordManager.storeAndCommit("Removed selected samples from workflow.", user);
				activeWorkflow.cancel(user);
				return new PluginResult(true, new ExitWorkflowDirective(activeWorkflow));
			}
			return new PluginResult(true);
		} else {
			// Rollback is not necessary as we have not called store and commit yet
			throw new CancelException("User cancelled the removal of all samples.");
		}
	}
	
	/**
	 * This matches the ID itself or IDs derived from it with the sample delimiter. With the
	 * delimiter "_", a selected ID such as "S1" matches "S1" and "S1_1" but not "S10". A blank or
	 * null ID never matches.
	 */
	private boolean sampleIdMatches(String sampleId, List<String> selectedSampleIds) throws RemoteException {
		if(StringUtils.isBlank(sampleId)) {
			return false;
		}
		for(String selectedSampleId: selectedSampleIds) {
			// Appending the configured delimiter before the prefix test is what keeps "S10" from
			// matching "S1"; the delimiter is read through the manager context on every
			// comparison.
			if(sampleId.equals(selectedSampleId) || sampleId.startsWith(selectedSampleId + ExemplarConfig.getSampleDelimiter(managerContext))) {
				return true;
			}
		}
		return false;
	}
}
