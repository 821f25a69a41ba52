package com.renlavex.plugin.workflows.indexmaker;

import com.google.common.collect.Sets;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.PopupType;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.Task;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;
import com.renlavex.gwt.client.csp.data.manager.CspDataCacheManager;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.eln.impl.ElnNotebookManagerImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.protocol.ProtocolCacheManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator.RecordModelComparableFieldComparator;
import com.renlavex.sapio.commons.exemplar.report.CustomReportUtil;
import com.renlavex.generic.recordmodels.IlluminaNextGenConfigModel;
import com.renlavex.generic.recordmodels.IndexAssignmentBatchModel;
import com.renlavex.generic.recordmodels.IndexAssignmentModel;
import com.renlavex.generic.recordmodels.IndexBarcodeModel;
import com.renlavex.sapio.commons.recordmodels.ngs.RequestModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioclientpluginutils.customcolumns.CustomColumnConfigurationHelper;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.AdditionalColumnDataTag;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.DefaultColumnDataTag;
import com.renlavex.sapioclientpluginutils.utilities.PluginTaskToolbarButtonUtils;
import com.renlavex.sapioelnutils.exception.ELNException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataTypeException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.IndexMakerUtilities;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.collections.CollectionUtils;
import com.renlavex.sapioutils.shared.utilities.comparator.FieldMapComparator;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.multiplexing.AttachIndexAssignmentsTag;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;
import com.renlavex.veloxclientpluginutils.utilities.DataRecordSortUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state. run() assigns the step, the four record-model managers and the protocol
 * cache. getIndiciesOfType, filterByMultiplex, convertToRecordModel, autoAssignByWellPosition,
 * getPreviousAssignments and getIndexTypeWithUserPrompt read those fields, so they only work after
 * run has set them; getIndexMapForBatch fetches its own managers instead.
 */
public class RetrieveData extends DefaultGenericPlugin {
	/**
	 * Data type of the index records; autoAssignByWellPosition queries it by IndexType, and
	 * getIndexTypeWithUserPrompt reads its IndexType values by report when no type is configured.
	 */
	private static final String INDEX_ASSIGNMENT = "IndexAssignment";
	/**
	 * BY_WELL and BY_BATCH are the only non-empty results of getAutorunTagType and the case labels
	 * of the auto-assign switch in run; any other value skips auto-assignment.
	 */
	private static final String BY_WELL = "By Well";
	private static final String BY_BATCH = "By Batch";

	/**
	 * Step taken from the exemplar context in run; its options are the task options every tag
	 * helper reads, and its isAvailable gates auto-assignment.
	 */
	private Step activeStep = null;
	private RecordModelManager recMan;
	private RecordModelInstanceManager instMan;
	private RecordModelRelationshipManager relMan;
	private RecordModelExemplarAncestorManager ancMan;
	private ProtocolCacheManager cacheMan;
	public static final String INDEX_ASSIGNMENT_BATCH_LAST_USED = "LastUsed"; // This needs to
																				// match the
																				// name of the field
																				// indicating which
																				// batch is marked
																				// as last used!!


	@SuppressWarnings("unchecked")
	@Override
	protected PluginResult run() throws Throwable {
		logInfo("Retrieving data for indexing maker...");

		// Used further down only to read each parent plate's PlateWellCnt as its enum display
		// string.
		DataRecordUtilManager dataRecordUtilManager = new DataRecordUtilManager(managerContext);
		// Assign the shared manager fields before anything else, because the helper calls below
		// read them.
		this.recMan = (RecordModelManager) getManager(RecordModelManager.class);
		this.instMan = this.recMan.getInstanceManager();
		this.relMan = this.recMan.getRelationshipManager();
		this.ancMan = (RecordModelExemplarAncestorManager) this.recMan
				.getModelManager(RecordModelExemplarAncestorManager.class);
		// Protocol cache keyed by notebook protocol and entry step; run keeps the per-user
		// ancestry-warning flag in it and getIndexTypeWithUserPrompt keeps the chosen index type.
		this.cacheMan = (ProtocolCacheManager) getManager(ProtocolCacheManager.class);

		this.activeStep = (Step) this.exemplarContext.get(Step.ACTIVE_STEP);

		Task task = null;
		// activeStep is dereferenced in both modes, so the context must always carry an active
		// step; its options drive every tag check below.
		Map<String, String> taskOptions = activeStep.getOptions();
		String inputDataType = "";
		String outputDataType = "";

		// With a workflow task the input and output types come from the task; without one they are
		// fixed to IndexAssignment in and IndexBarcode out, which matches getPreviousAssignments
		// reading IndexBarcode children directly in that mode.
		if (this.activeTask != null) {
			task = this.activeTask.getTask();

			inputDataType = task.getInputDataTypeName();
			outputDataType = task.getDataTypeName();
		} else { // For Service
			inputDataType = "IndexAssignment";
			outputDataType = "IndexBarcode";
		}

		// Both flags may be set; then the additional-column tag's configuration string is the one
		// read further down, while the default flag is still passed to the helper and returned.
		boolean useCustomColumnConfiguration = TagUtilities
				.isTaskKeyInTask(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions);
		boolean useDefaultColumnConfiguration = TagUtilities
				.isTaskKeyInTask(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions);

		// Input
		List<RecordModel> inputDataTypeDataRecords = new ArrayList<>();
		// Task mode uses exactly the records attached to the task; service mode queries every
		// input record whose IndexType is among the types named in the attach-index tag.
		if (this.activeTask != null) {
			// Populate inputDataTypeDataRecords
			inputDataTypeDataRecords = instMan
					.addExistingRecords(this.activeTask.getAttachedDataRecords(inputDataType, this.user));
		} else {
			// for use in background service mode
			inputDataTypeDataRecords = getIndiciesOfType(taskOptions, inputDataType);
		}

		// True only when the attach-index tag key's first regex group is non-blank; it also adds
		// the plexing wording to the service-mode validation error further down.
		boolean byMultiplex = isByMultiplex(taskOptions);
		// In service mode, restrict the indexes to those allowed by the multiplex instructions if the tag asks for it
		if (byMultiplex && this.activeTask == null) {
			// The filter returns either a trimmed list or, when no configuration records exist,
			// the wrapped list unchanged; either way the result replaces the input records, so
			// grouping, validation and sort positions see only the kept indexes.
			inputDataTypeDataRecords = new ArrayList<>(
					filterByMultiplex(instMan.wrapList(inputDataTypeDataRecords, IndexAssignmentModel.class)));
		}

		// Field maps of the input records in the same order; the key renames below are applied to
		// these maps, and they are what gets grouped by IndexType and returned.
		List<Map<String, Object>> inputDataTypeDataRecords_fields = RecordModelUtil
				.getClonedFieldsList(inputDataTypeDataRecords);

		// get an assigned item id as set by another plugin and convert keys for fields
		boolean useAssignedItemIdsInsteadOfGeneratingThem = false;
		// Name of the first input field whose tag, spaces removed, contains the marker, or an
		// empty string when no field has it.
		String assignedItemIdDataFieldName = getTaggedFieldFromDataType(inputDataType, "<!--ASSIGNEDITEMID-->");
		if (!assignedItemIdDataFieldName.trim().equals("")) { // Found a field in input data type that is tagged as
																																			// an AssignedItemId
			useAssignedItemIdsInsteadOfGeneratingThem = true;
			//replace AssignedItemIdDataFieldName, with a normal "AssignedItemId" name
			for (Map<String, Object> fields : inputDataTypeDataRecords_fields) {
				// Moves the tagged field's value under the fixed key AssignedItemId; a map without
				// the tagged field gets a null under the new key, since remove returns null.
				fields.put("AssignedItemId", fields.remove(assignedItemIdDataFieldName));
			}
		}

		// get an assigned item color as set by another plugin and convert keys for
		// fields
		boolean useAssignedItemColorInsteadOfGeneratingThem = false;
		// Same rename for the color-code marker, producing the AssignedItemColor key; both flags
		// are returned so the caller knows whether the renamed keys are present.
		String assignedItemColorDataFieldName = getTaggedFieldFromDataType(inputDataType, "<!--PROTOCOLASSIGNINGGUIINPUTRECORDCOLORCODE-->");
		if (!assignedItemColorDataFieldName.trim().equals("")) { // Found a field in input data type that is tagged as
																																			// an AssignedItemColorcode
			useAssignedItemColorInsteadOfGeneratingThem = true;
			//replace AssignedItemColorDataFieldName, with a normal "AssignedItemColor" name
			for (Map<String, Object> fields : inputDataTypeDataRecords_fields) {
				fields.put("AssignedItemColor", fields.remove(assignedItemColorDataFieldName));
			}
		}

		// Get Samples and PlateWells
		List<RecordModel> allAttachedSamples = new ArrayList<>(); // Should look like [Sample A, Sample B, PW C, PW D]
		// Task mode takes the attached Sample records, which can include plate wells; samples and
		// plate wells are separated later by whether a record has a Plate parent, not by type.
		if (this.activeTask != null) {
			allAttachedSamples = instMan.addExistingRecords(this.activeTask.getAttachedDataRecords("Sample", this.user));
		} else {
			// The first related Sample or Plate entry supplies the samples. The fallback below
			// runs only when that yields nothing and the entry has no related entries at all, so
			// an entry related only to other types gets no samples.
			List<RecordModel> samples = retrieveSamplesFromRelatedEntry(experimentEntry, notebookExperiment, exemplarContext);
			if (IterableUtil.isBlank(samples)
					&& IterableUtil.isBlank(experimentEntry.getRelatedEntryIdList())) { // Looks for Sample from previous
																																							// entry
				ExperimentEntry sampleOrPlateEntry = ((ElnEntryManager) getManager(ElnEntryManager.class))
						.getPreviousEntryForDataTypes(Sets.newHashSet("Sample","Plate"),
								experimentEntryPosition.getNotebookExperimentTabId(), experimentEntryPosition.getOrder(),
								this.notebookExperiment);
				// getPreviousEntryForDataTypes searches relative to this entry's tab and order;
				// null means no earlier Sample or Plate entry, and samples stay empty.
				if (sampleOrPlateEntry != null) {
					// Records the found entry as this entry's only related entry and saves it, so
					// later runs find it through retrieveSamplesFromRelatedEntry;
					// filterByMultiplex already ran above using the entries related before this
					// link.
					experimentEntry.setRelatedEntryIdList(Arrays.asList(sampleOrPlateEntry.getExperimentEntryId()));
					notebookExperiment.setExperimentEntry(experimentEntry, user);
					List<DataRecord> sampleOrPlateRecords = notebookExperiment
							.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user);
					Collection<DataRecord> attachedSampleRecords;
					// A Sample entry's records are used as they are; for a Plate entry the plate
					// wells from HTPoolingUtility are preferred, and only when there are none are
					// the Sample children of the plates used, with duplicates removed.
					if ("Sample".equalsIgnoreCase(sampleOrPlateEntry.getDataTypeName())) {
						attachedSampleRecords = sampleOrPlateRecords;
					} else {
						Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility
								.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
						if (!ListUtil.isBlank(attachedPlateWellRecords)) {
							attachedSampleRecords = attachedPlateWellRecords;
						} else {
							attachedSampleRecords = ListUtil.concatUniqueCopy(dataRecordManager
									.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
						}
					}
					// Leaves samples unchanged when nothing was found, so allAttachedSamples can
					// end up empty.
					if (!IterableUtil.isBlank(attachedSampleRecords)) {
						samples = instMan.addExistingRecords(attachedSampleRecords);
					}
				}
			}
			if (!IterableUtil.isBlank(samples)) {
				allAttachedSamples.addAll(samples);
			}
		}

		// Preloads Plate parents, output-type children of the samples, Sample ancestors and then
		// the output-type children of every ancestor, so the ancestry filter and plate split below
		// read loaded relations; ancestors must be loaded before their children can be gathered.
		this.relMan.loadParents(allAttachedSamples, "Plate");
		this.relMan.loadChildren(allAttachedSamples, outputDataType);

		ancMan.loadAncestors(allAttachedSamples, "Sample");
		this.relMan.loadChildren(CollectionUtils.flattenCollectionRemoveDuplicates(
				RecordModelUtil.getFromAll(allAttachedSamples, ExemplarAncestors.ofType("Sample"))), outputDataType);
		
		boolean setThrown = false;
		// In service mode warnings are shown only when the entry step is available; task mode
		// always treats it as available.
		boolean available = this.activeTask==null?new EntryStepImpl(this.notebookExperiment, this.experimentEntry, this.exemplarContext).isAvailable():true;
		// Per-user flag cached on the protocol and entry step under the username plus
		// "ancestryError"; once set, later service-mode runs remove the same samples without
		// warning. A missing value counts as not yet warned.
		Boolean hasThrownWarning = this.activeTask == null
				? (Boolean) cacheMan.getObject(new NotebookProtocolImpl(this.notebookExperiment, this.exemplarContext),
						new EntryStepImpl(this.notebookExperiment, this.experimentEntry, this.exemplarContext),
						this.user.getUsername() + "ancestryError")
				: Boolean.FALSE;
		if (hasThrownWarning == null) {
			hasThrownWarning=false;
		}
		
		//filter out any samples that have ancestors that have already been indexed 
		Iterator<RecordModel> iterator = allAttachedSamples.iterator();
		while(iterator.hasNext()) {
			RecordModel sample = iterator.next();
			Collection<RecordModel> ancestorSamples = sample.get(ExemplarAncestors.ofType("Sample"));
			if (!CollectionUtils.flattenCollectionRemoveDuplicates(
					RecordModelUtil.getFromAll(ancestorSamples, Children.ofType(outputDataType))).isEmpty()) {
				// The flag is not updated inside the loop, so one run can warn once per removed
				// sample; only service mode records that a warning was shown.
				if (!hasThrownWarning && available) {
					displayWarning("Sample " + sample.getField("DataRecordName") + " cannot be indexed: There is a Sample in its ancestry that contains an Index. Sample being removed.");
					setThrown = this.activeTask == null;
				}
				iterator.remove();
			}
		}
		// Stored after the loop so every sample removed in this run still produced its warning.
		if (setThrown) {
			cacheMan.setObject(new NotebookProtocolImpl(this.notebookExperiment, this.exemplarContext), new EntryStepImpl(this.notebookExperiment, this.experimentEntry, this.exemplarContext), this.user.getUsername() + "ancestryError", true);
		}
		
		List<RecordModel> sampleDataTypeDataRecords = new ArrayList<>();
		List<RecordModel> plateWellDataTypeDataRecords = new ArrayList<>();
		Map<Long, RecordModel> correspondingPlateMap = new HashMap<>();
		// A record with any Plate parent is treated as a plate well, and its first Plate parent is
		// kept by record id for the container step; everything else is a plain sample. Order
		// within each group follows allAttachedSamples.
		for (int i = 0; i < allAttachedSamples.size(); i++) {
			List<RecordModel> plateParentsList = new ArrayList<>(
					allAttachedSamples.get(i).get(Parents.ofType("Plate")));

			if (plateParentsList.size() > 0) { // Plate Well
				plateWellDataTypeDataRecords.add(allAttachedSamples.get(i));
				correspondingPlateMap.put(allAttachedSamples.get(i).getRecordId(), plateParentsList.get(0));
			} else { // Sample
				sampleDataTypeDataRecords.add(allAttachedSamples.get(i));
			}
		}

		List<Map<String, Object>> sampleDataTypeDataRecords_fields = new ArrayList<>();
		CustomColumnConfigurationHelper customColumnConfigHelper = new CustomColumnConfigurationHelper(managerContext);

		// Without either column tag the full field maps are used; otherwise the configuration
		// string is taken from whichever tag is present, the additional-column tag first, and the
		// helper builds maps for the configured Sample columns.
		if (!useCustomColumnConfiguration && !useDefaultColumnConfiguration) {
			// Do it the normal way
			sampleDataTypeDataRecords_fields = RecordModelUtil.getClonedFieldsList(sampleDataTypeDataRecords);
		} else {
			// CustomColumn
			String customColumnConfigString = taskOptions.get(useCustomColumnConfiguration
					? TagUtilities.getTaskOptionKey(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions)
					: TagUtilities.getTaskOptionKey(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions));
			sampleDataTypeDataRecords_fields = customColumnConfigHelper.getCustomColumnFieldsFromRecords(
					customColumnConfigString, RecordModelUtil.getDataRecordList(sampleDataTypeDataRecords), "Sample",
					useDefaultColumnConfiguration);
		}

		List<Map<String, Object>> plateWellDataTypeDataRecords_fields = new ArrayList<>();

		// Plate wells go through the same helper as Sample; the container loop pairs these maps
		// with plateWellDataTypeDataRecords by position, so there must be one map per record in
		// the same order.
		if (!useCustomColumnConfiguration && !useDefaultColumnConfiguration) {
			// Do it the normal way
			plateWellDataTypeDataRecords_fields = RecordModelUtil.getClonedFieldsList(plateWellDataTypeDataRecords);
		} else {
			// CustomColumn
			String customColumnConfigString = taskOptions.get(useCustomColumnConfiguration
					? TagUtilities.getTaskOptionKey(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions)
					: TagUtilities.getTaskOptionKey(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions));
			plateWellDataTypeDataRecords_fields = customColumnConfigHelper.getCustomColumnFieldsFromRecords(
					customColumnConfigString, RecordModelUtil.getDataRecordList(plateWellDataTypeDataRecords), "Sample",
					useDefaultColumnConfiguration);
		}
		// Containers returned to the caller: storage units referenced by plain samples first, then
		// one entry per distinct plate of the plate wells.
		List<Map<String, Object>> storedContainer_fields = new ArrayList<>();

		List<RecordModel> storageUnitsToGetFieldsFrom = new ArrayList<>();
		List<String> storageLocationBarcodesAccountedFor = new ArrayList<>();
		// Each distinct non-blank StorageLocationBarcode triggers one StorageUnit query on
		// StorageUnitId, with the value escaped by ReportTerm.escapeValue, so three samples in one
		// box cost one query. Only the first match is kept, and a barcode with no unit adds
		// nothing.
		for (Map<String, Object> sampleFields : sampleDataTypeDataRecords_fields) {
			Object storageLocationBarcodeObj = sampleFields.get("StorageLocationBarcode");
			if (storageLocationBarcodeObj != null) {
				String storageLocationBarcode = String.valueOf(storageLocationBarcodeObj);
				if (!storageLocationBarcode.trim().equals("") && !storageLocationBarcodesAccountedFor.contains(storageLocationBarcode)) {
					storageLocationBarcodesAccountedFor.add(storageLocationBarcode);
					List<RecordModel> storageUnitQuery = instMan.addExistingRecords(this.dataRecordManager.queryDataRecords("StorageUnit","STORAGEUNIT.STORAGEUNITID = '"+ReportTerm.escapeValue(storageLocationBarcode)+"'", this.user));
					if (storageUnitQuery.size() > 0) {
						storageUnitsToGetFieldsFrom.add(storageUnitQuery.get(0));
					}
				}
			}
		}
		storedContainer_fields.addAll(RecordModelUtil.getClonedFieldsList(storageUnitsToGetFieldsFrom));

		List<Map<String, Object>> platesToGetFieldsFrom = new ArrayList<>();
		List<String> plateIdsAccountedFor = new ArrayList<>();
		// Position in plateWellDataTypeDataRecords_fields, advanced in step with the records so
		// each well edits its own map.
		int plateWellIndex = 0;
		for (RecordModel plateWellDataRecord : plateWellDataTypeDataRecords) {
			Map<String, Object> plateWellFields = plateWellDataTypeDataRecords_fields.get(plateWellIndex);

			RecordModel parentPlateRecord = correspondingPlateMap.get(plateWellDataRecord.getRecordId());
			// A copy of the plate's fields, so overwriting PlateWellCnt with its enum display
			// string changes only the returned map.
			Map<String, Object> plateFields = new HashMap<>(parentPlateRecord.getFields());
			String actualPlateWellCntVal = dataRecordUtilManager.getEnumValueString(parentPlateRecord.getDataRecord(),
					"PlateWellCnt");
			plateFields.put("PlateWellCnt", actualPlateWellCntVal);

			// Consolidating plates...
			Object plateIdObj = plateFields.get("PlateId");
			if (plateIdObj != null) {
				String plateId = String.valueOf(plateIdObj);
				if (!plateId.trim().equals("")) {
					// Each well's StorageLocationBarcode is replaced by its plate's PlateId, tying
					// the well to that plate's container entry; a plate with a blank or missing
					// PlateId leaves the well's value alone and is not added as a container.
					plateWellFields.put("StorageLocationBarcode", plateId);
					// Plates are deduplicated by PlateId, so 96 wells of one plate add one
					// container map, taken from the first well seen.
					if (!plateIdsAccountedFor.contains(plateId)) { // Plate hasn't been accounted for yet
						plateIdsAccountedFor.add(plateId);
						platesToGetFieldsFrom.add(plateFields);
					}
				}
			}

			plateWellIndex++;
		}
		storedContainer_fields.addAll(platesToGetFieldsFrom);

		logInfo("Returning...");

		// Positional result: input type, input maps by IndexType, sample and plate-well maps,
		// containers, assignments, ordered custom fields, three flags, field map, toolbar
		// descriptors, sort map, modifiable flag and multi-assignment flag. Inserting or moving an
		// add shifts every later position.
		List<Object> returnSet = new ArrayList<>();
		List<RecordModel> sampleAndPlateWellDataRecords = new ArrayList<>(); // This is to allow us to preload
																															// children for getPreviousAssigments() (more efficient).
		sampleAndPlateWellDataRecords.addAll(sampleDataTypeDataRecords);
		sampleAndPlateWellDataRecords.addAll(plateWellDataTypeDataRecords);

		returnSet.add(inputDataType);
		// return a separate map for each index type
		Map<String, List<Map<String, Object>>> inputDataTypeByType = new HashMap<>();
		// Groups the input maps by their IndexType value, keeping input order within each group; a
		// record without IndexType lands under a null key, which HashMap allows.
		inputDataTypeDataRecords_fields.stream().forEach(fields -> {
			if (!inputDataTypeByType.containsKey(fields.get("IndexType"))) {
				inputDataTypeByType.put((String) fields.get("IndexType"), new ArrayList<>());
			}
			inputDataTypeByType.get(fields.get("IndexType")).add(fields);
		});
		returnSet.add(inputDataTypeByType);
		// Sample maps then plate-well maps, matching the order of sampleAndPlateWellDataRecords
		// above.
		List<Map<String, Object>> samplesAndPlateWellsList = new ArrayList<>();
		samplesAndPlateWellsList.addAll(sampleDataTypeDataRecords_fields);
		samplesAndPlateWellsList.addAll(plateWellDataTypeDataRecords_fields);
		returnSet.add(samplesAndPlateWellsList);
		returnSet.add(storedContainer_fields);
		// Existing assignments keyed by SampleId, each a list of input record ids; in service mode
		// this throws for samples indexed before aliquoting or holding several index children.
		Map<String, List<Long>> assignments = getPreviousAssignments(outputDataType,
				sampleAndPlateWellDataRecords);
		// Only CancelException is caught here, so the validation ELNException below still aborts
		// the run.
		try {
		if (this.activeTask == null) {
			// Service mode checks every existing assignment against the candidate input records;
			// each assigned id not among them adds one error line, and all lines are thrown
			// together.
			List<Long> selectedIndiciesRecordIds = inputDataTypeDataRecords.stream().map(dataRecord -> dataRecord.getRecordId())
					.collect(Collectors.toList());
			
			List<String> errors = new ArrayList<>();
			
			for(String sampleId: assignments.keySet()) {
				List<Long> indexForSample = assignments.get(sampleId);
				for (Long index: indexForSample) {
					if (!selectedIndiciesRecordIds.contains(index)) {
						errors.add("Existing index for sample " + sampleId + " is not an available index choice (not a selected Index Type" + ( byMultiplex ? " or an invalid plexing" : "") + ").");
					}
				}
			}
			if (!errors.isEmpty()) {
				throw new ELNException(exemplarContext,StringUtils.join(errors,"\n"));
			}
			
			// Auto-assignment runs only when fewer samples hold assignments than maps were
			// returned and the step is available; samples already assigned are removed by
			// SampleId, so the auto-assign steps only receive samples without one.
			if (assignments.size() < samplesAndPlateWellsList.size() && activeStep.isAvailable()) { // Not all samples have assignments
				List<SampleModel> samplesToBeAutoAssigned = instMan.wrapList(sampleAndPlateWellDataRecords, SampleModel.class);
				Set<String> assignedSampleIds = assignments.keySet();
				samplesToBeAutoAssigned.removeIf(sample -> assignedSampleIds.contains(sample.getSampleId()));
				
				// The switch has no default, so an empty tag type leaves assignments as they are;
				// the info popup lists the samples whose existing indexes were kept.
				switch (getAutorunTagType(taskOptions)) {
					case BY_BATCH :
						if (!assignments.isEmpty()) { displayInfo("Assigned Indicies were found for the following samples, and have not been auto-assigned:\n"+ StringUtils.join(assignments.keySet(),"\n")); }
						assignments.putAll(autoAssignByBatch(samplesToBeAutoAssigned, taskOptions));
						break;
					case BY_WELL :
						if (!assignments.isEmpty()) { displayInfo("Assigned Indicies were found for the following samples, and have not been auto-assigned:\n"+ StringUtils.join(assignments.keySet(),"\n")); }
						assignments.putAll(autoAssignByWellPosition(samplesToBeAutoAssigned, inputDataTypeDataRecords, taskOptions));
						break;
				}
			}
		}
		} catch (CancelException ce) { 
			// user cancelled the index type selection; continue without auto-assignment
		}
		// Includes any auto-assigned entries; if the index-type prompt was cancelled it holds only
		// the previous assignments.
		returnSet.add(assignments);

		
		// Client-side cache for the Sample and input data types; its field map is returned so the
		// caller has field types for the custom columns.
		List<String> dataTypeInfoToGet = new ArrayList<>(Arrays.asList("Sample", inputDataType));
		CspDataCacheManager clientSideDataTypeManager = CspDataCacheUtils.getDataCacheManager(dataTypeInfoToGet,
				this.dataMgmtServer, this.user);

		List<String> orderedCustomFieldList = new ArrayList<>();
		// With a column tag, the configured fields are added to the user's current Sample layout
		// with display names, field types and color codes, and that layout's table column
		// definitions are then cleared when the cache holds it.
		if (useCustomColumnConfiguration || useDefaultColumnConfiguration) {
			// We have a list of fields
			orderedCustomFieldList = customColumnConfigHelper.getCustomFieldsInOrder();

			Map<String, Map<String, String>> colorCodeMap = customColumnConfigHelper
					.getColorCodesForAddedCustomFields();
			// Rebuilds the color codes as nested HashMaps, the concrete types passed to
			// addDataFieldsToLayout; keys come from a key set, so the merge function never sees
			// duplicates.
			HashMap<String, HashMap<String, String>> colorCodeHashMap = colorCodeMap.keySet().stream()
					.collect(Collectors.toMap(key -> key, // key
							key -> new HashMap<>(colorCodeMap.get(key)), // value
							(map1, map2) -> map1, // merge function for duplicate keys
							HashMap::new // map supplier
					));

			String layoutId = this.user.getDataTypeLayout("Sample").getLayoutName();
			clientSideDataTypeManager.getDataTypeCacheManager().addDataFieldsToLayout("Sample",
					new ArrayList<>(orderedCustomFieldList),
					new HashMap<>(customColumnConfigHelper.getDisplayNamesForAddedCustomFields()),
					new HashMap<>(customColumnConfigHelper.getFieldTypesForAddedCustomFields()), colorCodeHashMap,
					new ArrayList<>(), layoutId);
			if (clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout("Sample", layoutId) != null) {
				((CspDataTypeLayout) clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout("Sample",
						layoutId)).setTableColumnDefinitionList(new ArrayList<>());
			}
		}
		// Empty when no column tag is set.
		returnSet.add(orderedCustomFieldList);

		returnSet.add(useAssignedItemIdsInsteadOfGeneratingThem);
		returnSet.add(useDefaultColumnConfiguration);

		returnSet.add(useAssignedItemColorInsteadOfGeneratingThem);
		// The following give us the field types to use for the custom columns
		returnSet.add(clientSideDataTypeManager.getFieldMap());

		List<Map<String, Object>> pluginTaskToolbarButtonPluginDescriptorFieldMaps = new ArrayList<>();
		// Toolbar button descriptors are gathered only when both a workflow and a task are active;
		// otherwise an empty list is returned.
		if (this.activeWorkflow != null && this.activeTask != null) {
			pluginTaskToolbarButtonPluginDescriptorFieldMaps = PluginTaskToolbarButtonUtils
					.getPluginTaskToolbarButtonDescriptorFieldMaps(managerContext);
		}
		returnSet.add(pluginTaskToolbarButtonPluginDescriptorFieldMaps);

		// Use the sorting service code to pre-sort the datarecords
		List<Long> recIdList = new ArrayList<>();
		if (inputDataTypeDataRecords_fields != null) {
			for (Map<String, Object> fieldMap : inputDataTypeDataRecords_fields) {
				Long recId = (Long) fieldMap.get("RecordId");
				if (recId != null) {
					recIdList.add(recId);
				}
			}
		}
		// Sort positions for the input records by their own data type; the sample and plate-well
		// positions are merged in below.
		Map<Long, Integer> sortMap = DataRecordSortUtil.createSortMapForRecords(inputDataType, recIdList,
				this.dataMgmtServer, this.user);

		recIdList = new ArrayList<>();
		if (samplesAndPlateWellsList != null) {
			for (Map<String, Object> fieldMap : samplesAndPlateWellsList) {
				Long recId = (Long) fieldMap.get("RecordId");
				if (recId != null) {
					recIdList.add(recId);
				}
			}
		}

		// Both sets of positions share one map keyed by record id; an id present in both keeps the
		// Sample position, because putAll overwrites.
		sortMap.putAll(DataRecordSortUtil.createSortMapForRecords("Sample", recIdList, this.dataMgmtServer, this.user));
		returnSet.add(sortMap);
		
		returnSet.add(isModifiable());
		returnSet.add(getAllowMultiAssignments(outputDataType));
		return new PluginResult(true, returnSet);
	}

	// Determine if the experiment is modifiable
	// If the entry is disabled or locked we can't modify it, user can view only.
	public boolean isModifiable() throws RemoteException, ServerException {
		// Without an experiment entry the result is always true. Completed and approved statuses
		// are also read-only, and for any other status the answer depends only on whether the
		// session role includes Author.
		if (this.experimentEntry != null) {
			switch (this.experimentEntry.getEntryStatus()) {
				case Disabled :
				case LockedAwaitingApproval :
				case LockedRejected :
				case Completed :
				case CompletedApproved :
					return false;
				// Check to make sure the current user is an author
				default :
					// The session role is resolved by the ELN notebook manager from the user's
					// role assignment on this notebook experiment.
					NotebookExperimentRoleAssignment assignments = this.notebookExperiment
							.getNotebookExperimentRoleAssignment(this.user);
					NotebookExperimentRoleAssignment.NotebookExperimentRole role = ((ElnNotebookManagerImpl) getManager(
							ElnNotebookManagerImpl.class)).getUserSessionRole(assignments, this.user);
					return role.hasRole(NotebookExperimentRoleAssignment.RoleType.Author);
	
			}
		}
		return true;
	}
	
	/**
	 * True when any field of the given data type has a tag that, with spaces removed, contains the
	 * multi-record-id marker; a tag written as "<!-- INPUTDATATYPEMULTIRECORDID -->" still
	 * matches. Only the existence of such a field matters, not its name.
	 */
	private boolean getAllowMultiAssignments(String dataType)	throws RemoteException, ServerException {
		DataFieldDefinitionManager dataFieldDefinitionManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(dataType);

		// Get MultiRecordId field in the output data type
		String fieldThatCorrespondsToInputDataTypeRecordId = null;
		List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs.getDataFieldDefinitionList();
		for (DataFieldDefinition outputDataTypeFieldDef : outputDataTypeDataFieldList) {
			if (outputDataTypeFieldDef.tag == null) {
				continue;
			}
			String fieldTag = outputDataTypeFieldDef.tag.replaceAll(" ", "");
			if (fieldTag.contains("<!--INPUTDATATYPEMULTIRECORDID-->")) {
				fieldThatCorrespondsToInputDataTypeRecordId = outputDataTypeFieldDef.dataFieldName;
				break;
			}
		}
		return fieldThatCorrespondsToInputDataTypeRecordId != null;
	}
	

	/**
	 * Static and driven only by the given context. Related entries are checked in list order, and
	 * the first whose type is Sample (exact case) or Plate (any case) decides: a Sample entry
	 * returns its own records, a Plate entry the Sample children of its plates without duplicates.
	 * Later entries are ignored, and an empty list means none qualified.
	 */
	public static List<RecordModel> retrieveSamplesFromRelatedEntry(ExperimentEntry thisEntry,
			NotebookExperiment notebookExperiment, ExemplarContext ctx) throws RemoteException, ServerException {
		User user = ctx.getUser();
		DataRecordManager dataRecordManager = ctx.getDataRecordManager();
		RecordModelInstanceManager instMan = (ctx.getInstance(RecordModelManager.class))
				.getInstanceManager();
		List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
		for (Long relatedEntry : relatedEntries) {
			ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
			if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) || "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
				List<DataRecord> sampleOrPlateRecords = notebookExperiment
						.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);
				if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
					return instMan.addExistingRecords(sampleOrPlateRecords);
				}
				List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(
						dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords),
								"Sample", user));
				return instMan.addExistingRecords(attachedSampleRecords);
			}
		}
		return new ArrayList<>();
	}
	

	/**
	 * Builds SampleId to index-record-id lists. The match-on-config tag groups samples with index
	 * batches through IndexMakerUtilities and assigns each group separately; otherwise the
	 * multiplex-instruction tag selects batches by MultiplexInstructions and, when given,
	 * IndexType. With neither tag the result is empty. Throws on no samples, a cancelled type
	 * prompt, or no matching batch.
	 */
	private Map<String, List<Long>> autoAssignByBatch(List<SampleModel> sampleRecordList, Map<String, String> options) throws Throwable {
		IndexMakerUtilities indexUtils = new IndexMakerUtilities(this.managerContext);
		RecordModelManager recMan = (RecordModelManager) getManager(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		Map<Set<RecordModel>, List<RecordModel>> batchesToSamples = null;

		if (sampleRecordList.isEmpty()) {
			throw new ELNException(exemplarContext,"No samples found in Experiment!");
		}
		// Check the tag for the sorting of samples prior to assignment
		String tag = getTagValueSelection(options, AttachIndexAssignmentsTag.SORT_SAMPLES_FOR_INDEX_ASSIGNMENT);
		if (tag != null) {
			switch (tag) {
				case ("ROW") : {
					Collections.sort(sampleRecordList, this.wellRowComparator);
					break;
				}
				case ("COLUMN") : {
					Collections.sort(sampleRecordList, this.wellColComparator);
					break;
				}
				default : {
					// do nothing, keep the current order
				}
			}
		}

		Map<String, List<Long>> sampleIdToIndexRecordIdMap = new HashMap<>();
		// Check the tag for matching on config
		String matchType = getTagValueSelection(options, AttachIndexAssignmentsTag.MATCH_ON_CONFIG_DATA_TYPE);
		if (matchType != null) { // match on config tag
			// May prompt the user; a resolved type goes to the getIndexBatchesByConfig overload
			// that takes an index type.
			String indexType = getIndexTypeWithUserPrompt(options);
			if (indexType != null) {
				batchesToSamples = convertToRecordModel(indexUtils.getIndexBatchesByConfig(matchType,
						RecordModelUtil.getDataRecordList(sampleRecordList), indexType));
			} else {
				batchesToSamples = convertToRecordModel(indexUtils.getIndexBatchesByConfig(matchType,
						RecordModelUtil.getDataRecordList(sampleRecordList)));
			}

			// Each batch set is assigned only its own samples; putAll merges the group results, so
			// a sample in two groups keeps the later group's indexes.
			for (Set<RecordModel> set : batchesToSamples.keySet()) {
				sampleIdToIndexRecordIdMap.putAll(getIndexMapForBatch(
						instMan.wrapList(batchesToSamples.get(set), SampleModel.class),
						instMan.wrapList(set, IndexAssignmentBatchModel.class)));
			}
		} else { // match on multiplex tag
			String multiplexName = getTagValueSelection(options, AttachIndexAssignmentsTag.MULTIPLEX_INSTRUCTION);
			if (multiplexName != null) {
				String indexType = getIndexTypeWithUserPrompt(options);
				// Where clause on IndexAssignmentBatch; both tag-derived values go through
				// ReportTerm.escapeValue before being quoted.
				String whereClause = "IndexAssignmentBatch".toUpperCase() + "."
						+ "MultiplexInstructions" + " = '"
						+ ReportTerm.escapeValue(multiplexName) + "'";
				if (indexType != null && !indexType.isEmpty()) {
					whereClause += " AND " + "IndexAssignmentBatch".toUpperCase() + "."
							+ "IndexType" + " = '" + ReportTerm.escapeValue(indexType)
							+ "'";
				}

				List<IndexAssignmentBatchModel> batchRecordList = instMan
						.addExistingRecordsOfType(
								dataRecordManager.queryDataRecords("IndexAssignmentBatch", whereClause, this.user),
								IndexAssignmentBatchModel.class);
				if (batchRecordList.isEmpty()) {
					String error = "Failed to locate Multiplex Instructions named " + multiplexName;
					if (indexType != null && !indexType.isEmpty()) {
						error += " and Index Type of " + indexType + "!";
					} else {
						error += "!";
					}
					throw new Exception(StringUtil.formatDisplayMessage(error,75));
				}
	
				sampleIdToIndexRecordIdMap = getIndexMapForBatch(instMan.wrapList(sampleRecordList, SampleModel.class),
						batchRecordList);
			}
		}
		return sampleIdToIndexRecordIdMap;
	}


	/**
	 * Converts the DataRecord grouping from IndexMakerUtilities to record models. Every key and
	 * value record is first registered with the instance manager in one call, so
	 * getKnownRecordWithId can resolve each by record id. Key sets stay sets and value lists keep
	 * their order.
	 */
	private Map<Set<RecordModel>, List<RecordModel>> convertToRecordModel(
			Map<Set<DataRecord>, List<DataRecord>> indexBatchesByConfig) throws RemoteException, ServerException {
		Map<Set<RecordModel>, List<RecordModel>> indexBatchesByConfigAsModels = new HashMap<>();

		List<DataRecord> allRecords = new ArrayList<>();
		indexBatchesByConfig.keySet().forEach(key -> allRecords.addAll(key));
		indexBatchesByConfig.values().forEach(value -> allRecords.addAll(value));
		this.instMan.addExistingRecords(allRecords);

		for (Set<DataRecord> key : indexBatchesByConfig.keySet()) {
			List<DataRecord> values = indexBatchesByConfig.get(key);
			indexBatchesByConfigAsModels.put(
					key.stream().map(k -> this.instMan.getKnownRecordWithId(k.getRecordId())).collect(Collectors.toSet()),
					values.stream().map(v -> this.instMan.getKnownRecordWithId(v.getRecordId())).collect(Collectors.toList()));
		}
		return indexBatchesByConfigAsModels;
	}


	/**
	 * Hands out index assignments in turn: batches pass through
	 * IndexMakerUtilities.updateLastUsedBatchInList and are used in the returned order, each
	 * batch's assignments sorted by IndexId. Samples take assignments batch by batch, wrapping to
	 * the first batch until all are covered. For example, batches of 3 and 2 with 7 samples give
	 * samples 1–3 the first batch, 4–5 the second, and 6–7 the first batch's first two. The final
	 * batch is marked LastUsed and changes are stored.
	 */
	public Map<String, List<Long>> getIndexMapForBatch(List<SampleModel> sampleRecords,
			List<IndexAssignmentBatchModel> indexBatchList) throws Throwable {
		IndexMakerUtilities indexUtils = new IndexMakerUtilities(this.managerContext);
		RecordModelManager recMan = (RecordModelManager) getManager(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		RecordModelRelationshipManager relMan = recMan.getRelationshipManager();
		
		indexBatchList = instMan.addExistingRecordsOfType(indexUtils
				.updateLastUsedBatchInList(new ArrayList<>(RecordModelUtil.getDataRecordList(indexBatchList))),
				IndexAssignmentBatchModel.class);
		// Loads every batch's assignment children in one call so the stream below reads them from
		// memory.
		relMan.loadChildren(indexBatchList, IndexAssignmentModel.class);
		
		// Get matching between index assignments and samples
		List<List<IndexAssignmentModel>> indexAssignmentRecordListList = indexBatchList.stream()
				.map(batch -> new ArrayList<>(batch.get(Children.ofType(IndexAssignmentModel.class))))
				.collect(Collectors.toList());
		
		// Sort the assignments of each batch by their IndexId
		for (List<IndexAssignmentModel> indexAssignmentRecordList : indexAssignmentRecordListList) {
			// IndexId order fixes which assignment each sample receives within a batch.
			Collections.sort(indexAssignmentRecordList, new RecordModelComparableFieldComparator("IndexId"));
		}

			// Walk the batches in turn, wrapping around to the first batch until every sample has an index
			int lastMappedSampleIndex = 0;
			Map<String, List<Long>> sampleIdToIndexRecordIdMap = new HashMap<>();
			for (int indexAssignmentListIndex = 0; indexAssignmentListIndex < indexAssignmentRecordListList
					.size(); indexAssignmentListIndex++) {
										
				// If every batch has no assignments the inner loop never advances the sample
				// counter, so the wrap-around below is skipped and the outer loop ends.
				for (int indexAssignmentIndex = 0; indexAssignmentIndex < indexAssignmentRecordListList
						.get(indexAssignmentListIndex).size(); indexAssignmentIndex++) {
					// The sample position runs across batches and is not reset by the wrap-around,
					// so each sample gets exactly one one-element list.
					SampleModel sample = sampleRecords.get(lastMappedSampleIndex++);
					IndexAssignmentModel indexAssignment = indexAssignmentRecordListList.get(indexAssignmentListIndex)
							.get(indexAssignmentIndex);

					// Map assignment index ID to the sample to generate index barcodes from it
					// later:
					List<Long> fullList = new ArrayList<>();
					fullList.add(indexAssignment.getRecordId());

					sampleIdToIndexRecordIdMap.put(sample.getSampleId(), fullList);
					if (lastMappedSampleIndex >= sampleRecords.size()) {
						// Only the batch that received the last sample is marked LastUsed.
						indexBatchList.get(indexAssignmentListIndex).setLastUsed(true);
						break;
					}
				}
				if (lastMappedSampleIndex >= sampleRecords.size()) {
					break;
				}
				// Setting the counter to -1 lets the loop increment restart it at the first batch.
				if (indexAssignmentListIndex + 1 == indexAssignmentRecordListList.size() && lastMappedSampleIndex > 0) {
					indexAssignmentListIndex = -1;
				}
			}

		// Persists the LastUsed flag and any other changes on the loaded models.
		recMan.storeChanges();
		return sampleIdToIndexRecordIdMap;
	}

	/**
	 * If there is a multiplex instruction on one of the indexAssignments we will restrict the index assignment options to only those indicies allowed by the instruction
	 * @param indexAssignments users input index assignment options
	 * @return users index assignment options minus invalid options
	 */
	private List<IndexAssignmentModel> filterByMultiplex(List<IndexAssignmentModel> indexAssignments)
			throws ELNException, RemoteException, ServerException, NotFound, IoError, NoSuchDataTypeException {
		// Instructions come from the Illumina next-gen configuration children of the requests
		// behind the related entry's samples.
		TrackerManager trackerManager = new TrackerManager(this.managerContext);
		Set<String> multiplexInstructionsSet = new HashSet<>();
		Map<String, Set<Object>> multiplexInstructionsMap = new HashMap<>();
		Map<String, Set<Object>> illuminaInstructToBarcodeMap = new HashMap<>();
		List<RecordModel> samples = retrieveSamplesFromRelatedEntry(experimentEntry, this.notebookExperiment, exemplarContext);
		List<RequestModel> sampleRelatedRequests= ListUtils.flattenListRemoveDuplicates(
				instMan.addExistingRecordsListOfType(trackerManager.getRequestsForSamples(RecordModelUtil.getDataRecordList(samples)), RequestModel.class));
		relMan.loadChildren(sampleRelatedRequests, IlluminaNextGenConfigModel.class);
		List<IlluminaNextGenConfigModel> allSampleRelatedIlluminaRecords = ListUtils.flattenCollection(sampleRelatedRequests.stream()
				.map(request -> request.get(Children.ofType(IlluminaNextGenConfigModel.class))).collect(Collectors.toList()));
		// Configurations with a MultiplexBarcode are collected per instruction into barcode sets;
		// those without one add only their instruction name.
		for(IlluminaNextGenConfigModel illumina : allSampleRelatedIlluminaRecords) {
			if(illumina.getFields().containsKey("MultiplexBarcode") && illumina.getField("MultiplexBarcode")!=null) {
				if(illuminaInstructToBarcodeMap.containsKey(illumina.getMultiplexInstructions())) {
					illuminaInstructToBarcodeMap.get(illumina.getMultiplexInstructions()).add(illumina.getField("MultiplexBarcode"));
				}else {
					Set<Object> tmpSet = new HashSet<Object>();
					tmpSet.add(illumina.getField("MultiplexBarcode"));
					illuminaInstructToBarcodeMap.put(illumina.getMultiplexInstructions(), tmpSet);
				}
			}else {
				multiplexInstructionsSet.add(illumina.getMultiplexInstructions());
			}
		}
		// Filtering happens only when at least one configuration was found; otherwise a warning
		// popup is shown and the input list is returned unchanged.
		if((multiplexInstructionsSet!=null&&!multiplexInstructionsSet.isEmpty())||(illuminaInstructToBarcodeMap!=null&&!illuminaInstructToBarcodeMap.isEmpty())) {
			List<IndexAssignmentModel> trimmedIndexAssignments = new ArrayList<>();
			int idx = 0;
			// An assignment is kept when one of its comma-separated instructions matches. Without
			// its own MultiplexBarcode it needs an instruction from the barcode-less set; with
			// one, it needs an instruction whose barcode set holds that barcode. Parts are not
			// trimmed, so "A, B" yields " B". Assignments without instructions are dropped.
			for (IndexAssignmentModel idxAssign : indexAssignments) {
				String multiplexInstructions[] = new String[0];
				if (idxAssign.getMultiplexInstructions() != null) {
					multiplexInstructions = idxAssign.getMultiplexInstructions().split(",");
					if (multiplexInstructions != null) {
						if(idxAssign.getField("MultiplexBarcode")==null) {
							for (String instruction : multiplexInstructions) {
								if (multiplexInstructionsSet.contains(instruction)) {
									trimmedIndexAssignments.add(idxAssign);
									break;
								}
							}
						}else{
							for (String instruction : multiplexInstructions) {
								if (illuminaInstructToBarcodeMap.containsKey(instruction) && illuminaInstructToBarcodeMap.get(instruction).contains(idxAssign.getField("MultiplexBarcode"))) {
									trimmedIndexAssignments.add(idxAssign);
									break;
								}
							}
							
						}
					}
				}
				idx++;
			}
			return trimmedIndexAssignments;
		}else {
			this.clientCallback.displayPopup("Could Not Filter Indicies","Indicies could not be filtered by multiplex instructions, as no configuration records were found.", PopupType.Warning);
		}
		return indexAssignments;
	}

	/**
	 * Orders wells by row, comparing upper-cased RowPosition as strings, then by ColPosition as
	 * integers. A missing row counts as "ZZZ", after every single-letter row, and a missing or
	 * non-numeric column as 999. Example: A10 before B2, and A2 before A10. Rows compare as
	 * strings, so "AA" precedes "B".
	 */
	private static Comparator<SampleModel> wellRowComparator = new Comparator<SampleModel>() {

		@Override
		public int compare(SampleModel m1, SampleModel m2) {
			Map<String, Object> o1 = m1.getFields();
			Map<String, Object> o2 = m2.getFields();
			Integer o1CInt;
			Integer o2CInt;
			String o1R;
			String o2R;
			String o1C;
			String o2C;
			int result = 0;

			if ((o1R = (String) o1.get("RowPosition")) == null) {
				o1R = "ZZZ";
			} else {
				o1R = o1R.toUpperCase();
			}
			if ((o2R = (String) o2.get("RowPosition")) == null) {
				o2R = "ZZZ";
			} else {
				o2R = o2R.toUpperCase();
			}

			if ((o1C = (String) o1.get("ColPosition")) == null) {
				o1C = "999";
			}
			try {
				o1CInt = Integer.parseInt(o1C);
			} catch (NumberFormatException nfe) {
				o1CInt = 999; // Some large number will probably do
			}

			if ((o2C = (String) o2.get("ColPosition")) == null) {
				o2C = "999";
			}
			try {
				o2CInt = Integer.parseInt(o2C);
			} catch (NumberFormatException nfe) {
				o2CInt = 999; // Some large number will probably do
			}

			result = o1R.compareTo(o2R);
			if (result == 0) {
				result = o1CInt.compareTo(o2CInt);
			}
			return result;
		}
	};

	/**
	 * Column first, then row, with the same fallbacks: B2 sorts before A10, and A3 before B3.
	 */
	private static Comparator<SampleModel> wellColComparator = new Comparator<SampleModel>() {

		@Override
		public int compare(SampleModel m1, SampleModel m2) {
			Map<String, Object> o1 = m1.getFields();
			Map<String, Object> o2 = m2.getFields();
			Integer o1CInt;
			Integer o2CInt;
			int result = 0;
			String o1R;
			String o2R;
			String o1C;
			String o2C;

			if ((o1R = (String) o1.get("RowPosition")) == null) {
				o1R = "ZZZ";
			} else {
				o1R = o1R.toUpperCase();
			}
			if ((o2R = (String) o2.get("RowPosition")) == null) {
				o2R = "ZZZ";
			} else {
				o2R = o2R.toUpperCase();
			}

			if ((o1C = (String) o1.get("ColPosition")) == null) {
				o1C = "999";
			}
			try {
				o1CInt = Integer.parseInt(o1C);
			} catch (NumberFormatException nfe) {
				o1CInt = 999; // Some large number will probably do
			}

			if ((o2C = (String) o2.get("ColPosition")) == null) {
				o2C = "999";
			}
			try {
				o2CInt = Integer.parseInt(o2C);
			} catch (NumberFormatException nfe) {
				o2CInt = 999; // Some large number will probably do
			}

			result = o1CInt.compareTo(o2CInt);
			if (result == 0) {
				result = o1R.compareTo(o2R);
			}
			return result;
		}
	};


	/**
	 * Matches well keys. Each positioned sample gets the index assignment of the prompted
	 * IndexType at the same key, built by plain concatenation ("A"+"1" = "A1"), so "A01" and "A1"
	 * differ. Samples without a position are skipped, unmatched ones are only logged, and samples
	 * sharing a well get the same index as a one-element list.
	 */
	private Map<String, List<Long>> autoAssignByWellPosition(List<SampleModel> sampleModels,
			List<RecordModel> inputDataTypeDataRecords, Map<String, String> options) throws Exception {

		List<String> warnings = new ArrayList<>();
		MultiValuedMap<String,RecordModel> sampleByPositionMap = setRecordByPositionMulti(sampleModels);


		String indexType = getIndexTypeWithUserPrompt(options);
		// The query selects IndexAssignment records by IndexType alone, so it covers every
		// assignment of that type.
		List<RecordModel> attachedIndexAssignments = instMan
				.addExistingRecords(this.dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT, "IndexType", Arrays.asList(indexType), this.user));
		// One assignment per well key; when two share a key, the later one in query order wins.
		Map<String, RecordModel> indexAssignmentByPositionMap = setRecordByPosition(attachedIndexAssignments);

		Map<String, List<Long>> returnMap = new HashMap<>();
		for (String position : sampleByPositionMap.keySet()) {
			RecordModel indexAssignmentModel = indexAssignmentByPositionMap.get(position);
			for (RecordModel sampleModel : sampleByPositionMap.get(position)) {
				if (null == indexAssignmentModel) {	// no index assignment at this well position
					logInfo("Sample " + sampleModel.getField("SampleId") + " well position " + position + " does not have an Index Assignment to auto-assign.  Did not assign an index to this sample");
				} else {
					List<Long> fullList = new ArrayList<>();
					fullList.add(indexAssignmentModel.getRecordId());
					returnMap.put((String) sampleModel.getField("SampleId"),fullList);
				}
			}
		}
		for (String warning : warnings){
			displayWarning(warning);
		}
		return returnMap;
	}

	/**
	 * Keys records by RowPosition concatenated with ColPosition, skipping records where either is
	 * blank. A later record with the same key replaces the earlier one, and insertion order is
	 * kept. Both fields must be strings or the casts fail.
	 */
	private Map<String, RecordModel> setRecordByPosition(List<? extends RecordModel> recordModels) throws WorkflowException {
		Map<String, RecordModel> recordByPositionMap = new LinkedHashMap<>();

		for (RecordModel record: recordModels) {
			String row = (String) record.getField("RowPosition");
			String col = (String) record.getField("ColPosition");
			if (StringUtils.isBlank(row) || StringUtils.isBlank(col)) {
				continue;
			}
			recordByPositionMap.put(row+col, record);
		}
		return recordByPositionMap;
	}

	/**
	 * Same keying as setRecordByPosition, but every record is kept per key, so several samples in
	 * one well stay together in list order.
	 */
	private MultiValuedMap<String,RecordModel> setRecordByPositionMulti(List<? extends RecordModel> recordModels) throws WorkflowException {
		MultiValuedMap<String, RecordModel> recordByPositionMap = new ArrayListValuedHashMap<>();

		for (RecordModel record: recordModels) {
			String row = (String) record.getField("RowPosition");
			String col = (String) record.getField("ColPosition");
			if (StringUtils.isBlank(row) || StringUtils.isBlank(col)) {
				continue;
			}
			recordByPositionMap.put(row+col, record);
		}
		return recordByPositionMap;
	}

	/**
	 * Matches the attach-index tag key against the tag's regex. A present second group gives
	 * BY_BATCH, otherwise a present third group gives BY_WELL; anything else, including a missing
	 * key, gives an empty string that skips auto-assignment in run.
	 */
	private String getAutorunTagType(Map<String, String> options) {
		String key = TagUtilities.getTaskOptionKey(AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS, options);
		Matcher matcher = AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS.getRegex()
				.matcher(key != null ? key : "");
		if (key != null && matcher.matches()) {
			// Check by batch
			String batchGroup = matcher.group(2);
			if (batchGroup != null) {
				return BY_BATCH;
			} else { // by well
				String wellGroup = matcher.group(3);
				if (wellGroup != null) {
					return BY_WELL;
				}
			}
		}
		return "";
	}

	/**
	 * True only when the attach-index key matches the tag regex as a whole and its first group is
	 * non-blank; a missing key gives false.
	 */
	private boolean isByMultiplex(Map<String, String> options) {

		String key = TagUtilities.getTaskOptionKey(AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS, options);
		Matcher matcher = AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS.getRegex()
				.matcher(key != null ? key : "");
		// need that first group!!
		if (key != null && matcher.matches() && StringUtils.isNotBlank(matcher.group(1))) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the attach-index option value, not its key, and matches the whole value against the
	 * given tag value's regex; returns the first group, or null when the option is missing or does
	 * not match.
	 */
	private String getTagValueSelection(Map<String, String> options, TagValue tagValue) {
		String value = TagUtilities.getTaskOptionValue(AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS, options);
		Matcher m = tagValue.getRegex().matcher(value != null ? value : "");
		if (m.matches()) {
			return m.group(1);
		}
		return null;
	}

	
	/**
	 * Collects existing assignments per SampleId from output-type records, using the fields tagged
	 * for the input record id and for comma-separated multi record ids. Service mode checks each
	 * sample's IndexBarcode children against the indexes found through its ancestry and throws all
	 * errors at once. Task mode matches the task's attached output records to samples by starting
	 * sample id.
	 */
	private Map<String, List<Long>> getPreviousAssignments(String outputDataType, List<RecordModel> attachedSamplesAndPlateWells) throws NotFound, IoError, Exception {
		Map<String, List<Long>> previousAssignments = new HashMap<>();
		DataFieldDefinitionManager dataFieldDefinitionManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager
				.getDataFieldDefinitions(outputDataType);
		SampleUtilManager sum = (SampleUtilManager) getManager(SampleUtilManager.class);


		// Get Input Record Id position in the output data type and match it
		String fieldThatCorrespondsToInputDataTypeRecordId = "";
		String fieldThatCorrespondsToInputDataTypeMultiRecordId = "";
		List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs
				.getDataFieldDefinitionList();
		// Unlike getAllowMultiAssignments there is no break, so when several fields carry the same
		// marker the last in definition order wins.
		for (DataFieldDefinition outputDataTypeFieldDef : outputDataTypeDataFieldList) {
			if (outputDataTypeFieldDef.tag == null) {
				continue;
			}
			String fieldTag = outputDataTypeFieldDef.tag.replaceAll(" ", "");
			if (fieldTag.contains("<!--INPUTDATATYPERECORDID-->")) {
				fieldThatCorrespondsToInputDataTypeRecordId = outputDataTypeFieldDef.dataFieldName;
			}
			if (fieldTag.contains("<!--INPUTDATATYPEMULTIRECORDID-->")) {
				fieldThatCorrespondsToInputDataTypeMultiRecordId = outputDataTypeFieldDef.dataFieldName;
			}
		}

		// Service mode ignores the record-id field and reads IndexBarcode children; task mode
		// needs that field and returns an empty map without it.
		if (this.activeTask == null) {
			// checking by ancestry in service mode
			List<SampleModel> samples = instMan.wrapList(attachedSamplesAndPlateWells, SampleModel.class);
			relMan.loadChildren(samples, IndexBarcodeModel.class);
			List<List<IndexBarcodeModel>> childrenIndiciesList = samples.stream()
					.map(sample -> new ArrayList<>(sample.get(Children.ofType(IndexBarcodeModel.class))))
					.collect(Collectors.toList());
			List<List<IndexBarcodeModel>> ancestorIndiciesList = instMan.addExistingRecordsListOfType(
					sum.getIndices(RecordModelUtil.getDataRecordList(attachedSamplesAndPlateWells)),
					IndexBarcodeModel.class);
			String displayName = this.dataMgmtServer.getDataTypeManager(this.user)
					.getDataTypeDefinition("IndexBarcode").getDisplayName();
			List<String> errors = new ArrayList<>();

			for (int index = 0; index < samples.size(); index++) {
				SampleModel sample = samples.get(index);
				List<IndexBarcodeModel> childrenIndicies = childrenIndiciesList.get(index);
				List<IndexBarcodeModel> ancestorIndicies = ancestorIndiciesList.get(index);
				// Every index child must also appear among the ancestry indexes, or the sample
				// counts as indexed before aliquoting; a sample may have at most one index child,
				// and one with none gets no entry.
				if (!ancestorIndicies.containsAll(childrenIndicies)) {
					errors.add(
							"Sample " + sample.getSampleId() + " has already been indexed prior to aliquoting.");
				} else if (childrenIndicies.size() > 1) {
					errors.add("Sample " + sample.getSampleId() + " contains multiple " + displayName + " children.");
				} else if (!childrenIndicies.isEmpty()) {// They can be empty but have to be in assoc ancestor
																									// selections!!
					if (StringUtils.isBlank((CharSequence) childrenIndicies.get(0)
							.getField(fieldThatCorrespondsToInputDataTypeMultiRecordId))) {
						// Blank multi field: the single id comes from the child's input assignment
						// record id.
						ArrayList<Long> previousAssignment = new ArrayList<>();
						previousAssignment.add(childrenIndicies.get(0).getInputAssignmentRecordId());
						previousAssignments.put(sample.getSampleId(), previousAssignment);
					} else {
						// Filled multi field: each comma-separated part is parsed as a long, so
						// "101,205" gives [101, 205]; a part with spaces or letters throws
						// NumberFormatException.
						String[] assignmentStringSplit = ((String) childrenIndicies.get(0)
								.getField(fieldThatCorrespondsToInputDataTypeMultiRecordId)).split(",");
						ArrayList<Long> previousAssignment = new ArrayList<>();
						for (String split : assignmentStringSplit) {
							long l = Long.parseLong(split);
							previousAssignment.add(l);
						}
						previousAssignments.put(sample.getSampleId(), previousAssignment);
					}
				}
			}
			if (!errors.isEmpty()) {
				throw new ELNException(exemplarContext,StringUtils.join(errors,"\n"));
			}
		} else {
			// checking by Id in gui mode
			if (!fieldThatCorrespondsToInputDataTypeRecordId.equals("")) { // We found the input data type record id in
																																	// the output data type
				List<RecordModel> outputDataTypeRecords = new ArrayList<>();
				// Populate outputDataTypeRecords
				outputDataTypeRecords = instMan
						.addExistingRecords(this.activeTask.getAttachedDataRecords(outputDataType, this.user));
				// Output records attached to the task, sorted by SampleId so the matching below
				// runs in that order.
				List<Map<String, Object>> outputDataTypeRecords_fields = RecordModelUtil
						.getClonedFieldsList(outputDataTypeRecords);
				Collections.sort(outputDataTypeRecords_fields, new FieldMapComparator("SampleId"));
				SampleUtilManager sampleUtilManager = new SampleUtilManager(managerContext);
				// Available samples and plate wells keyed by starting sample id, as built by
				// SampleUtilManager.
				Map<String, DataRecordMapPair> samplesByStartingSampleId = sampleUtilManager
						.getSamplesByStartingSampleId(RecordModelUtil.getDataRecordList(attachedSamplesAndPlateWells));

				// See if any of these outputs of input data type (e.g. index barcode records)
				// correspond to available choices (either samples or plate wells)
				for (Map<String, Object> outputDataTypeFields : outputDataTypeRecords_fields) {
					Object sampleIdObj = outputDataTypeFields.get("SampleId");
					if (sampleIdObj != null) {
						String sampleId = String.valueOf(sampleIdObj);
						// remove hands each sample out once, so the first output record in
						// SampleId order for that id wins and later ones are ignored.
						DataRecordMapPair sampleToUse = samplesByStartingSampleId.remove(sampleId);
						if (sampleToUse != null && !outputDataTypeFields.isEmpty()) {
							// Populate previous assignments from outputDataTypes selected
							String sampleToUse_sampleId = (String) sampleToUse.getFields().get("SampleId");
							
							// The result is keyed by the matched sample's own SampleId, which can
							// differ from the output record's SampleId used to find it.
							String multiRecordId = (String) outputDataTypeFields
									.get(fieldThatCorrespondsToInputDataTypeMultiRecordId);
							if (StringUtils.isBlank(multiRecordId)) {
								ArrayList<Long> previousAssignment = new ArrayList<>();
								// The tagged record-id value must be a Long for this cast.
								Long prior = (Long) outputDataTypeFields
										.get(fieldThatCorrespondsToInputDataTypeRecordId);
								previousAssignment.add(prior);
								previousAssignments.put(sampleToUse_sampleId,previousAssignment);
							} else {
								String[] assignmentStringSplit = multiRecordId.split(",");
								ArrayList<Long> previousAssignment = new ArrayList<>();
								for (String split : assignmentStringSplit) {
									long l = Long.parseLong(split);
									previousAssignment.add(l);
								}
								// Populate previous assignments from outputDataTypes selected
								previousAssignments.put(sampleToUse_sampleId,previousAssignment);
							}

						}
					}
				}
			}
		}
		return previousAssignments;
	}

	/**
	 * Returns the name of the first field whose tag, with spaces removed, contains the given
	 * marker, or an empty string when none does; run tests for that empty string to decide whether
	 * the renamed keys exist.
	 */
	public String getTaggedFieldFromDataType(String dataType, String tagOnFieldToLookFor)
			throws RemoteException, ServerException {
		String assignedItemIdField = "";
		DataFieldDefinitionManager dataFieldDefinitionManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions dataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(dataType);

		List<DataFieldDefinition> dataFieldDefList = dataFieldDefs.getDataFieldDefinitionList();
		for (DataFieldDefinition dataFieldDef : dataFieldDefList) {
			if (dataFieldDef.tag == null) {
				continue;
			}
			String tag = dataFieldDef.tag.replace(" ", "");
			if (tag.contains(tagOnFieldToLookFor)) {
				assignedItemIdField = dataFieldDef.dataFieldName;
				break;
			}
		}
		return assignedItemIdField;
	}
	
	/**
	 * Resolves the one index type used for auto-assignment. Types come from the attach-index tag,
	 * or from a report of IndexAssignment IndexType values when none is configured. Several types
	 * reuse the choice cached for this protocol and entry step under a key without the username,
	 * or else show a list dialog and cache the pick. An empty pick throws CancelException, which
	 * run catches.
	 */
	private String getIndexTypeWithUserPrompt(Map<String, String> options) throws Exception {
		CustomReportManager repMan = (CustomReportManager) getManager(CustomReportManager.class);

		String[] indexTypes = getIndexTypes(options);
		List<String> indexTypeList = new ArrayList<>();

		// This branch is reached when the split produced no elements or, as the split in
		// getIndexTypes does for an empty value, a single empty type.
		if (indexTypes.length < 1 || (indexTypes.length == 1 && indexTypes[0].isEmpty())) {
			// we don't have specified index types, get the list from the DB
			CustomReport report = new CustomReport();
			report.addTerm(INDEX_ASSIGNMENT, "RecordId", 0, "0");
			ReportColumn col = report.addColumn(INDEX_ASSIGNMENT, "IndexType");
			report = repMan.runCustomReport(report, this.user);
			List indexes = CustomReportUtil.getResultValueListCopy(report, col);
			// Report values are converted with String.valueOf, so a null IndexType appears as
			// "null" among the choices.
			indexTypes = new String[indexes.size()];
			for (int i = 0; i < indexes.size(); i++) {
				indexTypes[i] = String.valueOf(indexes.get(i));
			}
		} 
		if (indexTypes.length > 1) {
			String indexType = (String) this.cacheMan.getObject(new NotebookProtocolImpl(this.notebookExperiment, this.exemplarContext), new EntryStepImpl(this.notebookExperiment, this.experimentEntry, this.exemplarContext), "indexType");
			if (indexType != null) {
				indexTypeList.add(indexType);
			} else {
				List<String> selectedType = this.clientCallback.showListDialog("Select index type to auto-assign.", Arrays.asList(indexTypes), false, this.user);
				if (selectedType == null || selectedType.isEmpty()) {
					throw new CancelException("Auto-assigning indexes is only permitted if a single Index Type is selected.");
				}
				indexType = selectedType.get(0);
				indexTypeList.add(indexType );
				this.cacheMan.setObject(new NotebookProtocolImpl(this.notebookExperiment, this.exemplarContext), new EntryStepImpl(this.notebookExperiment, this.experimentEntry, this.exemplarContext), "indexType", indexType);
			}			
		} else if (indexTypes.length == 1) {
			indexTypeList.add(indexTypes[0]);
		} else {
			throw new WorkflowException("At least 1 Index type must be configured in Sapio.");
		}
		
		if (!indexTypeList.isEmpty()) {
			return indexTypeList.get(0);
		} else {
			throw new WorkflowException("No Index Assignments have been found in Sapio. Please create assignments via the Sapio Configurations workflow.");
		}
	}
	
	/**
	 * Queries every input-type record whose IndexType is one of the configured types; with no type
	 * configured the list holds a single empty string, as split returns for an empty value.
	 */
	public List<RecordModel> getIndiciesOfType(Map<String, String> taskOptions,
			String inputDataType) throws RemoteException, NotFound, IoError, ServerException {
		String[] indexTypes = getIndexTypes(taskOptions);
		List<RecordModel> indexes = instMan.addExistingRecords(dataRecordManager
				.queryDataRecords(inputDataType, "IndexType", Arrays.asList(indexTypes), this.user));
		return indexes;
	}
	
	/**
	 * Takes the first group of the INDEX_TYPE pattern, or of PROMPT_INDEX_TYPES when that does not
	 * match, from the attach-index option value, and splits it on pipes with surrounding spaces:
	 * "X | Y|Z" gives [X, Y, Z]. No match yields one empty string.
	 */
	private String[] getIndexTypes(Map<String, String> taskOptions) {
		String taskOptionValue = TagUtilities
				.getTaskOptionValue(AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS, taskOptions);
		Matcher matcher = AttachIndexAssignmentsTag.INDEX_TYPE.getRegex()
				.matcher(taskOptionValue != null ? taskOptionValue : "");
		String indexType = "";
		if (matcher.matches()) {
			indexType = matcher.group(1);
		} else {
			matcher = AttachIndexAssignmentsTag.PROMPT_INDEX_TYPES.getRegex()
					.matcher(taskOptionValue != null ? taskOptionValue : "");
			if (matcher.matches()) {
				indexType = matcher.group(1);
			}
		}
		return indexType.split("\\s*\\|\\s*");
	}
}
