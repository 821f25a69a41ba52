/*
 * Turns a list of pool assignments into pooling detail records, either in a notebook experiment or
 * in a workflow task. The public entry method does the work in order. It reads the entry or task
 * options and validates the assignments through hasErrors and the columnwise check. It then finds
 * the sample records and any existing detail records, and matches, deletes, updates and creates
 * detail records against the assignments. The entry lookup helpers supply the sample and detail
 * entries in notebook mode, and processUnassignedSamples handles samples that received no pool.
 * taskOptions and disableDuplicateIndexCheck are set at the start of the public method, and
 * hasErrors reads both, so that order must be kept.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.plugin.workflows.aliquotmaker.SetupAliquotDetailsEntryTool;
import com.renlavex.plugin.workflows.dropsamples.DropSamplesFromWorkflowManager;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDataTypeTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PoolMakerNotRequiredToAssignAllSamplesTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PoolingSpecificationManager extends ManagerBase {
	/**
	 * The workflow task that follows the current one and carries the create-pool option. It stays
	 * null in notebook mode, and also when no such task exists.
	 */
	private ActiveTask createTask;
	private boolean disableDuplicateIndexCheck; // Checks whether the POOL_MAKER_DISABLE_POOL_WARNING was on

	/**
	 * Filled at the start of createPoolingSpecificationsFromPoolingData, from the entry options in
	 * notebook mode or the task options in workflow mode. hasErrors and the tag lookups read it
	 * afterwards.
	 */
	private Map<String, String> taskOptions = null;

	/**
	 * Both entries are package-visible and are looked up only while still null, so a caller may
	 * preset them before the main method runs.
	 */
	ExperimentEntry protocolEntry = null;
	ExperimentEntry sampleOrPlateEntry = null;

	private static final String TARGET_CONCENTRATION_PREDEFINED_FIELD = "TargetConcentration";
	private static final String TARGET_VOLUME_PREDEFINED_FIELD = "TargetVolume";
	private static final String TARGET_MASS_PREDEFINED_FIELD = "TargetMass";
	private static final String SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD = "SourceVolumeToUse";
	private static final String SOURCE_MASS_TO_USE_PREDEFINED_FIELD = "SourceMassToUse";

	public ExperimentEntry getProtocolEntry() {
		return protocolEntry;
	}

	public ExperimentEntry getSampleEntry() {
		return sampleOrPlateEntry;
	}

	/**
	 * Notebook mode is chosen when a notebook experiment is present, or when there is no active
	 * task at all. Every branch below splits on this.
	 */
	protected boolean isELN() {
		return (notebookExperiment != null || activeTask == null);
	}

	public PoolingSpecificationManager(ManagerContext managerContext) {
		super.setManagerContext(managerContext);
		createTask = null;
	}

	/**
	 * Returns false only when hasErrors reports a problem. In workflow mode it also returns true
	 * early, without changes, when the following create task already has status 2. Each other path
	 * ends by returning true after records are saved.
	 */
	@SuppressWarnings("unchecked")
	public boolean createPoolingSpecificationsFromPoolingData(List<PoolMakerAssignment> poolMakerAssignments)
			throws Throwable {

		// Get stuff needed for both ELN and Workflow usages
		if (isELN()) {
			taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
		} else {
			taskOptions = activeTask.getTask().getTaskOptions();
		}

		TaskUtilManager tum = new TaskUtilManager(managerContext);
		// Task-level options to support tracking of alternative data types.
		String alternateDataTypeTagValue = TagUtilities
				.getTaskOptionValue(AliquotMakerAlternateDataTypeTag.ALIQUOT_MAKER_ALTERNATE_DATA_TYPE, taskOptions);
		String containerElementDataType = "Sample";
		String containerElementIdentifier = "SampleId";
		// The alternate data type option replaces the default Sample/SampleId pair. Group 1 of the
		// tag regex gives the container data type and group 2 gives its identifier field. A value
		// the regex cannot find throws IllegalStateException.
		if (alternateDataTypeTagValue != null) {
			Matcher alternateDataTypeMatcher = AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getRegex()
					.matcher(alternateDataTypeTagValue);
			if (alternateDataTypeMatcher.find()) {
				containerElementDataType = alternateDataTypeMatcher.group(1);
				containerElementIdentifier = alternateDataTypeMatcher.group(2);
			} else {
				throw new IllegalStateException("Invalid Tag value for "
						+ AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getPermutations().iterator().next());
			}
		}

		disableDuplicateIndexCheck = TagUtilities.isTaskKeyInTask(PoolMakerTag.DISABLE_DUPLICATE_INDEX_CHECK,
				taskOptions);

		// Initialize this here since we need the fieldnames regardless
		if (!isELN()) {
			createTask = tum.getSubsequentTaskWithOptionAndValue(PoolMakerTag.POOL_MAKER,
					PoolMakerTag.CREATE_POOL_TYPE);
			logInfo("Active Workflow ID: #" + activeTask.getActiveWorkflowId() + ", Active Task ID: #"
					+ activeTask.getActiveTaskId() + " (" + activeTask.getFullName() + ")");
			// A missing create task is given status 1, so the early return below cannot trigger in
			// that case.
			int statusOfReviewPooling = createTask == null ? 1
					: createTask.getStatus();
			// Pooling cannot be modified once the review task has been completed
			if (statusOfReviewPooling == 2) {
				logInfo("Cannot edit pool maker creation after pooling review is completed.");
				return true;
			}
		}

		// Validation runs before any record is read or written. A failed check leaves all data
		// unchanged.
		if(hasErrors(poolMakerAssignments)) {
			return false;
		}

		DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
		PoolingFieldNames poolingFieldNames = new PoolingFieldNames();
		List<String> displayedFields = null;
		String poolingDataType = null;
		List<DataRecord> attachedSampleRecords = new ArrayList<DataRecord>();
		List<DataRecord> attachedProtocolRecords = null;

		if(isELN()) {
			if(sampleOrPlateEntry == null) {
				sampleOrPlateEntry = retrieveSamplesEntry(experimentEntry, notebookExperiment);				
			}
			if(protocolEntry == null) {
				protocolEntry = retrieveProtocolEntry(experimentEntry, notebookExperiment);
				if(protocolEntry == null) {
					// When no related detail entry exists, the aliquot setup tool creates one at
					// the position right after the current entry, tied to the sample or plate
					// entry.
					protocolEntry = (ExperimentTableEntry) ((SetupAliquotDetailsEntryTool)getManager(SetupAliquotDetailsEntryTool.class)).setUpAliquotEntry(
							notebookExperiment, taskOptions, experimentEntry.getOrder() + 1, experimentEntry,
							sampleOrPlateEntry, experimentEntry.getNotebookExperimentTabId());
				}
				// This throws only when neither the lookup nor the setup above produced an entry.
				if (protocolEntry == null) {
					throw new Exception("Unable to find the related sample detail (protocols) entry.");
				}
			}
			
			poolingDataType = protocolEntry.getDataTypeName();
			// In notebook mode every field of the detail data type counts as displayed, so
			// setPoolingFieldNames can search them all for the pooling tags.
			displayedFields = dataMgmtServer.getDataFieldDefManager(user)
					.getDataFieldDefinitions(poolingDataType).getDataFieldNameList();
			poolingFieldNames.setPoolingFieldNames(poolingDataType, displayedFields, dataMgmtServer, user);
			
			// If the sample entry is a plate entry, the Sample children of its plate records are
			// gathered instead of the entry's own records. Without a sample entry, the list stays
			// empty.
			if(sampleOrPlateEntry!=null) {
				List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user);
				if ("Sample".equalsIgnoreCase(sampleOrPlateEntry.getDataTypeName())) {
					attachedSampleRecords = sampleOrPlateRecords;
				} else {
					attachedSampleRecords = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList(sampleOrPlateRecords), "Sample", user));
				}
			}
			// The lookup returns one record list per entry. It is flattened here into a single
			// list for the one detail entry.
			attachedProtocolRecords = notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(protocolEntry), user).stream().flatMap(l -> l.stream()).collect(Collectors.toList());
		} else {
			// In workflow mode the displayed fields and the data type come from the create task.
			// Without that task, the fields are null and the current task's data type is used.
			displayedFields = createTask == null ? null : createTask
					.getDataFieldNameList(user);
			poolingDataType = createTask == null ? dataTypeName : createTask
					.getDataTypeName();
			poolingFieldNames.setPoolingFieldNames(poolingDataType, displayedFields, dataMgmtServer, user);

			attachedSampleRecords = "Sample".equals(containerElementDataType)
					? tum.getSamplesFromTask(activeTask)
					: activeTask.getAttachedDataRecords(containerElementDataType, user);
			attachedProtocolRecords = activeTask.getAttachedDataRecords(poolingDataType, user);
		}

		DataRecord experimentRecord = null;
		Map<String, Object> defaultELnFieldValues = new HashMap<>();
		if(isELN()) {
			experimentRecord = notebookExperiment.getExperimentDataRecord(user);
			// Default values taken from the notebook options are merged into every updated or
			// created detail record. In workflow mode the map stays empty, so those merges add
			// nothing.
			defaultELnFieldValues = setDefaultValuesForELNDetails(taskOptions);
		} else {			
			experimentRecord = drum.getExperiment();
		}
		Map<String, Object> experimentFields = experimentRecord.getFields(user);
		List<Object> sampleIds = dataRecordManager.getValueList(
				attachedSampleRecords, containerElementIdentifier, user);

		// Map of sample IDs to sample record IDs
		Map<String, Long> sampleIdToSampleRecordId = new HashMap<String, Long>(attachedSampleRecords.size());
		// Sample IDs are paired with records by index, which relies on the value list following
		// the record order. If two records share an ID, the later one wins.
		for (int i = 0; i < attachedSampleRecords.size(); i++) {
			sampleIdToSampleRecordId.put(
					(String) sampleIds.get(i),
					attachedSampleRecords.get(i).getRecordId());
		}
		// sample ids by record id
		Map<Long, String> sampleRecordIdToSampleId = new HashMap<Long, String>(attachedSampleRecords.size());
		for (String key : sampleIdToSampleRecordId.keySet()) {
			sampleRecordIdToSampleId.put(sampleIdToSampleRecordId.get(key),
					key);
		}

		// Map of protocol record ID to poolMakerAssignment
		Map<Long, PoolMakerAssignment> assignmentsByProtocolRecordIds = new HashMap<Long, PoolMakerAssignment>();
		Map<Long, List<PoolMakerAssignment>> assignmentsBySampleRecordIds = new HashMap<Long, List<PoolMakerAssignment>>();
		// Indexes the assignments twice. By output record ID, for assignments already tied to a
		// detail record. By sample record ID, as a list, because one sample may go into several
		// pools.
		for (PoolMakerAssignment assignment : poolMakerAssignments) {
			if (assignment.getCorrespondingOutputDataTypeRecordId() != null) {
				assignmentsByProtocolRecordIds.put(
						assignment.getCorrespondingOutputDataTypeRecordId(),
						assignment);
			}
			if (assignment.getSampleRecordId() != null) {
				if (assignmentsBySampleRecordIds.containsKey(assignment
						.getSampleRecordId())) {
					assignmentsBySampleRecordIds
							.get(assignment.getSampleRecordId()).add(
									assignment);
				} else {
					List<PoolMakerAssignment> assignments = new ArrayList<PoolMakerAssignment>();
					assignments.add(assignment);
					assignmentsBySampleRecordIds.put(
							assignment.getSampleRecordId(), assignments);
				}
			}
		}

		List<Map<String, Object>> attachedProtocolRecordFields = dataRecordManager
				.getFieldsForRecords(attachedProtocolRecords, user);
		// Assignments for existing protocols.
		List<Object[]> assignmentProtocolPairs = new ArrayList<Object[]>();
		List<DataRecord> protocolRecordsToBeRemoved = new ArrayList<DataRecord>();
		// Pairs each existing detail record with an assignment. A direct record-ID match comes
		// first; otherwise the record takes the first unmatched assignment of its sample. For
		// example, a sample with two assignments and three detail records gives the first two
		// records one assignment each. The third record is neither paired nor deleted. Records
		// whose sample has no assignments are deleted.
		for (int i = 0; i < attachedProtocolRecords.size(); i++) {
			Long protocolRecordId = attachedProtocolRecords.get(i)
					.getRecordId();
			Long sampleRecordId = sampleIdToSampleRecordId.get(attachedProtocolRecordFields
					.get(i).get(containerElementIdentifier));
			if (assignmentsByProtocolRecordIds.containsKey(protocolRecordId)) {
				assignmentProtocolPairs.add(new Object[] { attachedProtocolRecords.get(i),
						attachedProtocolRecordFields.get(i),
						assignmentsByProtocolRecordIds.get(protocolRecordId) });
				assignmentsByProtocolRecordIds.get(protocolRecordId).setHasMatch(true);
			} else if (assignmentsBySampleRecordIds.containsKey(sampleRecordId)) {
				PoolMakerAssignment matchingAssignment = null;
				// search through the assignments for the sample and find the first one that doesn't have a match yet
				for (PoolMakerAssignment assignment : assignmentsBySampleRecordIds.get(sampleRecordId)) {
					if (!assignment.hasMatch()) {
						assignment.setHasMatch(true);
						matchingAssignment = assignment;
						break;
					}
				}
				if (matchingAssignment != null) {
					assignmentProtocolPairs.add(new Object[] { attachedProtocolRecords.get(i),
							attachedProtocolRecordFields.get(i),
							matchingAssignment });
				}
			} else {
				protocolRecordsToBeRemoved.add(attachedProtocolRecords.get(i));
			}
		}
		// The deleted records are also dropped from the in-memory list, because that list is later
		// reattached to the create task.
		if (!protocolRecordsToBeRemoved.isEmpty()) {
			drum.deleteRecords(protocolRecordsToBeRemoved, true);
			attachedProtocolRecords.removeAll(protocolRecordsToBeRemoved);
		}

		// Collect the updates here and apply them in a single
		// setFieldsForRecords call after the loop.
		List<DataRecord> recordsToUpdate = new ArrayList<DataRecord>();
		List<Map<String, Object>> recordFieldsToBeUpdated = new ArrayList<Map<String, Object>>();
		for (Object[] assignmentProtocolPair : assignmentProtocolPairs) {
			DataRecord protocolRecord = (DataRecord) assignmentProtocolPair[0];
			@SuppressWarnings("unchecked")
			Map<String, Object> protocolFields = (Map<String, Object>) assignmentProtocolPair[1];
			PoolMakerAssignment assignment = (PoolMakerAssignment) assignmentProtocolPair[2];
			// An assignment with a blank destination leaves its matched record as it was. It is
			// still marked as matched, so no new record is created for it.
			if (StringUtils.isBlank(assignment.getDestinationLocation())) {
				continue;
			}

			DataRecord rec = (DataRecord) assignmentProtocolPair[0];

			// Remove fields to be updated based on conditions
			List<String> keysToRemove = new ArrayList<String>();
			// Keeps only fields whose current value differs from the last saved value, and drops
			// null fields. The pooling fields are added back below, so they are always written.
			for (String key : protocolFields.keySet()) {
				// drop fields that are null or unchanged since the last save
				if (protocolFields.get(key) == null) {
					keysToRemove.add(key);
				}
				Object lastVal = rec.getLastSavedValue(key);
				Object curVal = rec.getValue(key, user);
				if (lastVal != null && curVal != null
						&& lastVal.equals(curVal)) {
					keysToRemove.add(key);
				}

			}
			for (String key : keysToRemove) {
				protocolFields.remove(key);
			}

			// Reached only when at least one matched record has a destination. Without a tagged
			// destination pool field there is nowhere to store the pool, so the run stops.
			if (poolingFieldNames.destinationPoolField == null) {
				throw new WorkflowException(String
						.format("The displayed fields of %s does not contain a field with %s tag.",
								poolingDataType,
								PoolMakerTag.ALIQUOT_DESTINATION_POOL
										.getPermutations().iterator().next()));
			}

			protocolFields.putAll(defaultELnFieldValues);
			// Do not set these fields unless they are available.
			if (StringUtils.isNotBlank(poolingFieldNames.destinationPlateIdField)) {
				protocolFields.put(poolingFieldNames.destinationPlateIdField,
						assignment.getDestinationPlateId());
			}
			protocolFields.put(poolingFieldNames.destinationPoolField,
					assignment.getDestinationLocation());
			if (poolingFieldNames.indexIdField != null) {
				protocolFields.put(poolingFieldNames.indexIdField,
						assignment.getIndexId());
			}
			if (poolingFieldNames.indexTagField != null) {
				protocolFields.put(poolingFieldNames.indexTagField,
						assignment.getIndexTag());
			}
			recordsToUpdate.add(protocolRecord);
			recordFieldsToBeUpdated.add(protocolFields);
		}
		// All changes to existing records go out in one setFieldsForRecords call, rather than one
		// call per record.
		if (!recordsToUpdate.isEmpty()) {
			dataRecordManager.setFieldsForRecords(recordsToUpdate,
					recordFieldsToBeUpdated, user);
		}

		// Note: in order to perform better queries we will build the new
		// protocols and samples incrementally and
		// add them in bulk.
		// Assignments for non-existent protocols (samples not in protocols).
		List<Object> sampleIdsToQuery = new ArrayList<Object>();
		Map<String, List<Map<String, Object>>> newProtocolFieldsBySampleId = new HashMap<String, List<Map<String, Object>>>();

		FieldDefinitions protocolFieldDefMan = new FieldDefinitions(
				poolingDataType, managerContext);
		List<String> protocolFieldNames = protocolFieldDefMan.getDefinitions()
				.getDataFieldNameList();

		List<Map<String, Object>> collectiveNewProtocolFieldMaps = new ArrayList<Map<String, Object>>();

		// Each assignment left unmatched after the pairing above needs a new detail record. Its
		// field map is built from the tagged pooling fields plus any experiment and workflow link
		// fields the data type defines.
		for (PoolMakerAssignment assignment : poolMakerAssignments) {
			if (!assignment.hasMatch()) {
				String sampleId = sampleRecordIdToSampleId.get(assignment
						.getSampleRecordId());

				Map<String, Object> fields = new HashMap<String, Object>();
				if (protocolFieldNames.contains(containerElementIdentifier)) {
					fields.put(containerElementIdentifier, sampleId);
				}
				if (poolingFieldNames.indexIdField != null) {
					fields.put(poolingFieldNames.indexIdField,
							assignment.getIndexId());
				}
				if (poolingFieldNames.destinationPlateIdField != null) {
					fields.put(poolingFieldNames.destinationPlateIdField, assignment.getDestinationPlateId());
				}
				if (poolingFieldNames.indexTagField != null) {
					fields.put(poolingFieldNames.indexTagField,
							assignment.getIndexTag());
				}
				if (poolingFieldNames.destinationPoolField != null) {
					fields.put(poolingFieldNames.destinationPoolField,
							assignment.getDestinationLocation());
				}
				if (protocolFieldNames.contains("ActiveWorkflowId")) {
					fields.put("ActiveWorkflowId",
							activeWorkflow.getActiveWorkflowId());
				}
				if (protocolFieldNames.contains("ExperimentRecordId")) {
					fields.put("ExperimentRecordId",
							experimentRecord.getRecordId());
				}
				if (protocolFieldNames.contains("ExperimentId")) {
					fields.put("ExperimentId",
							experimentFields.get("ExperimentId"));
				}
				if (protocolFieldNames.contains("ExperimentType")) {
					fields.put("ExperimentType",
							experimentRecord.getDataTypeName());
				}
				fields.putAll(defaultELnFieldValues);

				collectiveNewProtocolFieldMaps.add(fields);

				// Groups the new field maps by sample ID. sampleIdsToQuery gets each ID once, in
				// first-seen order, and that order later aligns the parents with their field-map
				// lists.
				if (newProtocolFieldsBySampleId.containsKey(sampleId)) {
					newProtocolFieldsBySampleId.get(sampleId).add(fields);
				} else {
					List<Map<String, Object>> fieldsList = new ArrayList<Map<String, Object>>();
					sampleIdsToQuery.add(sampleId);
					fieldsList.add(fields);
					newProtocolFieldsBySampleId.put(sampleId, fieldsList);
				}
			}
		}
		// Loads the parent records in one query, matching the identifier field against all the
		// collected IDs. The data type and field names are upper-cased to form the column
		// reference.
		List<DataRecord> parentSamples = dataRecordManager.queryDataRecords(
				containerElementDataType, drum.asWhereClause(
						containerElementDataType.toUpperCase() + "."
								+ containerElementIdentifier.toUpperCase(),
						sampleIdsToQuery), user);
		List<DataRecordMapPair> parentSamplePairs = DataRecordMapPair
				.toDataRecordMapPairList(parentSamples, managerContext);

		Map<String, DataRecordMapPair> parentSamplePairsBySampleId = new HashMap<String, DataRecordMapPair>();
		for (DataRecordMapPair parentSamplePair : parentSamplePairs) {
			parentSamplePairsBySampleId.put((String) parentSamplePair.get(
					containerElementIdentifier), parentSamplePair);
		}

		if (!newProtocolFieldsBySampleId.isEmpty()) {
			List<DataRecord> parentSamplesInOrder = new ArrayList<DataRecord>();
			List<List<Map<String, Object>>> fieldMapsListsInOrder = new ArrayList<List<Map<String, Object>>>();
			// Walks the IDs in query-list order so that parentSamplesInOrder and
			// fieldMapsListsInOrder line up index by index, as addChildren expects.
			for (Object sampleId : sampleIdsToQuery) {
				DataRecordMapPair parentSamplePair = parentSamplePairsBySampleId
						.get(sampleId);
				parentSamplesInOrder.add(parentSamplePair.getDataRecord());

				List<Map<String, Object>> fieldMaps = newProtocolFieldsBySampleId
						.get(sampleId);
				for (Map<String, Object> fieldMap : fieldMaps) {
					// The parent's OtherSampleId, when present, is copied onto every new record
					// created under that parent.
					Object otherSampleId = parentSamplePair
							.get("OtherSampleId");
					if (otherSampleId != null) {
						fieldMap.put("OtherSampleId", otherSampleId);
					}
				}
				fieldMapsListsInOrder.add(fieldMaps);
			}

			// addChildren returns one list of new records per parent. These are flattened into a
			// single list for attaching.
			List<DataRecord> newProtocolRecords = ListUtils
					.flattenListKeepDuplicates(dataRecordManager
							.addChildren(poolingDataType,
									parentSamplesInOrder,
									fieldMapsListsInOrder, user));
			// New records go into the detail table entry in notebook mode. In workflow mode they
			// are attached to the task and added to attachedProtocolRecords, so the create-task
			// reattachment below includes them.
			if(isELN()) {
				notebookExperiment.addRecordsToTableEntry((ExperimentTableEntry)protocolEntry, newProtocolRecords, user);
			} else {
				tum.attachRecordsToTask(newProtocolRecords);
				attachedProtocolRecords.addAll(newProtocolRecords);
			}
			
		}

		String taskOptionValue = TagUtilities.getTaskOptionValue(
				PoolMakerTag.POOL_MAKER, taskOptions);
		// Only when the not-required-to-assign-all tag is on can samples left without a pool lead
		// to the unpooled-samples prompt. The candidate list combines the attached samples with
		// the queried parents.
		if (TagUtilities
				.isTaskKeyInTask(
						PoolMakerNotRequiredToAssignAllSamplesTag.POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES,
						taskOptions)) {
			// Unassigned samples are handled here
			List<DataRecordMapPair> combinedSampleMapPairList = DataRecordMapPair
					.toDataRecordMapPairList(attachedSampleRecords,
							managerContext);
			combinedSampleMapPairList.addAll(parentSamplePairs);
			attachedProtocolRecordFields.addAll(collectiveNewProtocolFieldMaps);
			processUnassignedSamples(containerElementDataType,
					combinedSampleMapPairList, assignmentsBySampleRecordIds,
					protocolFieldDefMan, taskOptions);
		}

		// With an assign or auto-assign pool option, the create task's attachments are all
		// replaced by the current full set of detail records, including the ones just created.
		if (!isELN() && createTask != null
				&& (PoolMakerTag.ASSIGN_POOLS.matches(taskOptionValue) || PoolMakerTag.AUTO_ASSIGN_POOLS
						.matches(taskOptionValue))) {
			List<DataRecord> createTaskAttachments = createTask
					.getAttachedDataRecords(user);
			TaskUtilManager.removeTaskAttachments(createTask,
					DataRecordUtilManager.getRecordIds(createTaskAttachments));
			TaskUtilManager.attachRecordsToTask(createTask,
					attachedProtocolRecords);
		}
		logInfo("Returning...");
		return true;

	}

	/**
	 * Walks the related entries in order and returns the first Sample or Plate entry that is not a
	 * plugin entry, or null if none qualifies. A detail table carrying the CONSUMABLE TRACKING
	 * option is first swapped for the first Sample form or table entry that depends on it. The
	 * detail table is skipped if no such entry exists.
	 */
	ExperimentEntry retrieveSamplesEntry(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment)
			throws RemoteException, ServerException {

		List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
		for (Long relatedEntry : relatedEntries) {

			ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
			
			Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(potentialSampleOrPlateEntry,
					user);

			if (potentialSampleOrPlateEntry instanceof ExperimentTableEntry && 
					"ELNExperimentDetail".equals(((ExperimentTableEntry)potentialSampleOrPlateEntry).getEnbBaseDataType()) && 
					potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {
				Set<ExperimentEntry> dependentEntries = ((ElnEntryManager)getManager(ElnEntryManager.class)).getEntriesDependOnThisEntry(notebookExperiment, potentialSampleOrPlateEntry);
				potentialSampleOrPlateEntry= dependentEntries.stream()
						.filter(dep -> dep instanceof ExperimentFormEntry || dep instanceof ExperimentTableEntry)
						.filter(dep -> "Sample".equals(dep.getDataTypeName())).findFirst().orElse(null);
				if (potentialSampleOrPlateEntry == null) {
					continue;
				}
			}

			// Sample is compared case-sensitively, while Plate ignores case.
			if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName())
					|| "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
				if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
					continue;
				}
				return potentialSampleOrPlateEntry;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first related entry whose data type name starts with ELNSample, or null when
	 * none does.
	 */
	ExperimentEntry retrieveSampleDetailsEntry(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment)
			throws RemoteException, ServerException {

		List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
		for (Long relatedEntry : relatedEntries) {

			ExperimentEntry potentialSampleDetailsEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);

			if (potentialSampleDetailsEntry.getDataTypeName().startsWith("ELNSample")) {
				return potentialSampleDetailsEntry;
			}
		}
		return null;
	}
	

	// Collect default values from the entry options for ELN only
	private Map<String, Object> setDefaultValuesForELNDetails(Map<String, String> options) throws Exception
	{
		// The target and source field names are found by the create-aliquot tags on the detail
		// data type's field definitions. The loop takes the first tag that matches each
		// definition.
		Collection<VeloxFieldDefinition<?>> fieldDefs = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(protocolEntry.getDataTypeName()).getVeloxFieldDefinitionMap(user).values();

		String outputDataTypeField_targetMass = "";
		String outputDataTypeField_targetConcentration = "";
		String outputDataTypeField_targetVolume = "";
		String outputDataTypeField_sourceVolumeToUse = "";
		String outputDataTypeField_sourceMassToUse = "";
		
		for (VeloxFieldDefinition<?> def : fieldDefs) {
			String tag = def.getTag();
			
			if (CreateAliquotsTag.ALIQUOT_TARGET_MASS.matches(tag)) {
				outputDataTypeField_targetMass = def.getDataFieldName();
			} else if (CreateAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.matches(tag)) {
				outputDataTypeField_targetConcentration = def.getDataFieldName();
			} else if (CreateAliquotsTag.ALIQUOT_TARGET_VOLUME.matches(tag)) {
				outputDataTypeField_targetVolume = def.getDataFieldName();
			} else if (CreateAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.matches(tag)) {
				outputDataTypeField_sourceVolumeToUse = def.getDataFieldName();
			} else if (CreateAliquotsTag.ALIQUOT_SOURCE_MASS_TO_USE.matches(tag)) {
				outputDataTypeField_sourceMassToUse = def.getDataFieldName();
			}
		}
		
		Map<String, Object> addedValues = new HashMap<String, Object>();
		String defaultTargetConcentration = options.get("TARGET CONCENTRATION");
		if (StringUtils.isNotBlank(defaultTargetConcentration)) {
			// Each option value is parsed with Double.parseDouble, so a value that is not numeric
			// throws NumberFormatException and stops the run.
			Double parsedDouble = Double.parseDouble(defaultTargetConcentration);
			addedValues.put(outputDataTypeField_targetConcentration, parsedDouble);
		}
		String defaultTargetVolume = options.get("TARGET VOLUME");
		if (StringUtils.isNotBlank(defaultTargetVolume)) {
			Double parsedDouble = Double.parseDouble(defaultTargetVolume);
			addedValues.put(outputDataTypeField_targetVolume, parsedDouble);
		}
		String defaultTargetMass = options.get("TARGET MASS");
		if (StringUtils.isNotBlank(defaultTargetMass)) {
			Double parsedDouble = Double.parseDouble(defaultTargetMass);
			addedValues.put(outputDataTypeField_targetMass, parsedDouble);
		}

		String defaultSourceVolumeToUse = options.get("SOURCE VOLUME TO REMOVE");
		if (StringUtils.isNotBlank(defaultSourceVolumeToUse)) {
			Double parsedDouble = Double.parseDouble(defaultSourceVolumeToUse);
			addedValues.put(outputDataTypeField_sourceVolumeToUse, parsedDouble);
		}
		// The source mass is written into the source mass field. When no target mass option is
		// given, it also becomes the target mass. For example, SOURCE MASS 5 with no TARGET MASS
		// sets both fields to 5.0.
		String defaultSourceMassToUse = options.get("SOURCE MASS");
		if (StringUtils.isNotBlank(defaultSourceMassToUse)) {
			Double parsedDouble = Double.parseDouble(defaultSourceMassToUse);
			addedValues.put(outputDataTypeField_sourceMassToUse, parsedDouble);

			// also use it as the target mass if none was given
			if (StringUtils.isBlank(defaultTargetMass)) {
				addedValues.put(outputDataTypeField_targetMass, parsedDouble);
			}
		}

		return addedValues;
	}

	/**
	 * Returns <code>true</code> if there are any problems with the pooling
	 * information.
	 */
	private boolean hasErrors(List<PoolMakerAssignment> poolMakerAssignments)
			throws RemoteException, CancelException, ServerException {
		// Every problem is reported through displayError before returning, rather than stopping at
		// the first one.
		boolean error = false;
		Map<String, List<PoolMakerAssignment>> assignmentsByLocation = new HashMap<String, List<PoolMakerAssignment>>();
		Map<String, Set<String>> indexTagsByLocation = new HashMap<String, Set<String>>();
		// Groups the assignments by destination and checks the comma-separated index tags per
		// destination. For example, an assignment with tags X,Y at A1 followed by one with Y,Z at
		// A1 reports Y as a duplicate. Blank tags are skipped, and the check is off when
		// disableDuplicateIndexCheck is set.
		for (PoolMakerAssignment assignment : poolMakerAssignments) {
			String destinationLocation = assignment.getDestinationLocation();
			if (assignmentsByLocation.containsKey(destinationLocation)) {
				assignmentsByLocation.get(destinationLocation).add(assignment);
			} else {
				List<PoolMakerAssignment> assignments = new ArrayList<PoolMakerAssignment>();
				assignments.add(assignment);
				assignmentsByLocation.put(destinationLocation, assignments);
			}
			List<String> indexTagList = Arrays.asList(assignment
					.getIndexTag().split(","));
			if (indexTagsByLocation.containsKey(destinationLocation)) {
				for (String indexTag : indexTagList) {
					if (StringUtils.isBlank(indexTag)) {
						continue;
					}

					if (indexTagsByLocation.get(destinationLocation).contains(
							indexTag)
							&& !disableDuplicateIndexCheck) {
						displayError("Invalid Pooling: Destination location "
								+ destinationLocation
								+ " has duplicate index tag " + indexTag + ".");
						error = true;
					} else {
						indexTagsByLocation.get(destinationLocation).add(indexTag);
					}
				}
			} else {
				Set<String> indexTags = new HashSet<String>();
				indexTags.addAll(indexTagList);
				indexTagsByLocation.put(destinationLocation, indexTags);
			}
		}
		// The columnwise rule applies only when the ENFORCE COLUMNWISE option is present.
		if (taskOptions
				.containsKey("ENFORCE COLUMNWISE")) {
			if (!areSamplesFilledColumnwise(assignmentsByLocation)) {
				displayError("Invalid Pooling: Please make sure the plate is filled column-wise with no skipped wells.");
				error = true;
			}
		}
		return error;
	}
	
	/*
	 * Return true if the experiment has samples only in columns fully filled,
	 * starting in A and finishing anywhere; starting from the first column.
	 */
	private boolean areSamplesFilledColumnwise(Map<String, List<PoolMakerAssignment>> thePools) {
		boolean valid = true;
		boolean emptyWellFoundYet = false;
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 1; i <= 12; i++) {
			for (int j = 0; j < 7; j++) {
				String well = String.valueOf(alphabet.charAt(j))
						+ String.valueOf(i);
				List<PoolMakerAssignment> wellAssignments = thePools.get(well);
				int samplesInWell = wellAssignments == null ? 0 : wellAssignments.size();
				if (samplesInWell > 0) {
					if (emptyWellFoundYet) {
						valid = false;
					}
				} else {
					emptyWellFoundYet = true;
				}
			}
		}
		return valid;
	}

	private void processUnassignedSamples(
			String containerElementDataType,
			List<DataRecordMapPair> allSamplesOnTask,
			Map<Long, List<PoolMakerAssignment>> assignmentsBySampleRecordIds,
			FieldDefinitions poolingFieldDefs,
			Map<String, String> taskOptions) throws RemoteException,
			ServerException, FilterException, WorkflowException, NotFound,
			IoError, AlreadyExists, CancelException {
		// Samples are keyed by their RecordId field value, which is the key the assignment map
		// uses. Any sample with no assignment list, or an empty one, becomes a removal candidate.
		Map<Object, DataRecordMapPair> sampleIdToSampleMapPair = DataRecordMapPair
				.toMapFieldAndPair(allSamplesOnTask, "RecordId");
		List<DataRecordMapPair> selectedSamplePairsForRemoval = new ArrayList<DataRecordMapPair>();
		for (Object sampleRecId : sampleIdToSampleMapPair.keySet()) {
			List<PoolMakerAssignment> assignments = assignmentsBySampleRecordIds
					.get(sampleRecId);
			if (assignments == null || assignments.isEmpty()) {
				selectedSamplePairsForRemoval.add(sampleIdToSampleMapPair
						.get(sampleRecId));
			}
		}

		String taskOptionValue = TagUtilities
				.getTaskOptionValue(
						PoolMakerNotRequiredToAssignAllSamplesTag.POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES,
						taskOptions);
		DataTypeDefinition dataTypeDef = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(containerElementDataType);
		
		// The dialog text falls back to the raw data type name, and to that name plus "s" for the
		// plural, when the definition or its display names are missing.
		String displayName = dataTypeDef != null ? dataTypeDef.getDisplayName() : null;
		String pluralDisplayName = dataTypeDef != null ? dataTypeDef.getPluralDisplayName() : null;
		
		if (displayName == null) {
			displayName = containerElementDataType;
		}
		displayName = displayName.trim();
		
		if (pluralDisplayName == null) {
			pluralDisplayName = containerElementDataType + "s";
		}
		pluralDisplayName = pluralDisplayName.trim();

		// The prompt appears only when some samples are unpooled and the tag value asks to remove
		// unpooled samples. Otherwise unpooled samples stay on the workflow without a question.
		if (!selectedSamplePairsForRemoval.isEmpty()
				&& !StringUtils.isBlank(taskOptionValue)
				&& PoolMakerNotRequiredToAssignAllSamplesTag.REMOVE_UNPOOLED_SAMPLES
						.matches(taskOptionValue)) {

			final int REMOVE_UNPOOLED = 0;
			final int CANCEL = 2;
			String[] optionsArray = {
					"Remove Unpooled " + pluralDisplayName + " From Workflow",
					"Keep Unpooled " + pluralDisplayName, "Cancel" };
			int selection = clientCallback.showOptionDialog("Unpooled " + pluralDisplayName + " Found",
					"Some " + pluralDisplayName.toLowerCase() + " were not assigned to a pool. Please select an action:",
					optionsArray, REMOVE_UNPOOLED);

			// Choosing index 1, keep, matches no case and leaves the samples as they are. Cancel
			// throws CancelException, which ends the submission.
			switch (selection) {
			case REMOVE_UNPOOLED:
				new DropSamplesFromWorkflowManager(managerContext)
						.processDroppedSamples(allSamplesOnTask,
								selectedSamplePairsForRemoval);
				break;
			case CANCEL:
				throw new CancelException("User cancelled the submission of " + displayName.toLowerCase() + " pooling.");
			}
		}
	}

	/**
	 * Returns null for a null entry. If the current entry's step covers the SampleDetails type,
	 * its own entry is returned. Otherwise the result is the first dependent step in the active
	 * protocol whose entry data type name contains ELNSampleDetail_, or null if there is none.
	 */
	ExperimentEntry retrieveProtocolEntry(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment)
			throws Throwable {
		if(thisEntry == null) {
			return null;
		}
		EntryStepImpl step = new EntryStepImpl(notebookExperiment, experimentEntry, getExemplarContext());
		
		if(step.getDataTypeNames().contains("SampleDetails")) {
			return step.getSource();
		}
		
		Collection<Step> dependantSteps = ((Protocol)getExemplarContext().get(Protocol.ACTIVE_PROTOCOL)).getDependentSteps(step);
		
		
		for (Step dependantEntry : dependantSteps) {

			ExperimentEntry potentialSampleDetailsEntry = ((EntryStepImpl)dependantEntry).getSource();

			if (potentialSampleDetailsEntry.getDataTypeName().contains("ELNSampleDetail_")) {
				return potentialSampleDetailsEntry;
			}
		}
		return null;
	}

}
