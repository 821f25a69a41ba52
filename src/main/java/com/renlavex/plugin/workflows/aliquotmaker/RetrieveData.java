/*
 * Gathers everything an aliquot-assignment screen needs and returns it as one ordered list inside
 * a successful PluginResult. run works in one of two modes: it reads options and attached records
 * from the active workflow task, or it reads them from the current notebook entry and its related
 * entries. It sorts the elements to place (samples by default), rebuilds earlier well and plate
 * assignments from the output data type's records, builds field maps for the destination and
 * source plates, and then appends option flags, layout data and display texts. The instance fields
 * carry state between these steps. getPreviousAssignments fills the list of plate record ids to
 * look up, and run later merges those plates into the destination list, skipping ids it already
 * holds. For that reason getPreviousAssignments must run before getDestinationPlateMapList and
 * before getOtherExistingPlatesFromPreviousAssignments.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.aliquot.AliquotTasksBase;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment;
import com.renlavex.api.exception.recoverability.serverexception.UnrecoverableServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.gwt.client.base.data.datafield.VeloxField;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;
import com.renlavex.gwt.client.csp.data.manager.CspDataCacheManager;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.eln.impl.ElnNotebookManagerImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapioclientpluginutils.customcolumns.CustomColumnConfigurationHelper;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.AdditionalColumnDataTag;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.DefaultColumnDataTag;
import com.renlavex.sapioclientpluginutils.utilities.PluginTaskToolbarButtonUtils;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;
import com.renlavex.tags.aliquoting.AliquotInterfaceModeTag;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDataTypeTag;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDestinationContainerPositionTextTag;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDestinationContainerTextTag;
import com.renlavex.tags.aliquoting.AliquotMakerCustomTooltipFieldsTag;
import com.renlavex.tags.aliquoting.AliquotMakerNotRequiredToAssignAllSamplesTag;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.AliquotMakerScanFieldTag;
import com.renlavex.tags.aliquoting.AliquotingDataFormTag;
import com.renlavex.tags.aliquoting.Aliquotto384PlateTag;
import com.renlavex.tags.aliquoting.ControlTypesTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.DefaultFillByMethodTag;
import com.renlavex.tags.aliquoting.EnableManualAdditionofPlatesTag;
import com.renlavex.tags.aliquoting.EnablePlateResizingTag;
import com.renlavex.tags.aliquoting.IgnoreAttachedDestinationPlatesTag;
import com.renlavex.tags.aliquoting.NoReplicatesTag;
import com.renlavex.tags.aliquoting.ShowPlateLayoutViewTag;
import com.renlavex.tags.aliquoting.SidebySideViewforPlateAliquotTag;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin entry point for the aliquot maker data load. Its fields are reset at the start of each
 * run, and the helper methods then read and fill them in a fixed order.
 */
public class RetrieveData extends DefaultGenericPlugin 
{
	/**
	 * Entry-option key under which the accessioned plate id is cached. run removes it when the
	 * entry id stored in the options differs from the current one, so that entry gets a newly
	 * accessioned id. getDestinationPlateMapList declares a local variable with the same text.
	 */
	private String accessKey = "ENTRY_SET_ACCESSIONED_PLATES";
	/**
	 * Fetched at the start of run. getPlateMapList uses it to read the fields of each plate's
	 * nested element lists, so it must be set before any plate map is built.
	 */
	private DataRecordUtilManager drum;
	/**
	 * Record ids of plates already in destinationPlateMapList. run checks it so that a plate found
	 * again through previous assignments is not added a second time.
	 */
	private List<Long> destinationPlateRecordIds;
	/**
	 * Existing-plate record ids read from output records by getPreviousAssignments.
	 * getOtherExistingPlatesFromPreviousAssignments later queries these records, and the list may
	 * hold the same id more than once.
	 */
	private List<Long> destinationPlateRecordIdsToLookUp;
	/**
	 * Plate field maps sent to the client. Each map from getPlateMapList carries IsExistingPlate
	 * and ContainingSamples in addition to the plate's own fields, including RecordId.
	 */
	private List<Map<String,Object>> destinationPlateMapList;
	private ExemplarConfig exemplarConfig;
	
	/**
	 * Builds the result list by appending values in a fixed order, 33 entries in all. Index 0
	 * holds the element field maps and the last index holds the auto-accession flag, so inserting
	 * or moving an add shifts every later index the caller reads. It returns a failed result with
	 * no data only when a notebook entry has not been initialized.
	 */
	@Override
	protected PluginResult run() throws Throwable
	{
		// Get the current active protocol and step through the exemplar api
		Protocol activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
		// The active step matters only in notebook mode, where its options control which samples
		// are skipped. In workflow-task mode no skip rule is applied.
		Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
		
		logInfo("Retrieving data for aliquot maker...");
		// Must be set before getDestinationPlateMapList or getSourcePlateMapList build plate maps,
		// because getPlateMapList uses it.
		drum = (DataRecordUtilManager) this.getManager(DataRecordUtilManager.class);
		
		// The id lists start empty on every run. getPreviousAssignments and the later plate
		// merging rely on them holding only this run's ids.
		this.destinationPlateRecordIds = new ArrayList<>();
		this.destinationPlateRecordIdsToLookUp = new ArrayList<>();
		this.destinationPlateMapList = new ArrayList<>();
		
		Task task = null;
		String outputDataType = "";
		
		Map<String, String> taskOptions = new HashMap<>();
		// Workflow mode takes its options and output data type straight from the task. Notebook
		// mode reads the entry options and finds the output type through a dependent entry.
		if (activeTask != null)
		{
			task = activeTask.getTask();
			taskOptions = task.getTaskOptions();
			outputDataType = task.getDataTypeName();
		}
		else
		{
			// An entry whose template has not been fulfilled yet has nothing to show, so the
			// plugin returns a failed result at this point.
			if (experimentEntry.getTemplateItemFulfilledTimestamp() == null)
			{
				logInfo("Aliquoting entry not initialized, returning...");
				return new PluginResult(false);
			}
			
			taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
			
			// The entry id is stored in the options themselves. If the stored id is missing or
			// belongs to another entry, the id is rewritten, the cached accessioned plate id is
			// dropped, and the experiment is saved, so a new plate id is generated for this entry
			// later.
			String entryId = "" + experimentEntry.getExperimentEntryId();
			if (!entryId.equals(taskOptions.get("EntryId")))
			{
				taskOptions.put("EntryId", entryId);
				taskOptions.remove(accessKey);
				notebookExperiment.setEntryOptions(experimentEntry, taskOptions, user);
				dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperiment(notebookExperiment, clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
			}
			
			// The output data type comes from the first dependent entry found whose type is not
			// Sample. getOutputDataTypeEntry throws if no such entry exists.
			ExperimentEntry relatedELNAliquotDetailEntry = getOutputDataTypeEntry();
			outputDataType = relatedELNAliquotDetailEntry.getDataTypeName();
		}

		this.exemplarConfig = new ExemplarConfig(managerContext);
		
		// Get values for setting up other variables
		boolean useCustomColumnConfiguration = TagUtilities.isTaskKeyInTask(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions);
		boolean useDefaultColumnConfiguration = TagUtilities.isTaskKeyInTask(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions);
		boolean use384Well = TagUtilities.isTaskKeyInTask(Aliquotto384PlateTag.ALIQUOTING_384_WELL, taskOptions);
		boolean useCustomWell= TagUtilities.isTaskKeyInTask(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);
		boolean noReplicates = TagUtilities.isTaskKeyInTask(NoReplicatesTag.NO_REPLICATES, taskOptions);
		boolean useSpecificDataFormToFindFields = TagUtilities.isTaskKeyInTask(AliquotingDataFormTag.ALIQUOTING_DATA_FORM, taskOptions);
		boolean enableManualAdditionOfPlates = TagUtilities.isTaskKeyInTask(EnableManualAdditionofPlatesTag.ENABLE_MANUAL_ADDITION_OF_PLATES, taskOptions);
		boolean isAutoAccessionPlateIds = TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, taskOptions);
		boolean enableSourceContainerView = TagUtilities.isTaskKeyInTask(SidebySideViewforPlateAliquotTag.ENABLE_ALIQUOT_MAKER_SOURCE_PLATE_VIEW, taskOptions);
		boolean enableNewPlateResizing = TagUtilities.isTaskKeyInTask(EnablePlateResizingTag.ENABLE_PLATE_RESIZING, taskOptions);
		boolean bypassAssigningAllSamples = TagUtilities.isTaskKeyInTask(AliquotMakerNotRequiredToAssignAllSamplesTag.ALIQUOT_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES, taskOptions);
		boolean showSummaryContainers = TagUtilities.isTaskKeyInTask(ShowPlateLayoutViewTag.SHOW_PLATE_LAYOUT_VIEW, taskOptions);
		boolean showTooltipFields = TagUtilities.isTaskKeyInTask(AliquotMakerCustomTooltipFieldsTag.SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS, taskOptions);

		String fillByMethod = TagUtilities.getTaskOptionValue(DefaultFillByMethodTag.DEFAULT_FILL_BY_METHOD, taskOptions);
		// A blank option falls back to filling by column.
		fillByMethod = StringUtils.isBlank(fillByMethod) ? "Fill By Column" : fillByMethod;

		String aliquotMakerScanFieldName = TagUtilities.getTaskOptionValue(AliquotMakerScanFieldTag.ALIQUOT_MAKER_SCAN_FIELD, taskOptions);
		aliquotMakerScanFieldName = StringUtils.isBlank(aliquotMakerScanFieldName) ? "" : aliquotMakerScanFieldName;

		String aliquotInterfaceMode = TagUtilities.getTaskOptionValue(AliquotInterfaceModeTag.ALIQUOT_INTERFACE_MODE, taskOptions);
		aliquotInterfaceMode = StringUtils.isBlank(aliquotInterfaceMode) ? "" : aliquotInterfaceMode;

		String alternateDataTypeTagValue = TagUtilities.getTaskOptionValue(AliquotMakerAlternateDataTypeTag.ALIQUOT_MAKER_ALTERNATE_DATA_TYPE, taskOptions);
		// The defaults place Sample records identified by SampleId. A valid alternate-type tag
		// replaces both: regex group 1 gives the data type and group 2 gives its identifying
		// field. A tag value the regex cannot find throws before any records are read.
		String containerElementDataType = "Sample";
		String containerElementIdentifier = "SampleId";
		if (alternateDataTypeTagValue != null)
		{
			Matcher alternateDataTypeMatcher = AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getRegex().matcher(alternateDataTypeTagValue);
			if (!alternateDataTypeMatcher.find())
			{
				throw new IllegalStateException("Invalid Tag value for " + AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getPermutations().iterator().next());
			}
			containerElementDataType = alternateDataTypeMatcher.group(1);
			containerElementIdentifier = alternateDataTypeMatcher.group(2);
		}
		
		String containerTextTagValue = TagUtilities.getTaskOptionValue(AliquotMakerAlternateDestinationContainerTextTag.ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT, taskOptions);
		
		// The matcher is null when the tag is absent. The find() call in the check below also
		// positions the groups that are read later for the container display texts, so that call
		// must stay ahead of those reads.
		Matcher containerTextTagMatcher = containerTextTagValue == null ? null : AliquotMakerAlternateDestinationContainerTextTag.DISPLAY_TEXT.getRegex().matcher(containerTextTagValue);
		if (containerTextTagMatcher != null && !containerTextTagMatcher.find())
		{
			throw new IllegalStateException("Invalid Tag value for " + AliquotMakerAlternateDestinationContainerTextTag.ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT.getPermutations().iterator().next());
		}
		
		String containerElementTextTagValue = TagUtilities.getTaskOptionValue(AliquotMakerAlternateDestinationContainerPositionTextTag.ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT, taskOptions);
		
		// Works the same way as the container text: find() here makes group(1) and group(2)
		// readable later, and a value that does not match throws at once.
		Matcher containerElementTextTagMatcher= containerElementTextTagValue == null ? null : AliquotMakerAlternateDestinationContainerPositionTextTag.DISPLAY_TEXT.getRegex().matcher(containerElementTextTagValue);

		if (containerElementTextTagMatcher != null && !containerElementTextTagMatcher.find())
		{
			throw new IllegalStateException("Invalid Tag value for " + AliquotMakerAlternateDestinationContainerPositionTextTag.ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT.getPermutations().iterator().next());
		}
		
		List<String> specificDataFormToFindField = new ArrayList<>();
		// The form-name option is trimmed and split on semicolons, together with the spaces around
		// them. For example, "Form A ; Form B" gives ["Form A", "Form B"]. An empty list means
		// getPreviousAssignments does not filter by form.
		if (useSpecificDataFormToFindFields)
		{
			String optionValue = TagUtilities.getTaskOptionValue(AliquotingDataFormTag.ALIQUOTING_DATA_FORM, taskOptions);
				optionValue = StringUtils.isBlank(optionValue) ? null : optionValue.trim();
			if (optionValue != null)
			{
				for (String token: optionValue.split("\\s*;\\s*"))
				{
					specificDataFormToFindField.add(token);
				}
			}
		}
		
		List<String> controlTypesFromTaskOption = new ArrayList<>();
		String controlTypesTaskOptionValue = TagUtilities.getTaskOptionValue(ControlTypesTag.CONTROL_TYPES, taskOptions);
		boolean showControlTypesMenu = StringUtils.isNotBlank(controlTypesTaskOptionValue);
		// Control types are separated by pipes. Blank parts are dropped, but the parts that are
		// kept are not trimmed: "Pos | Neg" gives "Pos " and " Neg". getPreviousAssignments may
		// append more types to this same list before it is returned.
		if (showControlTypesMenu)
		{
			String[] controlTypesTaskOptionValue_parts = controlTypesTaskOptionValue.trim().split("\\|");
			for (String controlType: controlTypesTaskOptionValue_parts)
			{
				if (!controlType.trim().equals(""))
				{
					controlTypesFromTaskOption.add(controlType);
				}
			}
		}

		// When set, this flag skips both the attached destination plates and the plates found
		// through previous assignments, so the destination list sent to the client stays empty.
		boolean ignoreAttachedDestinationPlates = TagUtilities.isTaskKeyInTask(IgnoreAttachedDestinationPlatesTag.IGNORE_ATTACHED_PLATES_AS_DESTINATION_PLATES, taskOptions);
			
		// Get attached sample records
		List<DataRecord> unsortedContainerElementRecords = new ArrayList<>();
		// Workflow mode reads records of the configured element type from the task. Notebook mode
		// takes them from a related Sample or Plate entry and then removes those matched by the
		// step's skip option.
		if (activeTask != null)
		{
			unsortedContainerElementRecords = activeTask.getAttachedDataRecords(containerElementDataType, user);
		}
		else
		{
			unsortedContainerElementRecords = RecordModelUtil.getDataRecordList(retrieveSamplesFromRelatedEntry(experimentEntry, notebookExperiment));
			List<DataRecord> recordsToSkip = getRecordsToSkipBasedOffOfTag(activeStep, unsortedContainerElementRecords, this.dataMgmtServer, this.user);
			if (!ListUtil.isBlank(recordsToSkip))
			{
				unsortedContainerElementRecords.removeAll(recordsToSkip);
			}
			logInfo("Samples list size of: " + unsortedContainerElementRecords.size());
		}
		
		// Sort records by their identifying field
		List<DataRecordMapPair> sortedContainerElementPairs = DataRecordMapPair.toDataRecordMapPairList(unsortedContainerElementRecords, managerContext);
		// Sorts the pairs by the natural order of the identifying field. The reverse that follows
		// makes the final order descending: for example, S-1, S-2, S-3 ends as S-3, S-2, S-1.
		this.<String>sortByField(sortedContainerElementPairs, containerElementIdentifier, Ordering.natural());
		List<DataRecord> containerElementRecords = DataRecordMapPair.getDataRecordList(sortedContainerElementPairs);
		Collections.reverse(containerElementRecords);
		
		// The field maps come back in the sorted, reversed record order. Index 0 of the result and
		// the id-to-record-id map are both built from them.
		List<Map<String, Object>> containerElementRecords_fields = dataRecordManager.getFieldsForRecords(containerElementRecords, user);
		
		this.destinationPlateMapList = new ArrayList<>();
		
		// New plates are 8 by 12 unless a tag says otherwise. The 384 tag sets 16 by 24, and a
		// custom size tag overrides both, but only when the row and column regexes each match the
		// whole value. These sizes are used when an accessioned plate is created.
		int numRowsForNewPlate = 8;
		int numColumnsForNewPlate = 12;
		
		if (use384Well)
		{
			numRowsForNewPlate = 16;
			numColumnsForNewPlate = 24;
		}
		if (useCustomWell)
		{
			String dimensions = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);
			Matcher rowMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(dimensions);
			Matcher colMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(dimensions);
			if (rowMatcher.matches() && colMatcher.matches())
			{
				numRowsForNewPlate = Integer.parseInt(rowMatcher.group(1));
				numColumnsForNewPlate = Integer.parseInt(colMatcher.group(1));
			}
		}

		// Get data about the managing output data type that relates to the plate
		// Determine if the well row, column, and position fields exist and help determine the well placement of the aliquot
		// Determine if there is a plate id field, to help determine if samples were created as aliquots already
		// Determine if there is a field for ORIGINAL sample/well id, to help determine which samples/wells were copied/aliquot-ed
        PreviousAliquoutAssignments previousAliquotAssignments = getPreviousAssignments(specificDataFormToFindField, outputDataType, getIdToRecordId(containerElementRecords_fields, containerElementIdentifier), controlTypesFromTaskOption, containerElementRecords, containerElementDataType, containerElementIdentifier);
 
		// Destination plates are built here, after previous assignments have been read, because
		// the auto-accession path checks whether any assignments exist.
		if (!ignoreAttachedDestinationPlates)
		{
			this.destinationPlateMapList = getDestinationPlateMapList(containerElementDataType, containerElementIdentifier, isAutoAccessionPlateIds, numRowsForNewPlate, numColumnsForNewPlate, previousAliquotAssignments);
		}
		
		// Records each destination plate's id so the merge below can skip plates already present.
		for (Map<String, Object> plateFieldMap: this.destinationPlateMapList)
		{
			Long recordId = (Long) plateFieldMap.get("RecordId");
			this.destinationPlateRecordIds.add(recordId);
		}
		
		List<Map<String, Object>> sourcePlateMapList = new ArrayList<>();
		// Source plates are only loaded when the side-by-side view is enabled; otherwise index 15
		// of the result is an empty list.
		if (enableSourceContainerView)
		{
			sourcePlateMapList = getSourcePlateMapList(containerElementRecords, containerElementDataType, containerElementIdentifier);
		}
		

		if (!ignoreAttachedDestinationPlates)
		{
			// Plates referenced by earlier output records but not attached are added here. A plate
			// whose record id is already listed is skipped, while maps without a RecordId are
			// always added.
			List<Map<String, Object>> otherExistingPlatesFromPreviousAssignments = getOtherExistingPlatesFromPreviousAssignments(containerElementDataType, containerElementIdentifier);
			for (Map<String, Object> otherExistingPlate: otherExistingPlatesFromPreviousAssignments)
			{
				Long plateRecordId = (Long) otherExistingPlate.get("RecordId");
				if (plateRecordId == null || (plateRecordId != null && !this.destinationPlateRecordIds.contains(plateRecordId)))
				{
					this.destinationPlateMapList.add(otherExistingPlate);
					if (plateRecordId != null) this.destinationPlateRecordIds.add(plateRecordId);
				}
			}
		}

		// Add data to returnSet
		List<Object> returnSet = new ArrayList<>();
		CustomColumnConfigurationHelper customColumnConfigHelper = new CustomColumnConfigurationHelper(managerContext);


		// When both tags are present, the additional-column tag wins. The option value is read
		// using the exact key that getTaskOptionKey found in the options, and the helper returns
		// field maps that include the configured extra columns.
		if (useCustomColumnConfiguration || useDefaultColumnConfiguration)
		{
			String customColumnConfigString = 
					taskOptions.get(useCustomColumnConfiguration ? TagUtilities.getTaskOptionKey(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions) : TagUtilities.getTaskOptionKey(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions));
			List<Map<String, Object>> containerElementFieldsWithCustomFields = 
					customColumnConfigHelper.getCustomColumnFieldsFromRecords(customColumnConfigString, containerElementRecords, containerElementDataType, 
					useDefaultColumnConfiguration);
			returnSet.add(containerElementFieldsWithCustomFields);
		}
		else
		{
			returnSet.add(containerElementRecords_fields);
		}
		returnSet.add(previousAliquotAssignments.getPreviousAssignmentsAsMapList());
		// The editable flag depends on the interface mode, the task or entry status, and, in
		// notebook mode, the user's role.
		returnSet.add(isGuiEditable(aliquotInterfaceMode));
		returnSet.add(noReplicates);
		
		// Client-side cache for the element data type. When custom columns are used, their fields
		// are added to its layout before its field map is appended to the result.
		CspDataCacheManager clientSideDataTypeManager = CspDataCacheUtils.getDataCacheManager(Arrays.asList(containerElementDataType), dataMgmtServer, user);
		List<String> orderedCustomFieldList = new ArrayList<String>();

		if (useCustomColumnConfiguration || useDefaultColumnConfiguration)
		{
			orderedCustomFieldList = customColumnConfigHelper.getCustomFieldsInOrder();
			Map<String, Map<String, String>> colorCodeMap = customColumnConfigHelper.getColorCodesForAddedCustomFields();
			// Each inner map is copied into a HashMap to fit the HashMap-typed parameter below.
			// The merge function is never called, because the keys come from a key set and are
			// therefore distinct.
			HashMap<String, HashMap<String, String>> colorCodeHashMap = colorCodeMap.keySet().stream()
					.collect(Collectors.toMap(
							key -> key, 
							key -> new HashMap<>(colorCodeMap.get(key)), 
							(map1, map2) -> map1, 
							HashMap::new 
							));        
			DataTypeLayout defaultLayout = user.getDataTypeLayout(containerElementDataType);
			
			clientSideDataTypeManager.getDataTypeCacheManager().addDataFieldsToLayout(containerElementDataType,
						new ArrayList<String>(orderedCustomFieldList),
						new HashMap<String, String>(customColumnConfigHelper.getDisplayNamesForAddedCustomFields()),
						new HashMap<>(customColumnConfigHelper.getFieldTypesForAddedCustomFields()),
						colorCodeHashMap,
						new ArrayList<>(), (defaultLayout != null ? defaultLayout.getLayoutName() : null));
			
			// After adding the custom fields, the cached copy of the user's default layout, when
			// both exist, has its table column definition list replaced by an empty list.
			if(defaultLayout != null && clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout(containerElementDataType, defaultLayout.getLayoutName()) != null)
				((CspDataTypeLayout) (Object) clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout(containerElementDataType, defaultLayout.getLayoutName())).setTableColumnDefinitionList(new ArrayList<>());
		}

		returnSet.add(orderedCustomFieldList);
		returnSet.add(clientSideDataTypeManager.getFieldMap());
		returnSet.add(controlTypesFromTaskOption);
		returnSet.add(previousAliquotAssignments.doesOutputDataTypeHavePlateId());
		returnSet.add(enableManualAdditionOfPlates);
		returnSet.add(aliquotMakerScanFieldName);

		boolean moveSamplesWithinPlateOnly = false;
		// Within-plate-only moves are enabled only when the interface-mode tag matches that mode;
		// a blank mode leaves the flag false.
		if (AliquotInterfaceModeTag.MOVE_SAMPLES_WITHIN_PLATE_ONLY.matches(aliquotInterfaceMode)) moveSamplesWithinPlateOnly = true;
		returnSet.add(moveSamplesWithinPlateOnly);

		returnSet.add(showControlTypesMenu);

		returnSet.add(useDefaultColumnConfiguration);
		returnSet.add(enableSourceContainerView);
		returnSet.add(this.destinationPlateMapList);
		returnSet.add(sourcePlateMapList);
		SystemManager systemManager = dataMgmtServer.getSystemManager(user);
		// The layout type is read from the user's preferences under a fixed key, and null is
		// appended when that key is absent.
		Map<String, String> userPrefs = systemManager.getPreferences(0, user.getUsername());
		String aliquotInterfaceLayoutType = userPrefs.get("AliquotInterfaceLayoutType");
		returnSet.add(aliquotInterfaceLayoutType);
		returnSet.add(fillByMethod);
	
		returnSet.add(enableNewPlateResizing);
		// default rows/columns are 8/12 respectively
		
		String plateSizeTaskOption = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);
		// The plate size tag is read again for the reported dimensions. Here rows and columns are
		// parsed independently, so a value where only the row regex matches still updates the
		// rows. Parse failures are logged and the earlier value is kept. The new-plate maps were
		// already built with the sizes chosen before.
		if (StringUtils.isNotBlank(plateSizeTaskOption))
		{
			Matcher rowMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(plateSizeTaskOption);
			Matcher colMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(plateSizeTaskOption);
			
			if (rowMatcher.matches())
			{
				try
				{
					numRowsForNewPlate = Integer.parseInt(rowMatcher.group(1));
				}
				catch (Exception e)
				{
					logError("Invalid '" + rowMatcher.group(1) + "' task option value.");
				}
			}
			
			if (colMatcher.matches())
			{
				try
				{
					numColumnsForNewPlate = Integer.parseInt(colMatcher.group(1));
				}
				catch (Exception e)
				{
					logError("Invalid '" + colMatcher.group(1) + "' task option value.");
				}
			}
		}
		
		returnSet.add(numRowsForNewPlate);
		returnSet.add(numColumnsForNewPlate);
		
		returnSet.add(bypassAssigningAllSamples);
		
		returnSet.add(containerElementDataType);
		returnSet.add(containerElementIdentifier);
		
		// The defaults are "Plate"/"Plates" and "Well"/"Wells". Otherwise the singular and plural
		// texts come from groups 1 and 2 of the matchers that already passed find().
		returnSet.add(containerTextTagMatcher == null ? "Plate" : containerTextTagMatcher.group(1));
		returnSet.add(containerTextTagMatcher == null ? "Plates" : containerTextTagMatcher.group(2));
		
		returnSet.add(containerElementTextTagMatcher == null ? "Well" : containerElementTextTagMatcher.group(1));
		returnSet.add(containerElementTextTagMatcher == null ? "Wells" : containerElementTextTagMatcher.group(2));
		
		List<Map<String, Object>> pluginTaskToolbarButtonPluginDescriptorFieldMaps = new ArrayList<>();
		// Toolbar button descriptors are only looked up when both a workflow and a task are
		// active. In notebook mode an empty list is sent.
		if (activeWorkflow != null && activeTask != null)
		{
			pluginTaskToolbarButtonPluginDescriptorFieldMaps = PluginTaskToolbarButtonUtils.getPluginTaskToolbarButtonDescriptorFieldMaps(managerContext);
		}
		returnSet.add(pluginTaskToolbarButtonPluginDescriptorFieldMaps);
		
		// Collects the element record ids in display order, skipping maps without a RecordId, so
		// the sort utility can build its record-to-position map.
		List<Long> recIdList = new ArrayList<>();
		
		if(containerElementRecords_fields != null) {
			
			for(Map<String, Object> fieldMap: containerElementRecords_fields) {
				Long recId = (Long) fieldMap.get("RecordId");
				if(recId != null)
					recIdList.add(recId);
				
			}
		}
		
		Map<Long, Integer> sortMap = DataRecordSortUtil.createSortMapForRecords(containerElementDataType, recIdList, dataMgmtServer, user);
		returnSet.add(sortMap);
		
		// This returns a list of field sets that can be displayed in a dropdown option for the summary tab. 
		// Each field set is a dropdown option. 
		// Separate field names by commas, and group field sets by using parentheses
		Map<String, List<String>> summaryFieldSets = new HashMap<>();
		// Each regex match becomes one dropdown option. For "Ids->(SampleId, Volume)", the key is
		// "Ids" and the fields are ["SampleId", "Volume"]; the text before the arrow is not
		// trimmed. Without an arrow, the text with its parentheses removed becomes both the key
		// and the field list. A later match with the same key replaces the earlier list.
		if (showSummaryContainers)
		{
			String summaryOption = TagUtilities.getTaskOptionValue(ShowPlateLayoutViewTag.SHOW_PLATE_LAYOUT_VIEW, taskOptions);
			
			Pattern summaryPat = ShowPlateLayoutViewTag.SHOW_PLATE_LAYOUT_VIEW_TASK_OPTION.getRegex();
			Matcher summaryMatch = summaryPat.matcher(summaryOption);
			if (summaryMatch.find()) {
				do {
					String summary = summaryMatch.group();
					if (summary != null) {
						String[] summarySet = summary.split("->");
						if (summarySet.length > 1) {
							summaryFieldSets.put(summarySet[0], new ArrayList<String>());
							List<String> summaryValues = Arrays.asList(summarySet[1].replace("(", "").replace(")", "").replaceAll("\\s+","").split(","));
							summaryFieldSets.get(summarySet[0]).addAll(summaryValues);
						}
						else {
							summaryFieldSets.put(summarySet[0].replace("(", "").replace(")", "").trim(), new ArrayList<String>());
							List<String> summaryValues = Arrays.asList(summarySet[0].replace("(", "").replace(")", "").replaceAll("\\s+","").split(","));
							summaryFieldSets.get(summarySet[0].replace("(", "").replace(")", "").trim()).addAll(summaryValues);
						}
					}
				} while (summaryMatch.find());
			}
		}
		else {
			// Without the summary tag, one option is built, named by the display name of the
			// identifying field (matched ignoring case) and showing only that field. If the field
			// is not defined, a plain Exception is thrown.
			List<? extends VeloxField<?>> veloxFieldList = clientSideDataTypeManager.getDataTypeCacheManager().getDataFieldDefinitionList(containerElementDataType);
			String fieldName = containerElementIdentifier;
			
			String tabName = veloxFieldList.stream()
					.filter(field -> field.getDataFieldName().equalsIgnoreCase(fieldName))
					.findFirst()
					.orElseThrow(Exception::new).getDisplayName();
			summaryFieldSets.put(tabName, new ArrayList<>(Arrays.asList(containerElementIdentifier)));
		}
		
		returnSet.add(summaryFieldSets);

		List<String> tooltipFieldsList = new ArrayList<>();
		// A value containing commas is split without trimming, so "A, B" gives "A" and " B". A
		// single name is trimmed.
		if (showTooltipFields)
		{
			String tooltipFields = TagUtilities.getTaskOptionValue(AliquotMakerCustomTooltipFieldsTag.SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS, taskOptions);
			if (tooltipFields.contains(","))
			{
				String[] fields = tooltipFields.split(",");
				tooltipFieldsList = new ArrayList<>(Arrays.asList(fields));
			}
			else
				tooltipFieldsList.add(tooltipFields.trim());
		}
		
		returnSet.add(tooltipFieldsList);

		returnSet.add(isAutoAccessionPlateIds);

		// Return the data
		logInfo("Returning...");
		return new PluginResult(true, returnSet);
	}
	
	/**
	 * Walks the related entries in order and returns records from the first usable one. A Sample
	 * entry returns its own records. A Plate entry returns its PlateWell children when the
	 * experiment name contains "HT" and its Sample children otherwise. Plugin entries are skipped,
	 * and the result is an empty list when no entry qualifies.
	 */
	List<RecordModel> retrieveSamplesFromRelatedEntry(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
		RecordModelInstanceManager instMan = ((RecordModelManager) exemplarContext.getInstance(RecordModelManager.class)).getInstanceManager();
		for (Long relatedEntry : thisEntry.getRelatedEntryIdList()) {
			ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
			Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(potentialSampleOrPlateEntry, user);
			
			// An experiment-detail table carrying the consumable-tracking option is swapped for
			// the first Form or Table entry depending on it whose type is Sample, as the set
			// yields them, or for null when there is none.
			if(potentialSampleOrPlateEntry instanceof ExperimentTableEntry && "ELNExperimentDetail".equals(((ExperimentTableEntry)potentialSampleOrPlateEntry).getEnbBaseDataType()) && potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {
				Set<ExperimentEntry> dependentEntries = ((ElnEntryManager) getManager(ElnEntryManager.class)).getEntriesDependOnThisEntry(notebookExperiment, potentialSampleOrPlateEntry);
				potentialSampleOrPlateEntry = dependentEntries.stream()
					.filter(entry -> entry instanceof ExperimentFormEntry || entry instanceof ExperimentTableEntry)
					.filter(entry -> "Sample".equals(entry.getDataTypeName()))
					.findFirst().orElse(null);
			}
			
			// If no dependent Sample entry was found above, this related entry is skipped.
			if (potentialSampleOrPlateEntry == null) continue;
			// The Sample test here is case-sensitive, while the Plate test and the Sample return
			// test below ignore case.
			if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) 
					|| "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
				if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) continue;
				List<DataRecord> samposOrPlatePos = notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);
				if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) return instMan.addExistingRecords(samposOrPlatePos);
				if (StringUtils.contains(notebookExperiment.getNotebookExperimentName(user), "HT")) {
					// Children of every plate record are requested in one call and combined into a
					// single list before being loaded as record models.
					List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(this.dataRecordManager.getChildrenOfType(new SortedImmutableList<>(samposOrPlatePos), "PlateWell", user));
					return instMan.addExistingRecords(attachedSampleRecords);
				}
				List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(this.dataRecordManager.getChildrenOfType(new SortedImmutableList<>(samposOrPlatePos), "Sample", user));
				return instMan.addExistingRecords(attachedSampleRecords);
			}
		}
		return new ArrayList<>();
	}
	
	/**
	 * Pairs the rebuilt assignments with whether the output data type has a plate id field; both
	 * values are sent to the client.
	 */
	public class PreviousAliquoutAssignments
	{
		private List<AliquotMakerAssignment> previousAssignments;
		private boolean outputDataTypeHasPlateId;
		
		public PreviousAliquoutAssignments(List<AliquotMakerAssignment> previousAssignments, boolean outputDataTypeHasPlateId)
		{
			setPreviousAssignments(previousAssignments);
			setDoesOutputDataTypeHavePlateId(outputDataTypeHasPlateId);
		}
		
		public List<AliquotMakerAssignment> getPreviousAssignments() { return this.previousAssignments; }
		public boolean doesOutputDataTypeHavePlateId() { return this.outputDataTypeHasPlateId; }
		
		/**
		 * Converts each assignment with toMap, keeping the list order; this list becomes index 1
		 * of the result.
		 */
		public List<Map<String, Object>> getPreviousAssignmentsAsMapList()
		{
			List<Map<String, Object>> previousAssignmentMapList = new ArrayList<>();
			for (AliquotMakerAssignment assignment: this.previousAssignments)
			{
				previousAssignmentMapList.add(assignment.toMap());
			}
			
			return previousAssignmentMapList;
		}
		
		public void setPreviousAssignments(List<AliquotMakerAssignment> previousAssignmentList) { this.previousAssignments = previousAssignmentList; }
		public void setDoesOutputDataTypeHavePlateId(boolean hasPlateId) { this.outputDataTypeHasPlateId = hasPlateId; }
	}
	
	/**
	 * Finds the output type's fields by their tags, loads its records, and groups them under the
	 * attached elements they came from. It turns each record that has a well placement or a plate
	 * id into an assignment. It also adds new control types to controlTypes and queues
	 * existing-plate ids for later look-up. It throws when any group cannot be resolved.
	 */
	public PreviousAliquoutAssignments getPreviousAssignments(List<String> specifiedDataFormName, String outputDataType, Map<String, Long> idToRecordId, List<String> controlTypes, List<DataRecord> attachedContainerElements, String containerElementDataType, String containerElementIdentifyingField) throws Exception
    {
    	List<AliquotMakerAssignment> previousAssignments = new ArrayList<>();

    	DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(this.user);
	    DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(outputDataType);
	        
	    String outputDataTypeField_aliquotWellRow = "";
		String outputDataTypeField_aliquotWellColumn = "";
		String outputDataTypeField_aliquotWellPosition = "";
		String outputDataTypeField_aliquotNewControl = "";
		String outputDataTypeField_aliquotControlType = "";
		String outputDataTypeField_aliquotPlateId = "";
		String outputDataTypeField_aliquotExistingPlateRecordId = "";
		// The original-id field defaults to the element's identifying field, so aliquots are
		// matched to parents by that same field unless a field is tagged as holding the original
		// id.
		String outputDataTypeField_aliquotOriginalSampleId = containerElementIdentifyingField;

		List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs.getDataFieldDefinitionList();
		for (DataFieldDefinition outputDataTypeFieldDef: outputDataTypeDataFieldList)
		{
			String fieldTag = outputDataTypeFieldDef.tag;
			// Determine which aliquoting fields are present based on their tags
			if (fieldTag != null)
			{
				// The existing-plate field is detected before the form filter, so it is found on
				// any form. The other roles count only on the listed forms when forms are given.
				if (CreateAliquotsTag.ALIQUOT_EXISTING_PLATE_RECORD_ID.matches(fieldTag))
				{
					outputDataTypeField_aliquotExistingPlateRecordId = outputDataTypeFieldDef.dataFieldName;
				}
					
				if (!specifiedDataFormName.isEmpty())
				{
					if (!specifiedDataFormName.contains(outputDataTypeFieldDef.formName)) continue;
				}
	
				// The else-if chain gives each field at most one role. When several fields carry
				// the same role tag, the last one in the definition list wins. The row, column,
				// position and plate id roles also accept the older comment markers.
				if (CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_ROW.matches(fieldTag) || fieldTag.contains("<!-- ALIQUOT WELL ROW -->"))
				{
					outputDataTypeField_aliquotWellRow = outputDataTypeFieldDef.dataFieldName;
				}
				else if (CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_COLUMN.matches(fieldTag) || fieldTag.contains("<!-- ALIQUOT WELL COLUMN -->"))
				{
					outputDataTypeField_aliquotWellColumn = outputDataTypeFieldDef.dataFieldName;
				}
				else if (CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_POSITION.matches(fieldTag) || fieldTag.contains("<!-- ALIQUOT WELL POSITION -->"))
				{
					outputDataTypeField_aliquotWellPosition = outputDataTypeFieldDef.dataFieldName;
				}
				else if (CreateAliquotsTag.ALIQUOT_NEW_CONTROL.matches(fieldTag))
				{
					outputDataTypeField_aliquotNewControl = outputDataTypeFieldDef.dataFieldName;
				}
				else if (CreateAliquotsTag.ALIQUOT_CONTROL_TYPE.matches(fieldTag))
				{
					outputDataTypeField_aliquotControlType = outputDataTypeFieldDef.dataFieldName;
				}
				else if (CreateAliquotsTag.ALIQUOT_DESTINATION_PLATE_ID.matches(fieldTag) || fieldTag.contains("<!-- ALIQUOT PLATE ID -->"))
				{
					outputDataTypeField_aliquotPlateId = outputDataTypeFieldDef.dataFieldName;
				}
				// Determine if there is a field for the ORIGINAL sample/well id
				else if (CreateAliquotsTag.ALIQUOT_ORIGINAL_SAMPLE_ID.matches(fieldTag))
				{
					outputDataTypeField_aliquotOriginalSampleId = outputDataTypeFieldDef.dataFieldName;
				}
			}
		}
		
		// Reported to the client as index 7 of the result; it is true only when a plate id field
		// was found.
		boolean outputDataTypeHasPlateId = false;
		if (!outputDataTypeField_aliquotPlateId.trim().equals("")) outputDataTypeHasPlateId = true;
		
		List<DataRecord> rawOutputDataTypeRecords = new ArrayList<>();
		// Output records come from the task's attachments or from the aliquot detail entry that
		// follows this entry.
		if (activeTask != null)
		{
			rawOutputDataTypeRecords = activeTask.getAttachedDataRecords(outputDataType, user);
		}
		else
		{
			ExperimentEntry aliquotDetailEntry = getOutputDataTypeEntry();
			rawOutputDataTypeRecords = new ArrayList<>(notebookExperiment.getDataRecordsForExperimentEntry(aliquotDetailEntry, user));
		}
		
		List<DataRecordMapPair> outputDataTypePairs = DataRecordMapPair.toDataRecordMapPairList(rawOutputDataTypeRecords, managerContext);
		if (outputDataTypePairs.size() > 0)
		{
			// Keys are the parent pairs matched by id. Aliquots whose original id matches no
			// attached element all share a single Integer -1 key.
			Multimap<Object, DataRecordMapPair> containerElementsToProtocolCollection = getAliquotsByParents(attachedContainerElements, outputDataTypePairs, containerElementIdentifyingField, outputDataTypeField_aliquotOriginalSampleId);
			boolean error = false;
			
			for (Object containerElement: containerElementsToProtocolCollection.keySet())
			{
				Collection<DataRecordMapPair> correspondingProtocolCollection = containerElementsToProtocolCollection.get(containerElement); 
				if (correspondingProtocolCollection != null)
				{
					for (DataRecordMapPair correspondingProtocol: correspondingProtocolCollection)
					{
						// The record id is converted through its string form, so any numeric type
						// stored under RecordId parses.
						Long outputDataTypeRecId = Long.parseLong(String.valueOf(correspondingProtocol.getFields().get("RecordId")));
						
						String rowVal = "";
						Object rowObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotWellRow);
						if (rowObj != null) rowVal = String.valueOf(rowObj);
						
						String colVal = "";
						Object colObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotWellColumn);
						if (colObj != null) colVal = String.valueOf(colObj);
						
						String wellVal = "";
						Object wellObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotWellPosition);
						if (wellObj != null) wellVal = String.valueOf(wellObj);
						
						Boolean newControl = false;
						Object newControlObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotNewControl);
						if (newControlObj != null) newControl = Boolean.parseBoolean(String.valueOf(newControlObj));
						
						String controlType = "";
						Object controlTypeObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotControlType);
						if (controlTypeObj != null) controlType = String.valueOf(controlTypeObj);
						// must have a row/column, well position or plate id. Otherwise, does not count as an aliquot
						
						String wellPlacementVal = "";
						// Row and column are concatenated when both are present: row "B" and
						// column "7" give "B7". Otherwise the position field is used, and if that
						// is blank too the placement stays empty.
						if (!rowVal.trim().equals("") && !colVal.trim().equals(""))
						{
							wellPlacementVal = rowVal + colVal;
						}
						
						if (wellPlacementVal.equals("") && !wellVal.trim().equals(""))
						{
							wellPlacementVal = wellVal;
						}

						String plateId = "";
						Object plateIdObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotPlateId);
						if (plateIdObj != null) plateId = String.valueOf(plateIdObj);

						Long existingPlateRecordId = null;
						Object existingPlateRecordIdObj = correspondingProtocol.getFields().get(outputDataTypeField_aliquotExistingPlateRecordId);
						// The existing-plate id is queued before the skip test below, so even
						// records without a placement or plate id contribute their plate. At this
						// point in run the destination id list is still empty, so every id found
						// is queued; duplicates are removed when run merges the plates.
						if (existingPlateRecordIdObj != null) 
						{
							existingPlateRecordId = (Long) existingPlateRecordIdObj;
							if (!this.destinationPlateRecordIds.contains(existingPlateRecordId))
								this.destinationPlateRecordIdsToLookUp.add(existingPlateRecordId);
						}
						
						// A record with neither a placement nor a plate id is not treated as an
						// assignment.
						if (wellPlacementVal.equals("") && plateId.equals("")) continue;
						
						if (containerElement instanceof DataRecordMapPair)
						{
							if (newControl)
							{
								if (!controlTypes.contains(controlType))
								{
									controlTypes.add(controlType);
								}
								
								// The type is appended first, so the generated id is never 0. With
								// controls ["Pos", "Neg"], a new "Blank" control lands at index 2
								// and gets id -3.
								Long controlRecId = generateControlRecordId(controlTypes, controlType);
								previousAssignments.add(new AliquotMakerAssignment(controlRecId, wellPlacementVal, plateId, 
										existingPlateRecordId, outputDataTypeRecId));
							}
							else
							{
								// A non-control assignment uses the parent's record id, looked up
								// through its identifier. A parent missing from the map adds no
								// assignment.
								String containerElementToUse_id = String.valueOf(((DataRecordMapPair) containerElement).getFields().get(containerElementIdentifyingField));
								if (idToRecordId.containsKey(containerElementToUse_id))
								{
									long recordIdToUse = idToRecordId.get(containerElementToUse_id);
									previousAssignments.add(new AliquotMakerAssignment(recordIdToUse, wellPlacementVal, plateId, 
											existingPlateRecordId, outputDataTypeRecId));
								}
							}	
						}
						else if (containerElement instanceof Integer)
						{							
							// Aliquots with no matching parent are kept only when they are
							// controls; all others are dropped.
							if (newControl)
							{
								if (!controlTypes.contains(controlType))
								{
									controlTypes.add(controlType);
								}
								
								long controlRecId = generateControlRecordId(controlTypes, controlType);
								previousAssignments.add(new AliquotMakerAssignment(controlRecId, wellPlacementVal, plateId, 
										existingPlateRecordId, outputDataTypeRecId));
							}
						}
					}
				}
				else
				{
					error = true; // was not correctly able to find the corresponding sample/well
					
					if (containerElement instanceof DataRecordMapPair)
					{	
						logError("Could not find protocols that match '" + String.valueOf(((DataRecordMapPair) containerElement).getFields().get(containerElementIdentifyingField)) + "'.");
					}
				}
			}
			
			// Thrown after every group has been checked, so all unresolved elements have been
			// logged before the exception.
			if (error) throw new Exception("There was an error in obtaining the sample/well to plate/tube mapping data.");
		}
		
		
		
		return new PreviousAliquoutAssignments(previousAssignments, outputDataTypeHasPlateId);
    	
    }
	
	/**
	 * Collects destination plates from the task or from the previous Plate step, then picks one of
	 * three results. If the step has no existing-plate option and auto-accession applies with no
	 * previous assignments, it returns a single new plate map with an accessioned id. If there is
	 * no such option otherwise, it returns maps of the attached plates. If the option is present,
	 * it adds the plates listed by record id to the attached ones.
	 */
	private List<Map<String, Object>> getDestinationPlateMapList(String containerElementDataType, String identifyingField, boolean isAutoAccessionPlateIds, int numRowsForNewPlate, int numColumnsForNewPlate, PreviousAliquoutAssignments previousAliquotAssignments) throws Throwable
	{
		Set<DataRecord> destinationPlates = new HashSet<>();
		if (activeTask != null)
		{
			destinationPlates.addAll(activeTask.getAttachedDataRecords("Plate", user));
		}
		else
		{
			Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
			Step plateEntry = exemplarContext.get(Protocol.ACTIVE_PROTOCOL).getPreviousStep(activeStep, "Plate");

			if (plateEntry != null)
			{
				destinationPlates.addAll(plateEntry.getRecords("Plate").stream().map(model -> model.getDataRecord()).collect(Collectors.toSet()));
			}
		}

		// Look at options and see if plates are using existing plate record ids
		Step entryStep = exemplarContext.get(Step.ACTIVE_STEP);
		// The option is read from the active step even in workflow mode.
		String useExistingPlatesKey = TagUtilities.getTaskOptionKey(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID, entryStep.getOptions());
		// If they are not using existing plates, then check to see if there are any plates attached

		if (StringUtils.isBlank(useExistingPlatesKey))
		{
			// A new plate is accessioned only when nothing has been assigned yet, so reopening a
			// screen with saved assignments shows the saved plates instead.
			if (isAutoAccessionPlateIds && previousAliquotAssignments.getPreviousAssignmentsAsMapList().isEmpty())
			{
				// A unique PlateId is accessioned against the Plate type's PlateId field;
				// otherwise a global id is used. Either way, one id is requested with the entry
				// prefix.
				boolean isPlateIdUnique = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate").getVeloxFieldDefinition("PlateId", user).isUniqueValue();
				String prefix = "";
				if (this.notebookExperiment != null)
				{
					prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY, this.notebookExperiment.getEntryOptions(experimentEntry, user));
				}
				else if (activeTask != null)
				{
					prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY, activeTask.getTask().getTaskOptions());
				}

				AccessionServiceBasicManager accMan = (AccessionServiceBasicManager) getManager(AccessionServiceBasicManager.class);
				if (StringUtils.isBlank(prefix)) prefix = "";
				List<String> plateId = new ArrayList<>();
				if (notebookExperiment != null)
				{
					Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
					String accessKey = "ENTRY_SET_ACCESSIONED_PLATES";
					// In notebook mode the accessioned id is cached in the entry options and the
					// experiment is saved. Later runs reuse the cached id instead of drawing a new
					// one, until the entry id check in run clears it.
					if (!StringUtils.isBlank(options.get(accessKey)))
					{
						List<String> presetPlates = Arrays.asList(options.get(accessKey).split(", "));
						plateId.addAll(presetPlates);
					}
					else
					{
						if (isPlateIdUnique) plateId = accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, prefix, "", 4);
                    	else {
                    		plateId = accMan.getGlobalAffixedIDsInBatch(1, prefix, "", 4);
                    	}
						options.put(accessKey, plateId.get(0));
						notebookExperiment.setEntryOptions(experimentEntry, options, user);
						dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperiment(notebookExperiment, clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
					}
				}
				else
				{
					if (isPlateIdUnique) plateId = accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, prefix, "", 4);
                	else {
                		plateId = accMan.getGlobalAffixedIDsInBatch(1, prefix, "", 4);
                	}
				}
				List<Map<String, Object>> plateList = new ArrayList<>();
				for(String emptyPlate: plateId)
				{
					Map<String, Object> fieldMap = new HashMap<>();
					fieldMap.put("PlateId", emptyPlate);
					fieldMap.put("IsExistingPlate", false);
					// The well count value is 1 only for a 16 by 24 plate and 3 for every other
					// size, including custom ones.
					short plateWellCnt = 0;
					if (numRowsForNewPlate == 16 && numColumnsForNewPlate == 24)
					{
						plateWellCnt = 1;
					}
					else
					{
						plateWellCnt = 3;
					}

					
					fieldMap.put("PlateWellCnt", plateWellCnt);
					fieldMap.put("PlateRows", numRowsForNewPlate);
					fieldMap.put("PlateColumns", numColumnsForNewPlate);
					fieldMap.put("IsExistingPlate", false);
					fieldMap.put("ContainingSamples", new ArrayList<>());
					// run reads RecordId from every plate map, so this map carries the value 1.
					fieldMap.put("RecordId", 1L);
					plateList.add(fieldMap);
				}
				return plateList;
			}
			else
			{
				return getPlateMapList(new ArrayList<>(destinationPlates), containerElementDataType, identifyingField);
			}
		}
		else // if they are using existing plates, then attach the plates specified by the task option value
		{
			String existingPlateRecordIdsStr = entryStep.getOption(useExistingPlatesKey);
			if (StringUtils.isNotBlank(existingPlateRecordIdsStr))
			{
				// Ids are split on commas with any surrounding spaces. An unparseable id is logged
				// and skipped, and the set removes repeated ids before the query.
				String[] existingPlateRecordIds = existingPlateRecordIdsStr.split("\\s*,\\s*");
				Set<Object> plateRecordIds = new HashSet<>();
				for (String existingPlateRecordId: existingPlateRecordIds)
				{
					if (!StringUtils.isBlank(existingPlateRecordId))
					{
						existingPlateRecordId = existingPlateRecordId.trim();
						try
						{
							Long plateRecordId = Long.parseLong(existingPlateRecordId);
							plateRecordIds.add(plateRecordId);
						}
						catch (Throwable t)
						{
							logError("Unable to convert '" + existingPlateRecordId + "' to a long.");
						}
					}
				}
				
				if (!IterableUtil.isBlank(plateRecordIds)) destinationPlates.addAll(this.dataRecordManager.queryDataRecords("Plate", "RecordId", new ArrayList(plateRecordIds), this.user));
				return getPlateMapList(new ArrayList<>(destinationPlates), containerElementDataType, identifyingField);
			}
			else
			{
				return getPlateMapList(new ArrayList<>(destinationPlates), containerElementDataType, identifyingField);
			}
		}
	}
	
	/**
	 * Queries the plates queued by getPreviousAssignments and builds their maps. When nothing was
	 * queued, it returns an empty list without querying.
	 */
	private List<Map<String, Object>> getOtherExistingPlatesFromPreviousAssignments(String containerElementDataType, String identifyingField) throws RemoteException, NotFound, IoError, ServerException
	{
		List<Map<String, Object>> otherExistingPlatesFromPreviousAssignments = new ArrayList<>();
		
		if (this.destinationPlateRecordIdsToLookUp.size() > 0)
		{
			List<DataRecord> otherExistingPlates = this.dataRecordManager.queryDataRecords("Plate", "RecordId", new ArrayList(this.destinationPlateRecordIdsToLookUp), this.user);
			otherExistingPlatesFromPreviousAssignments = getPlateMapList(otherExistingPlates, containerElementDataType, identifyingField);
		}
		
		return otherExistingPlatesFromPreviousAssignments;
	}
	
	private List<Map<String, Object>> getSourcePlateMapList(List<DataRecord> attachedContainerElements, String containerElementDataType, String identifyingField) throws RemoteException, ServerException
	{
		// The parent Plate lists of all elements are combined into one list before the plate maps
		// are built.
		List<DataRecord> sourcePlates = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getParentsOfType(attachedContainerElements, "Plate", user));
		return getPlateMapList(sourcePlates, containerElementDataType, identifyingField);
	}
	
	/**
	 * Relies on the child lists and the plate field maps coming back in the same order as
	 * plateRecords, since index i pairs them. Elements with a blank identifier are left out of
	 * ContainingSamples, and the plate field maps themselves are modified and returned.
	 */
	private List<Map<String, Object>> getPlateMapList(List<DataRecord> plateRecords, String containerElementDataType, String identifyingField) throws RemoteException, ServerException
	{
		List<Map<String, Object>> plateMapList = new ArrayList<>();
		
		List<List<DataRecord>> containerElementsOnPlate = this.dataRecordManager.getChildrenOfType(plateRecords, containerElementDataType, user);
		List<Map<String, Object>> attachedPlates_fields = dataRecordManager.getFieldsForRecords(plateRecords, user);
		List<List<Map<String, Object>>> containerElementsOnPlate_fields = this.drum.getFieldsForRecords(containerElementsOnPlate);
		
		int i = 0;
		for (Map<String, Object> plateFieldMap: attachedPlates_fields)
		{
			List<Map<String, Object>> containerElementFieldMapList = containerElementsOnPlate_fields.get(i);
			
			List<Map<String, Object>> actualFieldMapList = new ArrayList<>();
			
			for (Map<String, Object> containerElementFieldMap: containerElementFieldMapList)
			{
				Object row = containerElementFieldMap.get("RowPosition");
				Object col = containerElementFieldMap.get("ColPosition");
				Object id = containerElementFieldMap.get(identifyingField);
				
				if (id != null && !String.valueOf(id).trim().equals(""))
				{
					containerElementFieldMap.put("RowPosition", row);
					containerElementFieldMap.put("ColPosition", col);
					actualFieldMapList.add(containerElementFieldMap);
				}
				
			}
			
			// Every plate built here is flagged as existing, unlike the accessioned map built in
			// getDestinationPlateMapList.
			plateFieldMap.put("IsExistingPlate", true);
			plateFieldMap.put("ContainingSamples", actualFieldMapList);
			plateMapList.add(plateFieldMap);
			i++;
		}
		
		
		return plateMapList;
	}
	
	/**
	 * View-only mode is never editable. In workflow mode, if no later task has the create-aliquots
	 * option, the screen stays editable. If this task is the create task, it is editable unless
	 * its status is 2; otherwise it is editable only while the create task has no attached plates.
	 * In notebook mode, locked or completed entries are read-only, and other entries are editable
	 * only for users in the Author role.
	 */
	private boolean isGuiEditable(String aliquotInterfaceMode) throws WorkflowException, RemoteException, ServerException {
		if (AliquotInterfaceModeTag.VIEW_ONLY.matches(aliquotInterfaceMode)) return false;
		boolean editable = true;
		if(activeTask != null) {
			TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
			ActiveTask createTask = taskUtils.getSubsequentTaskWithOption(CreateAliquotsTag.CREATE_ALIQUOTS.getRegex());
			if(createTask == null) {
				logInfo("No corresponding '"+CreateAliquotsTag.CREATE_ALIQUOTS.getPermutations().iterator().next()+"' task option found.");
			}
			else if(activeTask.getActiveTaskId()  == createTask.getActiveTaskId()) {
				editable = activeTask.getStatus() != 2;
			}
			else {
				editable = createTask.getAttachedDataRecords("Plate", user).isEmpty();
			}
		}
		else {
			switch(experimentEntry.getEntryStatus()) {
				case Disabled:
				case Completed:
				case CompletedApproved:
				case LockedRejected:
				case LockedAwaitingApproval:
					editable = false;
					break;
					default:
						NotebookExperimentRoleAssignment assignments = notebookExperiment.getNotebookExperimentRoleAssignment(user);
						NotebookExperimentRoleAssignment.NotebookExperimentRole roles = ((ElnNotebookManagerImpl) exemplarContext.getInstance(ElnNotebookManagerImpl.class)).getUserSessionRole(assignments, user);
						editable = roles.hasRole(NotebookExperimentRoleAssignment.RoleType.Author);						
			}
		}
		
		return editable;
	}
		
	/**
	 * Maps each identifier string to its record id. A missing record id maps to 0, maps without an
	 * id all share the empty-string key, and for repeated identifiers the last record wins.
	 */
	private Map<String, Long> getIdToRecordId(List<Map<String, Object>> containerElementsFieldsList, String elementIdentifyingField)
	{
		Map<String, Long> idToRecordId = new HashMap<>();
		
		for (Map<String, Object> fields: containerElementsFieldsList)
		{
			String id = "";
			Long recordId = 0l;
			
			Object idObj = fields.get(elementIdentifyingField);
			if (idObj != null) id = String.valueOf(idObj);
			
			Object recordIdObj = fields.get("RecordId");
			if (recordIdObj != null) recordId = Long.parseLong(String.valueOf(recordIdObj));
			
			idToRecordId.put(id, recordId);
		}
		
		return idToRecordId;

	}
	
	/**
	 * Encodes a control type as the negative of its one-based index: index 0 gives -1 and index 2
	 * gives -3. A type not in the list gives 0.
	 */
	public static long generateControlRecordId(List<String> controlTypesList, String controlType)
	{
		if (controlTypesList.contains(controlType))
		{
			int indexOfControlType = controlTypesList.indexOf(controlType);
			indexOfControlType++;
			long controlRecId = indexOfControlType * -1;
			
			return controlRecId;
		}
		else
		{
			return 0l;
		}
	}

	/**
	 * Reverses the encoding: -3 gives index 2. An id of 0 or above, or one past the list's end,
	 * gives "Unknown". The id is cast to int before negation.
	 */
	public static String getControlTypeTextFromGeneratedControlRecordId(List<String> controlTypesList, long recId)
	{
		int recIdInt = (int)recId;
		int indexOfControlTypeText = recIdInt * -1;
		indexOfControlTypeText--;
		
		if (indexOfControlTypeText < controlTypesList.size() && indexOfControlTypeText >= 0)
		{
			return controlTypesList.get(indexOfControlTypeText);
		}
		else
		{
			return "Unknown";
		}

	}
	
	/**
	 * Groups aliquots by the parent whose identifying field equals the aliquot's original-id
	 * value, which is read as a String. Unmatched aliquots share an Integer -1 key. HashMultimap
	 * stores each key-value pair only once.
	 */
	public Multimap<Object, DataRecordMapPair> getAliquotsByParents (
			List<DataRecord> parentElements, 
			List<DataRecordMapPair> aliquotElements, 
			String parentIdField, 
			String aliquotIdField ) throws RemoteException, ServerException {
		Map<String, DataRecordMapPair> parentsById = DataRecordMapPair.toMapFieldAndPair(parentIdField, parentElements, managerContext);
		Multimap<Object, DataRecordMapPair> elementLevelPairsByElementPairs = HashMultimap.create();
		for (DataRecordMapPair aliquot : aliquotElements) {
			String aliquotId = (String) aliquot.get(aliquotIdField);
			Object elementPair = parentsById.get(aliquotId);
			if (elementPair == null)
				elementPair = new Integer(-1);
			
			elementLevelPairsByElementPairs.put(elementPair, aliquot);
		}
		return elementLevelPairsByElementPairs;
	}
	
	/**
	 * Returns the text before the last occurrence of sampleDelimiter. Non-strings, blank strings
	 * and strings without the delimiter give absent.
	 */
	private Optional<String> getParentId(Object id) {
		if (!(id instanceof String) || StringUtils.isBlank((String)id)) {
			return Optional.absent();
		}
		String idString = (String)id;
		int lastDelimIndex = idString.lastIndexOf(sampleDelimiter);
		if (lastDelimIndex == -1) {
			return Optional.absent();
		} else {
			return Optional.of(idString.substring(0, lastDelimIndex));
		}
	}
	
	/**
	 * Sorts in place by the raw field values, using the given comparator without a type check. The
	 * same instance compares equal, and null pairs sort first.
	 */
	private <C> void sortByField(final List<DataRecordMapPair> pairs,
			final String fieldName, final Comparator<C> comparator) {
		Collections.sort(pairs, new Comparator<DataRecordMapPair>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(DataRecordMapPair o1, DataRecordMapPair o2) {
				if (o1 == o2)
					return 0;
				if (o1 == null)
					return -1;
				if (o2 == null)
					return 1;
				Object id1 = o1.get(fieldName);
				Object id2 = o2.get(fieldName);
				return ((Comparator) comparator).compare(id1, id2);
			}
		});
	}
	
	/**
	 * Uses the first step-option key matching the skip pattern, in the map's iteration order.
	 * Group 2 of that key names the field and the option value is the value to skip. Records are
	 * skipped only when that field is defined on the first record's type (matched ignoring case)
	 * and passes the type check. A record whose field value equals the value, ignoring case, is
	 * skipped. A null field reads as empty and so never matches.
	 */
	public static List<DataRecord> getRecordsToSkipBasedOffOfTag(Step activeStep, List<DataRecord> list, DataMgmtServer dataMgmtServer, User user) throws Exception {
	    List<DataRecord> tempList = new ArrayList<DataRecord>();
	    String fieldToSkip = "";
	    String value = "";
	    boolean skipField = false;
	    Map<String, String> taskOptions = activeStep.getOptions();
	    
	    for (String taskKey : taskOptions.keySet()) {
	        Matcher match = AliquotTasksBase.SKIP_SAMPLES_KEY.matcher(taskKey);
	        if (match.find()) {
	            fieldToSkip = match.group(2);
	            value = taskOptions.get(taskKey);
	            break;
	        }
	    }
	    
	    // All three must be non-empty; with an empty record list, or no matching option, an empty
	    // list is returned.
	    if (!fieldToSkip.isEmpty() && !value.isEmpty() && !list.isEmpty()) {
	        // Reads the data type from the first record; an empty list gives an empty skip list.
	        String dataType = list.get(0).getDataTypeName();
	        DataTypeManager dtm = dataMgmtServer.getDataTypeManager(user);
	        Map<String, VeloxFieldDefinition<?>> defs = dtm.getDataTypeDefinition(dataType).getVeloxFieldDefinitionMapWithExtensions(user);
	        
	        for (VeloxFieldDefinition<?> dfd : defs.values()) {
	            if (dfd.getDataFieldName().equalsIgnoreCase(fieldToSkip)) {
	                if (AliquotTasksBase.isValidDataType(dfd)) {
	                    skipField = true;
	                }
	            }
	        }
	        
	        if (skipField) {
	            for (DataRecord dr : list) {
	            	Object fieldValueObj = dr.getDataField(fieldToSkip, user);
	            	String fieldValue = fieldValueObj == null ? "" : fieldValueObj.toString();
	                if (fieldValue.equalsIgnoreCase(value)) {
	                    tempList.add(dr);
	                }
	            }
	        }
	    }
	    
	    return tempList;
	}
	
	/**
	 * Returns any entry that depends on this one and comes after it whose type is not Sample. Both
	 * run and getPreviousAssignments call it, so they resolve the same output entry only if
	 * exactly one such entry exists.
	 */
	private ExperimentEntry getOutputDataTypeEntry() throws ServerException, RemoteException {
		return ((ElnEntryManager) getManager(ElnEntryManager.class))
				.getEntriesImplicitlyDependsAndOrderedAfterThisEntry(notebookExperiment, experimentEntry).stream()
					.filter(e -> !"Sample".equals(e.getDataTypeName()))
					.findAny().orElseThrow(() -> new UnrecoverableServerException("Aliquot entry " + experimentEntry.getExperimentEntryName() + " (" + experimentEntry.getExperimentEntryId() + ") has no aliquot detail entry."));
	}
}
