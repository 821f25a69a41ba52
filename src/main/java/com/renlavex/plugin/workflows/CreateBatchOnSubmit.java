/*
 * Creates Batch records for the next workflow when a task is submitted or a notebook experiment
 * changes status. shouldRun fires only when the create-batch tag is set: for an experiment, its
 * status must also include Completed. run builds the managers that the helpers share, then picks
 * one of two paths. On a task whose option value matches GROUP_RECORDS_BY_FIELD, the "Ready for"
 * samples are split into grouped batches. Otherwise a single batch is made from samples or listed
 * data types, given the process's next workflow name, and attached to the task when one is active.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.BatchingManager;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.processtracking.CreateBatchForNextProcessWorkflowTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class CreateBatchOnSubmit extends DefaultGenericPlugin {

	/**
	 * Assigned at the start of run; createBatchesWithoutOrder reads all three, so it only works
	 * after run has set them.
	 */
	private TrackerManager trackerManager;
	private TaskUtilManager taskUtilManager;
	private BatchingManager batchingManager;


	/**
	 * Subscribes to task submit and experiment status change, with an order value 50 past the LAST
	 * slot.
	 */
	public CreateBatchOnSubmit() {
		setTaskSubmit(true);
		setNotebookExperimentStatusChange(true);

		setOrder(PluginOrder.LAST.getOrder() + 50);
	}

	@Override
	protected boolean isELN() {
		// An experiment wins over a task; with neither present, this still reports the ELN path.
		return notebookExperiment != null || activeTask == null;
	}

	/**
	 * Only stores the context, and sets none of the event flags or the order that the no-argument
	 * constructor sets.
	 */
	public CreateBatchOnSubmit(ServerPluginContext serverPluginContext) {
		setServerPluginContext(serverPluginContext);
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		if (isELN()) {
			// A substring test on the status text, so any status whose text contains Completed
			// passes.
			if (notebookExperiment.getStatus(user).toString()
					.contains(NotebookExperiment.NotebookExperimentStatus.Completed.toString()))
				return TagUtilities
						.isNotebookExperimentKeyInExperiment(
								CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW_FOR_ELN,
								notebookExperiment.getNotebookExperimentOptionMap(user));
			else
				return false;

		} else
			return TagUtilities.isTaskKeyInTask(CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW,
					activeTask.getTask().getTaskOptions());
	}

	@Override
	protected PluginResult run() throws Throwable {

		trackerManager = new TrackerManager(managerContext);
		taskUtilManager = new TaskUtilManager(managerContext);
		batchingManager = new BatchingManager(managerContext);

		String taskOptionValue = null;
		List<DataRecord> sampleRecList = new ArrayList<DataRecord>();

		// Only the task path reads the option value and samples, so in ELN mode taskOptionValue
		// stays null and grouping is skipped.
		if (!isELN()) {
			taskOptionValue = TagUtilities.getTaskOptionValue(
					CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW,
					activeTask.getTask().getTaskOptions());

			sampleRecList.addAll(taskUtilManager.getSamplesFromTask(activeTask));

		}

		// A blank or absent value yields no matcher rather than testing the regex against an empty
		// string.
		Matcher groupRecsByFieldMatcher = StringUtils.isNotBlank(taskOptionValue)
				? CreateBatchForNextProcessWorkflowTag.GROUP_RECORDS_BY_FIELD.getRegex().matcher(taskOptionValue)
				: null;

		if (!isELN() && groupRecsByFieldMatcher != null && groupRecsByFieldMatcher.matches()) {
			/*
			 * Tag is set to group the records by a specific attribute (e.g. all records
			 * that are children of the sample should be batched by the "test method"
			 * attribute on the sample)
			 */
			return createBatchesInOrder(taskOptionValue, sampleRecList);
		}

		/*
		 * Just need to create a simple batch from the attached items
		 */
		return createBatchesWithoutOrder();
	}

	/**
	 * Builds one batch from every collected record, named from a storage unit or plate, with a
	 * workflow name from the tracker for the first record's process step.
	 */
	private PluginResult createBatchesWithoutOrder() throws Throwable {
		DataRecord batch;

		/*
		 * A colon separated list of items to be added to the batch e.g.
		 * SequencingLibrary:SequencingRequest
		 */
		String dataTypesToAttach = null;

		if (isELN())
			dataTypesToAttach = TagUtilities.getNotebookExperimentOptionValue(
					CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW_FOR_ELN,
					notebookExperiment.getNotebookExperimentOptionMap(user));
		else
			dataTypesToAttach = TagUtilities.getTaskOptionValue(
					CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW,
					activeTask.getTask().getTaskOptions());

		List<DataRecord> recordsToBeAttachedToBatch = new ArrayList<DataRecord>();

		if (StringUtils.isBlank(dataTypesToAttach)) { // retrieve samples as default

			List<DataRecord> samples;

			if (isELN())
				samples = getSampleRecordsThatShouldProgress(notebookExperiment, "Sample");
			else
				samples = taskUtilManager.getSamplesFromTask(activeTask);

			recordsToBeAttachedToBatch.addAll(samples);
		} else {
			// Remove all whitespace, including around the colons
			dataTypesToAttach = dataTypesToAttach.replaceAll("\\s+", "");
			// For example, " SequencingLibrary : SequencingRequest " becomes two types,
			// SequencingLibrary and SequencingRequest; the ELN branch below ignores this list and
			// still takes progressing samples.
			List<String> dataTypes = Arrays.asList(dataTypesToAttach.split(":"));

			if (isELN())
				recordsToBeAttachedToBatch.addAll(getSampleRecordsThatShouldProgress(notebookExperiment, "Sample"));
			else
				for (String dataType : dataTypes) {
					List<DataRecord> records = activeTask.getAttachedDataRecords(dataType, user);
					recordsToBeAttachedToBatch.addAll(records);
				}
		}

		// Nothing to batch means no Batch record is created and nothing is thrown.
		if (recordsToBeAttachedToBatch.isEmpty())
			return new PluginResult();

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);

		List<DataRecord> assignedProcesses = new ArrayList<DataRecord>();

		// Duplicates are kept, but only the first entry is used below, so every record is assumed
		// to share that process.
		assignedProcesses = ListUtils.flattenListKeepDuplicates(dataRecordManager
				.getParentsOfType(recordsToBeAttachedToBatch, "AssignedProcess", user));

		if (assignedProcesses.isEmpty())
			throw new WorkflowException(
					"No assigned processes were found for records attached.  No batch will be created");

		DataRecord assignedProcess = assignedProcesses.get(0);

		String processName = (String) assignedProcess
				.getValue("ProcessName", user);
		// Takes one off the stored step: a stored 3 asks for the workflow after step 2, and a
		// stored 1 gives 0, which falls through to the process's first workflow.
		Long processStepNumber = (Long) assignedProcess
				.getValue("ProcessStepNumber", user) - 1;

		String workflowName = "";

		if (processStepNumber < 1)
			workflowName = trackerManager.getFirstWorkflow(processName);
		else
			workflowName = trackerManager.getNextWorkflow(processName, processStepNumber);

		// Both stay empty on the ELN path, so an ELN batch's name is the empty storage unit id.
		String storageUnitId = "";
		String dataTypetoGetId = "";
		List<DataRecord> attachedItems = new ArrayList<DataRecord>();
		/*
		 * In order to eliminate the possibility of regexs returning null in the event
		 * that the tag value was not set in the ELN
		 */
		if (!isELN()) {

			/* Get Storage Unit Id to add as the Prefix */
			List<DataRecord> storageUnits = activeTask.getAttachedDataRecords("StorageUnit",
					user);

			if (!storageUnits.isEmpty())
				storageUnitId = (String) storageUnits.get(0).getValue("StorageUnitId", user);

			/* Get the data type named in the tag value */
			dataTypetoGetId = TagUtilities.getTaskOptionValue(
					CreateBatchForNextProcessWorkflowTag.CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW,
					activeTask.getTask().getTaskOptions());

			/* Get data records from attached data type based on the tag value */

			if (!StringUtils.isBlank(dataTypetoGetId)) {
				attachedItems = activeTask.getAttachedDataRecords(dataTypetoGetId, user);

				// Thrown before the Batch record is added, so a missing attachment leaves no
				// partial batch.
				if (attachedItems.isEmpty())
					throw new WorkflowException("No " + dataTypetoGetId + " attachments found to set Batch Name");

			}

		}

		// Created only after every check above has passed.
		batch = dataRecordManager.addDataRecord("Batch", user);

		batch.setDataField("BatchId", batchingManager.createUniqueBatchId(), user);
		batch.setDataField("NumberOfSamples", recordsToBeAttachedToBatch.size(), user);
		logDebug("Workflow name: " + workflowName);
		batch.setDataField("WorkflowName", workflowName, user);
		// Named by the plate id when the tag value names PlateWell, else by the storage unit.
		batch.setDataField("BatchName", "PlateWell".equalsIgnoreCase(dataTypetoGetId)
				? attachedItems.get(0).getValue("PlateId", user) : storageUnitId, user);

		batch.addChildren(recordsToBeAttachedToBatch, user);

		clientCallback.displayPopupInfo("Batch ready for " + workflowName);

		// In ELN mode the batch is linked only through its sample children.
		if (!isELN()) {
			activeTask.addAttachedDataRecord(batch);
		}
		return new PluginResult(true);

	}

	/**
	 * Requires sampleRecList to be non-empty and taskOptionValue to match GROUP_RECORDS_BY_FIELD.
	 * Batching is handed to BatchingManager with parallel lists of records, grouping ancestors,
	 * attribute names and workflow names.
	 */
	private PluginResult createBatchesInOrder(String taskOptionValue, List<DataRecord> sampleRecList)
			throws Throwable {
		if (sampleRecList.isEmpty()) {
			throw new WorkflowException(
					"Failed to batch samples by attributes indicated in the task option value. Task \""
							+ activeTask.getTask().getTaskName() + "\" does not contain any Sample records.");
		}

		// Wraps records so fields can be read by name in the filter and the name loop.
		List<DataRecordMapPair> sampleRecPairList = DataRecordMapPair.toDataRecordMapPairList(sampleRecList,
				managerContext);

		/*
		 * Want to filter out samples that aren't "Ready for - " something,
		 * meaning they shouldn't be batched
		 */
		Filters.filter(sampleRecPairList, new Filter<DataRecordMapPair>() {
			@Override
			public boolean shouldRemove(DataRecordMapPair object) throws FilterException {
				// Keeps a sample only when its status contains "Ready for - "; blank or other
				// statuses are dropped.
				String sampleStatus = (String) object
						.get("ExemplarSampleStatus");
				if (StringUtils.isNotBlank(sampleStatus) && sampleStatus.contains("Ready for - ")) {
					return false;
				} else {
					return true;
				}
			}
		});

		Matcher groupRecsByFieldMatcher = CreateBatchForNextProcessWorkflowTag.GROUP_RECORDS_BY_FIELD.getRegex()
				.matcher(taskOptionValue);
		// A fresh matcher must run matches() before group() will work; the one built in run is a
		// separate instance.
		groupRecsByFieldMatcher.matches();

		/*
		 * Create the groups by which records will be batched by matching the sample
		 * records to the ancestor records indicated in the task tag
		 */
		List<List<DataRecord>> groupByRecList = null;

		String dataTypeName = groupRecsByFieldMatcher.group(1); // e.g. the {sample} part

		// With "this", each sample becomes a one-element group of itself, so groups line up
		// one-to-one with the filtered samples.
		if ("this".equalsIgnoreCase(dataTypeName)) {
			groupByRecList = new ArrayList<List<DataRecord>>();
			for (DataRecordMapPair sampleRecMapPair : sampleRecPairList) {
				groupByRecList.add(Arrays.asList(sampleRecMapPair.getDataRecord()));
			}
		} else {

			// Checked against the defined type names first, so a typo in the tag gives a clear
			// error rather than an empty ancestor lookup.
			if (!dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains(dataTypeName)) {
				throw new WorkflowException(
						"Failed to batch samples by attributes indicated in the task option value." + " Data type \""
								+ dataTypeName + "\" indicated in the tag is not defined in the system.");
			}

			groupByRecList = dataRecordManager.getAncestorsOfType(DataRecordMapPair.getDataRecordList(sampleRecPairList),
					dataTypeName, user);

			if (ListUtils.isEmptyListList(groupByRecList)) {
				throw new WorkflowException(
						"Failed to batch samples by attributes indicated in the task option value."
								+ " None of the attached samples contain ancestors of type \"" + dataTypeName + "\"");
			}
		}

		String attributesFromTag = groupRecsByFieldMatcher.group(2); // e.g. the {Dna Extraction Name} part
		// Colons with any surrounding spaces separate attributes, e.g. "Test Method : Priority"
		// gives Test Method and Priority.
		List<String> attributesList = Arrays.asList(attributesFromTag.split("\\s*:\\s*"));

		List<String> workflowNamesForRecords = new ArrayList<String>();
		// The filter above guarantees the prefix is present, so "Ready for - Library Prep" yields
		// Library Prep, in the same order as the filtered samples.
		for (DataRecordMapPair sampleRecMapPair : sampleRecPairList) {
			workflowNamesForRecords.add(((String) sampleRecMapPair
					.get("ExemplarSampleStatus")).replace("Ready for - ", ""));
		}

		// A new BatchingManager is built here instead of the field. Whether existing batches may
		// be reused comes from the same option value.
		List<DataRecord> createdBatches = new BatchingManager(managerContext).batchRecords(
				DataRecordMapPair.getDataRecordList(sampleRecPairList), groupByRecList, attributesList,
				workflowNamesForRecords,
				CreateBatchForNextProcessWorkflowTag.USE_EXISTING_BATCH_IF_AVAILABLE.matches(taskOptionValue));

		activeTask.addAttachedDataRecords(createdBatches);

		return new PluginResult();

	}

	/**
	 * Collects records from every entry whose type matches dataType, ignoring case. It then keeps
	 * only those that are not failed, have no failed child and have no child also in the
	 * collection.
	 */
	private List<DataRecord> getSampleRecordsThatShouldProgress(NotebookExperiment notebookExperiment, String dataType)
			throws ServerException, RemoteException, IoError, NotFound {

		List<ExperimentEntry> entries = notebookExperiment.getExperimentEntryList(user);

		int order = 0;
		List<DataRecord> allRecords = new ArrayList<DataRecord>();

		for (ExperimentEntry entry : entries) {

			if (entry.getDataTypeName().equalsIgnoreCase(dataType)) {
				allRecords.addAll(notebookExperiment.getDataRecordsForExperimentEntry(entry, user));

			}
		}

		// Ids let the child check below spot records already in the collection.
		List<Long> recordIds = new ArrayList<Long>();
		for (DataRecord rec : allRecords) {
			recordIds.add(rec.getRecordId());
		}

		// Remove failed records, parents of failed children, and records whose
		// children are also in the list
		List<DataRecord> recsToRemoveFromList = new ArrayList<DataRecord>();

		for (DataRecord rec : allRecords) {
			String sampleStatus = (String) rec
					.getDataField("ExemplarSampleStatus", user);
			// Lower-casing both sides makes this a case-insensitive test for "failed" anywhere in
			// the status.
			if (sampleStatus != null && sampleStatus.toLowerCase().contains("Failed".toLowerCase())) {
				recsToRemoveFromList.add(rec);
			} else {
				for (DataRecord childRec : rec.getChildren(user)) {
					String childSampleStatus = (String) childRec
							.getDataField("ExemplarSampleStatus", user);
					if (childSampleStatus != null && childSampleStatus.toLowerCase().contains("Failed".toLowerCase())) {
						// A failed child removes both the parent and that child.
						recsToRemoveFromList.add(rec);
						recsToRemoveFromList.add(childRec);

					} else if (recordIds.contains(childRec.getRecordId())) {
						// A parent whose child is also collected is dropped, so if a sample and
						// its aliquot both appear, only the aliquot goes forward.
						recsToRemoveFromList.add(rec);
					}
				}
			}
		}

		allRecords.removeAll(recsToRemoveFromList);
		return allRecords;

	}
}
