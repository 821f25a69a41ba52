package com.renlavex.plugin.workflows.poolmaker;

import com.google.common.collect.Sets;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DoubleFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.gwt.client.csp.data.datafield.CspDataField;
import com.renlavex.gwt.client.csp.data.datafield.CspStringDataField;
import com.renlavex.gwt.client.csp.data.datatype.CspDataType;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;
import com.renlavex.gwt.client.csp.data.layout.CspFieldDefinitionPosition;
import com.renlavex.gwt.client.csp.data.manager.CspDataCacheManager;
import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
import com.renlavex.plugin.workflows.aliquotmaker.SetupAliquotDetailsEntryTool;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.collection.set.SetUtil;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.IlluminaNextGenConfigModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.RequestModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioclientpluginutils.customcolumns.CustomColumnConfigurationHelper;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.AdditionalColumnDataTag;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.DefaultColumnDataTag;
import com.renlavex.tags.aliquoting.DefaultFillByMethodTag;
import com.renlavex.sapioclientpluginutils.utilities.PluginTaskToolbarButtonUtils;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDataTypeTag;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.Aliquotto384PlateTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.NoReplicatesTag;
import com.renlavex.tags.aliquoting.PoolMakerNotRequiredToAssignAllSamplesTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;
import com.renlavex.veloxclientpluginutils.utilities.DataRecordSortUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PoolMakerRetrieveSamplesPlugin extends DefaultGenericPlugin {

    /**
     * Entry point for Pool Maker.
     * Retrieves all the samples attached to the task (if in a workflow, in the form of a worksheet),
     * or from the previous entry (if in an ELN experiment, in the form of a table entry).
     * This plugin grabs the data for Pool Maker and returns it.
     */

    private ActiveTask createPoolsTask;
    private Map<String, String> taskOptions = null;
    private SampleUtilManager sampleUtils;
    private String containerElementDataType;
    private String containerElementIdentifier;
    private String poolingDataType = null;
    private ExperimentEntry poolingDetailsEntry = null;
    private ExperimentEntry sampleEntry = null;
    private RecordModelManager recMan;
    private RecordModelInstanceManager instMan;
    private RecordModelRelationshipManager relMan;
    private Set<String> allowableProcessNames;
    private Map<String, Object> plateDimensions = new HashMap<>();
    private List<Map<String, Object>> destinationPlateFieldMaps = new ArrayList<>();

    /**
     * ELN mode also covers the case where neither a notebook experiment nor an active task is set.
     * Callers then dereference notebookExperiment, so that case would fail with a null pointer.
     */
    protected boolean isELN() {
        return (notebookExperiment != null || activeTask == null);
    }

    @Override
    protected PluginResult run() throws Throwable {

        recMan = (RecordModelManager) getExemplarContext().getInstance(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        relMan = recMan.getRelationshipManager();

        // Get the options of the entry or the task.
        if (isELN()) {
            taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
        } else {
            taskOptions = activeTask.getTask().getTaskOptions();
        }

        // If we're redirecting, pass our user object (which should be a string).
        if (!TagUtilities.isTaskKeyInTask(PoolMakerTag.POOL_MAKER, taskOptions)) {
            ServerPluginManager pluginManager = dataMgmtServer.getServerPluginManager(user);
            ServerPluginDescriptor descriptor = pluginManager.getPluginDescriptor("com.renlavex.sequencing.poolmaker.PoolMakerRetrieveSamplesPlugin");

            if (descriptor != null) {
                descriptor.setUserObject(userObject);
                return pluginManager.runPlugin(user, activeWorkflow, activeTask, clientCallback.getClientCallbackRMI(), descriptor);
            }
        }

        logInfo("Attempting to get items for pooling....");
        String input = null;

        // The user object is cast directly, so a non-String value throws ClassCastException here
        // before the null check.
        input = (String) userObject;

        if (!isELN()) {
            if (input == null) {
                resultList.add("The input data was null.");
                throw new WorkflowException("The input data was null.");
            }

            // The user object must look like "<activeWorkflowId>/<activeTaskId>", for example
            // "12/345". A missing part throws ArrayIndexOutOfBoundsException, and a non-numeric
            // part throws NumberFormatException.
            String[] inputParts = input.split("/");
            Long activeWorkflowId = Long.parseLong(inputParts[0]);
            Long activeTaskId = Long.parseLong(inputParts[1]);

            logInfo("Active Workflow ID: #" + activeWorkflowId + ", Active Task ID: #" + activeTaskId);

            WorkflowManager workflowManager = dataMgmtServer.getWorkflowManager(user);
            activeWorkflow = workflowManager.getActiveWorkflow(user, activeWorkflowId);
            activeTask = activeWorkflow.getActiveTask(activeTaskId);
        }

        //If we are using a custom column config transfer to the next step
        boolean useCustomColumnConfiguration = TagUtilities.isTaskKeyInTask(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions);
        boolean useDefaultColumnConfiguration = TagUtilities.isTaskKeyInTask(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions);
        boolean noReplicates = TagUtilities.isTaskKeyInTask(NoReplicatesTag.NO_REPLICATES, taskOptions);
        boolean poolingToTubes = taskOptions.containsKey("POOL TO TUBES");
        boolean disableNoIndexWarning = TagUtilities.isTaskKeyInTask(PoolMakerTag.DISABLE_NO_INDEX_WARNING, taskOptions);

        // When the tag does not disable the warning, it is still disabled if the IndexBarcode
        // license is absent.
        if (!disableNoIndexWarning) {
            disableNoIndexWarning = !((SapioFoundationsLicenseManager) this.exemplarContext.getInstance(SapioFoundationsLicenseManager.class)).hasLicense(SapioFoundationsLicense.IndexBarcode);
        }

        boolean disableDuplicateIndiciesCheck = TagUtilities.isTaskKeyInTask(PoolMakerTag.DISABLE_DUPLICATE_INDEX_CHECK, taskOptions);

        // Transfer default fill type method into next step
        String fillByMethod = "Fill By Column";
        if (TagUtilities.isTaskKeyInTask(DefaultFillByMethodTag.DEFAULT_FILL_BY_METHOD, taskOptions)) {
            fillByMethod = TagUtilities.getTaskOptionValue(DefaultFillByMethodTag.DEFAULT_FILL_BY_METHOD, taskOptions);
        }

        // Check if the task is using an alternate data type
        String alternateDataTypeTagValue = TagUtilities.getTaskOptionValue(AliquotMakerAlternateDataTypeTag.ALIQUOT_MAKER_ALTERNATE_DATA_TYPE,
                taskOptions);

        containerElementDataType = "Sample";
        containerElementIdentifier = "SampleId";

        // The alternate data type tag must match its regex. Group 1 replaces the element data type
        // and group 2 replaces the identifier field, which otherwise stay "Sample" and "SampleId".
        if (alternateDataTypeTagValue != null) {
            Matcher alternateDataTypeMatcher = AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getRegex()
                    .matcher(alternateDataTypeTagValue);
            if (!alternateDataTypeMatcher.find()) {
                throw new IllegalStateException("Invalid Tag value for " + AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getPermutations().iterator()
                        .next());
            }
            containerElementDataType = alternateDataTypeMatcher.group(1);
            containerElementIdentifier = alternateDataTypeMatcher.group(2);
        }

        // Size of the destination plate: 96 wells by default, 384 wells or a custom size if tagged.
        boolean use384Well = TagUtilities.isTaskKeyInTask(Aliquotto384PlateTag.ALIQUOTING_384_WELL, taskOptions);
        boolean useCustomWell = TagUtilities.isTaskKeyInTask(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);

        // Defaults to 8 x 12 (96 wells), and the 384-well tag gives 16 x 24. A custom size applies
        // only when both the row and the column regexes match the whole tag value. Otherwise the
        // 96-well default silently stays.
        plateDimensions.put("PlateRows", 8);
        plateDimensions.put("PlateColumns", 12);

        if (use384Well) {
            plateDimensions.put("PlateRows", 16);
            plateDimensions.put("PlateColumns", 24);
        } else if (useCustomWell) {
            String dimensions = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);
            Matcher rowMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(dimensions);
            Matcher colMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(dimensions);

            if (rowMatcher.matches() && colMatcher.matches()) {
                plateDimensions.put("PlateRows", Integer.parseInt(rowMatcher.group(1)));
                plateDimensions.put("PlateColumns", Integer.parseInt(colMatcher.group(1)));
            }
        }

        List<DataRecord> _samples = new ArrayList<>();
        String workflowName;

        if (isELN()) {
            //Get the list of samples...
            Pair<ExperimentEntry, List<SampleModel>> samplesEntryAndSamples = retrieveSampleEntryAndSamples(experimentEntry, notebookExperiment);

            // If we find the previous entry.
            if (samplesEntryAndSamples != null && samplesEntryAndSamples.getKey() != null) {
                sampleEntry = samplesEntryAndSamples.getKey();
                _samples = RecordModelUtil.getDataRecordList(samplesEntryAndSamples.getValue());
            }
            // Otherwise, try to find a previous entry of samples or plates.
            else {
                sampleEntry = ((ElnEntryManager) this.getManager(ElnEntryManager.class)).getPreviousEntryForDataTypes(Sets.newHashSet("Sample", "Plate"), experimentEntry, notebookExperiment);

                // If we find an entry, we can add it as related, get its records and use those as samples.
                if (sampleEntry != null) {
                    experimentEntry.addRelatedEntryId(sampleEntry.getExperimentEntryId());
                    notebookExperiment.setExperimentEntry(experimentEntry, user);

                    List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(sampleEntry, user);
                    if ("Sample".equalsIgnoreCase(sampleEntry.getDataTypeName())) {
                        _samples = sampleOrPlateRecords;
                    } else {
                        // A Plate entry contributes the Sample children of its plates, with
                        // duplicates removed across plates.
                        _samples = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                    }
                }
            }

            // Remove any samples that the active step's tags mark to be skipped.
            Step activeStep = (Step) this.exemplarContext.get(Step.ACTIVE_STEP);
            List<DataRecord> samplesToSkip = RetrieveData.getRecordsToSkipBasedOffOfTag(activeStep, _samples, this.dataMgmtServer, this.user);

            if (!ListUtil.isBlank(samplesToSkip)) {
                // If no sample entry was found, _samples is still an empty list, so the removal
                // and the later steps just see zero samples.
                _samples.removeAll(samplesToSkip);
            }

            //Get the current experiment name for our assigned processes to make sure we only pull those for the right workflow.
            workflowName = notebookExperiment.getNotebookExperimentName(this.user);
        } else {
            // Get the samples from the task.
            _samples = activeTask.getAttachedDataRecords(containerElementDataType, this.user);
            // The workflow path fails outright on zero samples, while the ELN path carries on with
            // an empty list.
            if (_samples.isEmpty()) {
                throw new WorkflowException("No samples were found attached to the task");
            }
            // Get the current workflow name for our assigned processes to make sure we only pull those for the right workflow (which in this case, is the current one).
            workflowName = activeWorkflow.getWorkflow().getWorkflowName();
        }

        // Wrapping the records in a HashSet drops duplicates, but it also means the model order
        // need not match _samples. Every later per-index lookup is aligned to this samples list,
        // not to _samples.
        List<SampleModel> samples = instMan.addExistingRecordsOfType(new HashSet<>(_samples), SampleModel.class);

        relMan.loadParents(samples, PlateModel.class);
        relMan.loadParents(samples, AssignedProcessModel.class);

        logInfo("Number of items found: " + samples.size());

        //Go through the Samples and get their parent Assigned Processes, load up the statuses.
        Set<AssignedProcessModel> assignedProcessRecords = SetUtil.concatCopy(RecordModelUtil.getFromAll(samples, Parents.ofType(AssignedProcessModel.class)));
        //Of the ones that fit the workflow we are processing for, get the list of Process names they represent.
        allowableProcessNames = assignedProcessRecords.stream().map(ap -> {
            String status = ap.getStatus();
            if (!StringUtils.isBlank(status) && status.endsWith(" - " + workflowName)) {
                return ap.getProcessName();
            }
            return (String) null;
        }).filter(s -> !StringUtils.isBlank(s)).collect(Collectors.toSet());

        //Grab Request Ids and Names for the samples
        TrackerManager trackerManager = new TrackerManager(managerContext);
        //The tracker works on data records, not record models.
        List<List<DataRecord>> _sampleRequestLists = trackerManager.getRequestsForSamples(RecordModelUtil.getDataRecordList(samples));
        //Add these records to the instance manager as request models.
        List<List<RequestModel>> sampleRequestLists = instMan.addExistingRecordsListOfType(_sampleRequestLists, RequestModel.class);

        // Preloads the config children so that the request.get(Children...) calls in
        // setRequestAndMultiplexFields can read them.
        relMan.loadChildren(SetUtil.concatCopy(sampleRequestLists), IlluminaNextGenConfigModel.class);

        if (isELN()) {
            List<ExperimentEntry> relatedEntries = ((com.renlavex.sapioelnutils.manager.ElnEntryManager) this.getManager(com.renlavex
                    .sapioelnutils.manager.ElnEntryManager.class))
                    .getLinkedEntries(experimentEntry);

            // Uses one linked entry as the pooling details entry, and creates and links a new one
            // only when none is linked.
            poolingDetailsEntry = ListUtils.getOne(relatedEntries, false);

            if (poolingDetailsEntry == null) {
                // Create the pooling details entry.
                SetupAliquotDetailsEntryTool tool = new SetupAliquotDetailsEntryTool(exemplarContext);
                poolingDetailsEntry = tool.setUpAliquotEntry(notebookExperiment,
                        taskOptions,
                        experimentEntry.getOrder() + 1,
                        experimentEntry,
                        sampleEntry,
                        experimentEntry.getNotebookExperimentTabId());

                // Link this entry and the pooling details entry.
                poolingDetailsEntry.addRelatedEntryId(experimentEntry.getExperimentEntryId());
                poolingDetailsEntry.addDependency(experimentEntry);

                // Add in the sample entry as a related entry.
                if (sampleEntry != null) {
                    poolingDetailsEntry.addRelatedEntryId(sampleEntry.getExperimentEntryId());
                }

                notebookExperiment.setExperimentEntry(poolingDetailsEntry, user);
            }

            poolingDataType = poolingDetailsEntry.getDataTypeName();
        } else {

            // If we can, get the following input task. Otherwise use current task as the destination.
            createPoolsTask = new TaskUtilManager(managerContext).getSubsequentTaskWithOptionAndValue(PoolMakerTag.POOL_MAKER,
                    PoolMakerTag.CREATE_POOL_TYPE);
            if (createPoolsTask == null) {
                poolingDataType = dataTypeName;
            } else {
                poolingDataType = createPoolsTask.getDataTypeName();
            }
        }

        PoolingFieldNames poolingFieldNames = new PoolingFieldNames();
        // Get the list of field names to add based on the data type for either this task or the next task with Pool Type tag.
        List<String> displayedFields = null;

        if (isELN()) {
            displayedFields = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(poolingDetailsEntry.getDataTypeName()).getDataFieldNameList();
        } else {
            displayedFields = (createPoolsTask == null ? null : createPoolsTask.getDataFieldNameList(user));
        }

        poolingFieldNames.setPoolingFieldNames(poolingDataType, displayedFields, dataMgmtServer, user);

        FieldDefinitions poolingFieldDefs = new FieldDefinitions(poolingDataType, managerContext);
        // Default target mass to the default value of the pooling data type's target mass field.
        DataFieldDefinitions poolingDataFieldDefs = poolingFieldDefs.getDefinitions();
        DoubleFieldDefinition targetMassDef = (DoubleFieldDefinition) poolingDataFieldDefs.get(poolingFieldNames.targetMassField);
        Double defaultTargetMass = null;

        // A target mass default is read only when the field exists and has a non-blank default. A
        // non-numeric default throws NumberFormatException.
        if (targetMassDef != null && !StringUtils.isBlank(targetMassDef.defaultValue)) {
            defaultTargetMass = Double.parseDouble(targetMassDef.defaultValue);
        }

        // Used to hold field values from the samples, with mappings to field names from pooling and the task.
        List<Map<String, Object>> poolingMaps = new ArrayList<>();

        sampleUtils = new SampleUtilManager(managerContext);
        CustomColumnConfigurationHelper customColumnConfigHelper = new CustomColumnConfigurationHelper(managerContext);

        //Get fields from the sample records and set up custom column stuff
        List<Map<String, Object>> sampleMaps;
        if (useCustomColumnConfiguration || useDefaultColumnConfiguration) {
            String customColumnConfigString = useCustomColumnConfiguration ? taskOptions.get(TagUtilities.getTaskOptionKey(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions)) : taskOptions.get(TagUtilities.getTaskOptionKey(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions));
            sampleMaps = customColumnConfigHelper.getCustomColumnFieldsFromRecords(customColumnConfigString, RecordModelUtil.getDataRecordList(samples), this.containerElementDataType, useDefaultColumnConfiguration);
        } else {
            sampleMaps = RecordModelUtil.getClonedFieldsList(samples);
        }
        //The returned data is built from cloned field maps rather than the record models themselves.
        Map<String, Long> sampleToFlowcellValueMap = new HashMap<>();

        // sampleMaps, samples and sampleRequestLists must be index aligned, because each index is
        // one sample.
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
            //Get the matching sample and the fields map, as well as the identifier, which identifies the sample in this list
            SampleModel sample = samples.get(sampleIndex);
            Map<String, Object> sampleFields = sampleMaps.get(sampleIndex);
            String identifier = (String) sampleFields.get(this.containerElementIdentifier);

            Map<String, Object> poolingFields = new HashMap<>();

            sampleToFlowcellValueMap.put(identifier, sample.getRecordId());

            poolingFields.putAll(sampleFields);

            poolingFields.put("RecordId", sample.getRecordId());
            poolingFields.put(containerElementIdentifier, identifier);

            // Also set source plate and well location (not stored as part of the model, but easy enough to do here).
            String plateRow = (String) sampleFields.get("RowPostion");
            // The "RowPostion" and "ColPostion" keys are used as the stored field names. A column
            // value that is not a Short throws ClassCastException. For example, row "A" and column
            // 3 give "A3".
            Short plateCol = (Short) sampleFields.get("ColPostion");

            if (plateRow != null && plateCol != null) {
                poolingFields.put("SourceWellLocation", plateRow + plateCol);
            }

            PlateModel plate = IterableUtil.getFirstOrNull(sample.get(Parents.ofType(PlateModel.class)));

            if (plate != null) {
                poolingFields.put("SourcePlateId", plate.getPlateId());
            }

            // Get Concentration and ConcentrationUnits for samples

            Object concentrationValueObj = sampleFields.get("Concentration");
            // String.valueOf(null) yields "null", so a null value is reset to empty afterwards.
            // For example, 12.5 with "ng/uL" gives "12.5 ng/uL", and a missing unit gives "12.5".
            String concentrationValue = String.valueOf(concentrationValueObj).trim();
            if (concentrationValueObj == null)
                concentrationValue = "";


            Object concentrationUnitsObj = sampleFields.get("ConcentrationUnits");
            String concentrationUnits = String.valueOf(concentrationUnitsObj).trim();
            if (concentrationUnitsObj == null)
                concentrationUnits = "";

            if (!concentrationUnits.trim().equals("")) {
                concentrationUnits = " " + concentrationUnits;
            }

            poolingFields.put("Concentration", concentrationValue + concentrationUnits);

            poolingFields.put("TargetMass", defaultTargetMass);

            //Request Stuff
            List<RequestModel> requests = sampleRequestLists.get(sampleIndex);

            this.setRequestFields(this.containerElementDataType, this.containerElementIdentifier, requests, identifier, poolingFields);

            // Now put fields into our list.
            poolingMaps.add(poolingFields);

        }


        // The index fields are added to poolingMaps by position, so the maps must still line up
        // with samples.
        sampleUtils.setIndexFields(RecordModelUtil.getDataRecordList(samples), poolingMaps);

        List<Object> returnSet = new ArrayList<Object>();

        returnSet.add(poolingMaps);

        List<Map<String, Object>> assignments = getPreviousAssignmentsAsMapList(containerElementDataType, containerElementIdentifier, poolingToTubes,
                poolingFieldNames);

        // Check if auto pooling should automatically populate behind the scenes initially.
        if (activeTask == null && assignments.isEmpty()) {
            Step step = (Step) this.managerContext.getExemplarContext().get(Step.ACTIVE_STEP);
            if (step.isAvailable()) {
                String taskValue = TagUtilities.getTaskOptionValue(PoolMakerTag.POOL_MAKER, taskOptions);
                Matcher m = PoolMakerTag.AUTO_ASSIGN_POOLS.getRegex().matcher(taskValue == null ? "" : taskValue);

                if (m.matches()) {
                    Map<String, List<Long>> automaticPoolingMap = new PoolingLearner(this.managerContext).run();
                    // Each learned well location becomes one assignment per sample record id, so a
                    // well with three samples gives three maps.
                    for (String wellLocation : automaticPoolingMap.keySet()) {
                        for (Long sampleRecordId : automaticPoolingMap.get(wellLocation)) {
                            Map<String, Object> assignmentMap = new HashMap<>();
                            assignmentMap.put("SampleRecordId", sampleRecordId);
                            assignmentMap.put("DestinationLocation", wellLocation);
                            assignments.add(assignmentMap);
                        }
                    }
                }
            }
        }

        returnSet.add(assignments);

        if (isELN()) {
            // If the active step is available, our table is editable.
            boolean isEditable = ((Step) this.managerContext.getExemplarContext().get(Step.ACTIVE_STEP)).isAvailable();
            returnSet.add(isEditable);
        } else {
            // Add as editable if the task status is not complete.
            int poolingReviewTaskStatus = (createPoolsTask == null ? 1 : createPoolsTask.getStatus());
            returnSet.add(poolingReviewTaskStatus != 2);
        }

        // Adding whether or not samples can be placed in multiple pools.
        returnSet.add(noReplicates);

        //Build the client side data type cache for the element data type, so that extra fields such as the index can be displayed.
        List<String> dataTypeInfoToGet = new ArrayList<>(Arrays.asList(containerElementDataType));
        CspDataCacheManager clientSideDataTypeManager = CspDataCacheUtils.getDataCacheManager(dataTypeInfoToGet, this.dataMgmtServer, this.user);

        // update Color Code JSON String before returning it to the front-end
        ArrayList<String> orderedCustomFieldList = new ArrayList();
        if (useCustomColumnConfiguration || useDefaultColumnConfiguration) {
            orderedCustomFieldList = new ArrayList<>(customColumnConfigHelper.getCustomFieldsInOrder());
            Map<String, Map<String, String>> colorCodeMap = customColumnConfigHelper.getColorCodesForAddedCustomFields();
            // Copies into HashMap types because addDataFieldsToLayout takes HashMap parameters.
            // When keys clash, the first value is kept.
            HashMap<String, HashMap<String, String>> colorCodeHashMap =
                    colorCodeMap.keySet().stream().collect(Collectors.toMap(
                            key -> key, key ->
                                    new HashMap<>(colorCodeMap.get(key)),
                            (map1, map2) -> map1, HashMap::new));

            String layoutId = clientSideDataTypeManager.getUser().getDataTypeLayoutId(this.containerElementDataType);
            clientSideDataTypeManager.getDataTypeCacheManager().addDataFieldsToLayout(this.containerElementDataType,
                    orderedCustomFieldList,
                    new HashMap<>(customColumnConfigHelper.getDisplayNamesForAddedCustomFields()),
                    new HashMap<>(customColumnConfigHelper.getFieldTypesForAddedCustomFields()),
                    colorCodeHashMap,
                    new ArrayList<>(), layoutId);

            // Clear the table column definitions so the front end uses the data type definition's order
            if (clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout(this.containerElementDataType, layoutId) != null)
                ((CspDataTypeLayout) clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout(this.containerElementDataType, layoutId)).setTableColumnDefinitionList(new ArrayList<>());
        }

        // Add the index, request and multiplex fields to the element data type for display.
        CspDataCacheUtils.addFieldsToDataTypeFromOtherDataType(clientSideDataTypeManager, this.containerElementDataType, "IndexBarcode", new ArrayList<>(Arrays
                .asList("IndexId",
                        "IndexTag")),
                null,
                clientSideDataTypeManager.getUser().getDataTypeLayoutId("IndexBarcode"), dataMgmtServer, user);

        CspDataCacheUtils.addFieldsToDataTypeFromOtherDataType(clientSideDataTypeManager, this.containerElementDataType, "Request", new ArrayList<>(Arrays
                        .asList("RequestId",
                                "RequestName")),
                null,
                clientSideDataTypeManager.getUser().getDataTypeLayoutId("Request"), dataMgmtServer, user);

        CspDataCacheUtils.addFieldsToDataTypeFromOtherDataType(clientSideDataTypeManager, this.containerElementDataType, "IlluminaNextGenConfig", new ArrayList<>(Arrays.asList("MultiplexInstructions")),
                null,
                clientSideDataTypeManager.getUser().getDataTypeLayoutId("IlluminaNextGenConfig"), dataMgmtServer, user);

        // Replaces the Concentration definition with a string field of the same name. The value
        // sent is text such as "12.5 ng/uL", not a number, and the default layout position is
        // copied over.
        CspDataField<?> normalConcentrationField = clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeDefinition(this.containerElementDataType).getDataFieldDefinition("Concentration");
        if (normalConcentrationField != null) {
            CspDataField<String> concentrationWithUnitsStringField = new CspStringDataField();
            concentrationWithUnitsStringField.setDataFieldName(normalConcentrationField.getDataFieldName());
            concentrationWithUnitsStringField.setDisplayName(normalConcentrationField.getDisplayName());
            clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeDefinition(this.containerElementDataType).addDataFieldDefinition(concentrationWithUnitsStringField);

            CspDataType elementDataType = clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeDefinition(this.containerElementDataType);
            CspFieldDefinitionPosition originalPos = elementDataType.getDefaultDataTypeLayout().getFieldDefinitionPosition(normalConcentrationField.getDataFieldName());
            if (originalPos != null) {
                elementDataType.getDefaultDataTypeLayout().addFieldDefinitionPosition(new CspFieldDefinitionPosition(originalPos));
            }
        }

        // add the order of custom fields so that the front end can display them - the ones that are added to the data type above
        // i.e ConcentrationUnits was after concentration and this order will be used to place the fields where they are
        returnSet.add(orderedCustomFieldList);

        //Add the CspDataFieldMap
        returnSet.add(clientSideDataTypeManager.getFieldMap());

        // Whether or not we're pooling samples to tubes.
        returnSet.add(poolingToTubes);
        returnSet.add(shouldShowAutoPoolingButton());

        returnSet.add(useDefaultColumnConfiguration);

        // Adding task layout so that the client side knows which layout to display
        SystemManager systemManager = dataMgmtServer.getSystemManager(user);
        // Preferences are read from scope 0 for the current user. The value may be null if it was
        // never set.
        Map<String, String> userPrefs = systemManager.getPreferences(0, user.getUsername());
        String poolInterfaceLayoutType = userPrefs.get("PoolInterfaceLayoutType");
        returnSet.add(poolInterfaceLayoutType);

        // Adding fill by method so that the client side knows how to fill the destination
        returnSet.add(fillByMethod);

        //Add disabling pooling option
        returnSet.add(isPoolingRequired(taskOptions));

        //Disable no index warning
        returnSet.add(disableNoIndexWarning);
        //Disable Duplicate Indices check
        returnSet.add(disableDuplicateIndiciesCheck);

        List<Map<String, Object>> pluginTaskToolbarButtonPluginDescriptorFieldMaps = new ArrayList<>();
        if (activeWorkflow != null && activeTask != null) {
            pluginTaskToolbarButtonPluginDescriptorFieldMaps = PluginTaskToolbarButtonUtils.getPluginTaskToolbarButtonDescriptorFieldMaps(managerContext);
        }
        returnSet.add(pluginTaskToolbarButtonPluginDescriptorFieldMaps);

        returnSet.add(this.containerElementDataType);
        returnSet.add(this.containerElementIdentifier);

        // Add sort map for "selected" sorting.
        List<Long> recIdList = new ArrayList<>();
        if (poolingMaps != null) {
            for (Map<String, Object> fieldMap : poolingMaps) {
                Long recId = (Long) fieldMap.get("RecordId");
                if (recId != null) {
                    recIdList.add(recId);
                }
            }
        }
        // The map covers only records with a non-null RecordId, in poolingMaps order.
        Map<Long, Integer> sortMap = DataRecordSortUtil.createSortMapForRecords(this.containerElementDataType, recIdList, this.dataMgmtServer, this.user);
        returnSet.add(sortMap);
        returnSet.add(TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, taskOptions));

        // Return the plate dimensions as a map of field and value.
        returnSet.add(plateDimensions);
        // Return the plate information for any pre-existing or accessioned destination plates.
        returnSet.add(destinationPlateFieldMaps);

        logInfo("Returning " + poolingMaps.size() + " items...");

        return new PluginResult(true, returnSet);
    }

    /**
     * Returns true only when the IndexAssignmentBatch type exists, it has at least one record, and
     * the Pool Maker tag value matches the auto-assign pattern.
     */
    protected boolean shouldShowAutoPoolingButton() throws RemoteException, ServerException, NotFound, IoError {
        //Show the button only if the IndexAssignmentBatch data type exists, it has records,
        //and the Pool Maker tag value requests automatic pool assignment.
        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        DataTypeDefinition dataTypeDefinition = dataTypeManager.getDataTypeDefinition("IndexAssignmentBatch");
        if (dataTypeDefinition != null) {
            List<DataRecord> indexBatchRecordsInSystem = dataRecordManager.queryDataRecords("IndexAssignmentBatch", "INDEXASSIGNMENTBATCH.RECORDID > 0", user);
            if (indexBatchRecordsInSystem.size() > 0) {
                return PoolMakerTag.AUTO_ASSIGN_POOLS.matches(TagUtilities.getTaskOptionValue(PoolMakerTag.POOL_MAKER, taskOptions));
            }
        }
        return false;
    }

    /**
     * Get Request and Multiplex information for Samples.
     */
    protected void setRequestFields(String containerElementDataType, String containerElementIdentifier, List<RequestModel> requests, String sampleId, Map<String, Object> poolingFields) throws Throwable {

        if (!requests.isEmpty()) {
            setRequestAndMultiplexFields(poolingFields, requests);
        } else { // No related Request
            logInfo("Could not find Request for " + containerElementDataType + " (ID: " + sampleId + ")");
            poolingFields.put("MultiplexInstructions", "None");
            poolingFields.put("RequestId", "No Related Request");
            poolingFields.put("RequestName", "No Related Request");
        }
    }

    /**
     * Request ids and names keep request order and may repeat. Multiplex instructions are a set,
     * so duplicates collapse and the order is not fixed.
     */
    protected void setRequestAndMultiplexFields(Map<String, Object> fieldMapToSet, List<RequestModel> requests) throws Throwable {
        List<String> requestIds = new ArrayList<>();
        List<String> requestNames = new ArrayList<>();
        Set<String> multiplexInstructions = new HashSet<>();

        for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
            RequestModel request = requests.get(requestIndex);

            String requestId = request.getRequestId();
            if (!StringUtils.isBlank(requestId)) {
                requestIds.add(requestId);
            }
            String requestName = request.getRequestName();
            if (!StringUtils.isBlank(requestName)) {
                requestNames.add(requestName);
            }

            //Only keep the configs whose process name is allowed for this workflow
            List<IlluminaNextGenConfigModel> nextGenConfigs = new ArrayList<>(request.get(Children.ofType(IlluminaNextGenConfigModel.class)));
            List<IlluminaNextGenConfigModel> configList = filterNextGenConfigs(nextGenConfigs);

            // Blank instructions are derived from IsMultiplexed, for example "Multiplexed - 4
            // items per Lane". When IsMultiplexed is null the blank value is kept, and join then
            // prints "null" if the value was null.
            multiplexInstructions.addAll(configList.stream().map(config -> {
                String instructions = config.getMultiplexInstructions();
                if (StringUtils.isBlank(instructions)) {
                    Boolean isMultiplexed = (Boolean) config.getField("IsMultiplexed");

                    if (isMultiplexed != null) {
                        if (isMultiplexed) {
                            instructions = "Multiplexed - " + config.getField("SamplesPerLane") + " items per Lane";
                        } else {
                            instructions = "Not Multiplexed";
                        }
                    }
                }

                return instructions;
            }).collect(Collectors.toSet()));
        }

        fieldMapToSet.put("RequestId", StringUtils.join(requestIds, ", "));
        fieldMapToSet.put("RequestName", StringUtils.join(requestNames, ", "));
        fieldMapToSet.put("MultiplexInstructions", StringUtils.join(multiplexInstructions, ", "));
    }

    /**
     * Uses the first related entry that resolves to a non-plugin Sample or Plate entry. A
     * consumable tracking detail table is swapped for the first Sample entry that depends on it.
     * Returns (null, empty list) when nothing matches, never null.
     */
    Pair<ExperimentEntry, List<SampleModel>> retrieveSampleEntryAndSamples(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
        RecordModelInstanceManager instMan = ((RecordModelManager) exemplarContext.getInstance(RecordModelManager.class)).getInstanceManager();

        List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();

        ExperimentEntry entry = null;
        List<SampleModel> samples = new ArrayList<>();

        for (Long relatedEntry : relatedEntries) {
            // Let's get the entry.
            ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
            Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(potentialSampleOrPlateEntry, user);

            // Check if this is a consumables entry. If so, use the sample entry that depends on it.
            if (potentialSampleOrPlateEntry instanceof ExperimentTableEntry && "ELNExperimentDetail".equals(((ExperimentTableEntry) potentialSampleOrPlateEntry).getEnbBaseDataType()) && potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {
                Set<ExperimentEntry> dependentEntries = ((ElnEntryManager) this.getManager(ElnEntryManager.class)).getEntriesDependOnThisEntry(notebookExperiment, potentialSampleOrPlateEntry);
                potentialSampleOrPlateEntry = dependentEntries.stream().filter(dep -> dep instanceof ExperimentFormEntry || dep instanceof ExperimentTableEntry).filter(dep -> "Sample".equals(dep.getDataTypeName())).findFirst().orElse(null);
            }

            // Skip entries that aren't of the Sample or Plate data type, and plugin entries.
            if (potentialSampleOrPlateEntry == null || !("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) || "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) || potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
                continue;
            }

            List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);

            if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                entry = potentialSampleOrPlateEntry;
                samples = instMan.addExistingRecordsOfType(sampleOrPlateRecords, SampleModel.class);
            } else {
                List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                entry = potentialSampleOrPlateEntry;
                samples = instMan.addExistingRecordsOfType(attachedSampleRecords, SampleModel.class);
            }

            // Once we found a sample or plate entry, we are good to go.
            break;
        }

        return Pair.of(entry, samples);
    }

    /**
     * Keeps only configs whose associated process name is in allowableProcessNames. That set is
     * filled in run, so calling this before run throws NullPointerException.
     */
    public List<IlluminaNextGenConfigModel> filterNextGenConfigs(List<IlluminaNextGenConfigModel> nextGenConfigRecs) throws Throwable {

        List<IlluminaNextGenConfigModel> filteredConfigs = nextGenConfigRecs.stream()
                .map(config -> {
                    String processName = config.getAssociatedProcessName();

                    if (allowableProcessNames.contains(processName)) {
                        return config;
                    }

                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (filteredConfigs == null || filteredConfigs.isEmpty()) {
            return new ArrayList<>();
        } else {
            return filteredConfigs;
        }
    }

    /**
     * Returns a list of all previous assignments from a pooling table, together with the assignments
     * on existing destination plates.
     *
     * @return List of previous assignments as maps.
     */
    public List<Map<String, Object>> getPreviousAssignmentsAsMapList(String containerElementDataType,
                                                                     String containerElementIdentifier,
                                                                     boolean poolingToTubes, PoolingFieldNames poolingFieldNames) throws Throwable {

        List<Map<String, Object>> previousAssignmentsAsMapList = new ArrayList<>();
        Map<String, Map<String, List<PoolMakerAssignment>>> previousAssignments = new HashMap<>();

        List<DataRecord> sampleRecords = new ArrayList<>();
        List<DataRecord> protocolRecords = null;

        // The sample source is found again the same way as in run, and it resets sampleEntry as a
        // side effect.
        if (isELN()) {
            // Get previous sample entry.
            Pair<ExperimentEntry, List<SampleModel>> samplesEntryAndSamples = retrieveSampleEntryAndSamples(experimentEntry, notebookExperiment);

            if (samplesEntryAndSamples != null && samplesEntryAndSamples.getKey() != null) {
                sampleEntry = samplesEntryAndSamples.getKey();
                sampleRecords = RecordModelUtil.getDataRecordList(samplesEntryAndSamples.getValue());
            } else {
                sampleEntry = ((ElnEntryManager) this.getManager(ElnEntryManager.class)).getPreviousEntryForDataTypes(Sets.newHashSet("Sample", "Plate"), experimentEntry, notebookExperiment);

                if (sampleEntry != null) {
                    List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(sampleEntry, user);

                    if ("Sample".equalsIgnoreCase(sampleEntry.getDataTypeName())) {
                        sampleRecords = sampleOrPlateRecords;
                    } else {
                        sampleRecords = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                    }
                }
            }

            protocolRecords = RecordModelUtil.getDataRecordList((new EntryStepImpl(notebookExperiment, poolingDetailsEntry, this.exemplarContext)).getRecords());
        } else {
            // Samples come from the task utility; other element types are taken from the task's attached records.
            sampleRecords = "Sample".equals(containerElementDataType) ? new TaskUtilManager(managerContext).getSamplesFromTask(activeTask) : activeTask.getAttachedDataRecords(containerElementDataType, user);
            protocolRecords = activeTask.getAttachedDataRecords(poolingDataType, user);
        }

        // Get the identifier for the data type ("SampleId" or "PlateId" as an example).
        List<Object> sampleIds = dataRecordManager.getValueList(sampleRecords, containerElementIdentifier, user);

        // Get the fields for these protocol records.
        List<Map<String, Object>> protocolFields = dataRecordManager.getFieldsForRecords(protocolRecords, user);

        // Keep track of the record id and identifier, so that we can later look it up.
        Map<String, Long> sampleRecordIdsBySampleId = new HashMap<>();
        for (int i = 0; i < sampleRecords.size(); i++) {
            String sampleId = (String) sampleIds.get(i);
            if (sampleId != null) {
                Long sampleRecordId = sampleRecords.get(i).getRecordId();
                sampleRecordIdsBySampleId.put(sampleId, sampleRecordId);
            }
        }

        // Go through the records and correctly record the previous assignments.
        for (int i = 0; i < protocolRecords.size(); i++) {
            String sampleId = (String) protocolFields.get(i).get(containerElementIdentifier);
            // Protocol rows whose identifier does not match a current sample, or that have a blank
            // destination, are ignored.
            if (sampleId != null && sampleRecordIdsBySampleId.containsKey(sampleId)) {
                Long sampleRecordId = sampleRecordIdsBySampleId.get(sampleId);
                Long protocolRecordId = protocolRecords.get(i).getRecordId();
                String destinationLocation = (String) protocolFields.get(i).get(poolingFieldNames.destinationPoolField);
                String indexId = (String) protocolFields.get(i).get(poolingFieldNames.indexIdField);
                String indexTag = (String) protocolFields.get(i).get(poolingFieldNames.indexTagField);
                String destinationPlate = (String) protocolFields.get(i).get(poolingFieldNames.destinationPlateIdField);

                if (!StringUtils.isBlank(destinationLocation)) {
                    PoolMakerAssignment assignment = new PoolMakerAssignment(sampleRecordId, destinationLocation, protocolRecordId, indexId, indexTag);
                    assignment.setDestinationPlateId(destinationPlate);

                    // destinationPlate may be null, and HashMap accepts a null key, so tube or
                    // plateless pools group under null.
                    if (!previousAssignments.containsKey(destinationPlate)) {
                        previousAssignments.put(destinationPlate, new HashMap<>());
                    }

                    if (!previousAssignments.get(destinationPlate).containsKey(destinationLocation)) {
                        previousAssignments.get(destinationPlate).put(destinationLocation, new ArrayList<>());
                    }

                    previousAssignments.get(destinationPlate).get(destinationLocation).add(assignment);
                }
            }
        }

        //Get the assignments already on the destination plates (existing or newly accessioned), tracked separately
        //from the previous assignments; previous assignments are then laid over them per plate.
        Map<String, Map<String, List<PoolMakerAssignment>>> existingPlateAssignments = getExistingPlateAssignments(previousAssignments);

        if (!previousAssignments.isEmpty()) {
            for (Map.Entry<String, Map<String, List<PoolMakerAssignment>>> plate : previousAssignments.entrySet()) {
                if (!existingPlateAssignments.containsKey(plate.getKey())) {
                    existingPlateAssignments.put(plate.getKey(), new HashMap<>());
                }

                Map<String, List<PoolMakerAssignment>> currentAssignments = plate.getValue();
                // putAll replaces the existing plate's list at each location that also has a
                // previous assignment. Then every location of that plate is emitted. Plates that
                // have no previous assignments are not emitted in this branch.
                existingPlateAssignments.get(plate.getKey()).putAll(currentAssignments);
                previousAssignmentsAsMapList.addAll(existingPlateAssignments.get(plate.getKey()).entrySet().stream().flatMap(location -> location.getValue().stream().map(assignment -> assignment.toMap())).collect(Collectors.toList()));
            }
        } else {
            previousAssignmentsAsMapList.addAll(existingPlateAssignments.entrySet().stream().flatMap(plate -> plate.getValue().entrySet().stream()).flatMap(location -> location.getValue().stream().map(assignment -> assignment.toMap())).collect(Collectors.toList()));
        }

        return previousAssignmentsAsMapList;
    }

    /**
     * Returns a Map containing all samples/pools being placed into the destination plates as PoolMakerAssignments,
     * by location by plate id.
     * <p>
     * Plates are either the ones whose record ids are stored in the step option for existing plates, or, when the
     * step is tagged to accession a plate id and there are no previous assignments, a newly accessioned plate whose
     * id is stored at key `ENTRY_SET_ACCESSIONED_PLATES`.
     */
    private Map<String, Map<String, List<PoolMakerAssignment>>> getExistingPlateAssignments(Map<String, Map<String, List<PoolMakerAssignment>>> prevAssignments) throws Exception {
        Set<DataRecord> destinationPlates = new HashSet<>();
        Step entryStep = (Step) this.exemplarContext.get(Step.ACTIVE_STEP);

        String useExistingPlatesKey = TagUtilities.getTaskOptionKey(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID, entryStep.getOptions());
        List<PoolMakerAssignment> existingAssignments = null;
        Map<String, Map<String, List<PoolMakerAssignment>>> existingAssignmentsByLocationByPlate = new HashMap<>();

        if (!StringUtils.isBlank(useExistingPlatesKey)) {
            // The option value holds a comma separated list of plate record ids.
            String existingPlateRecordIdsStr = entryStep.getOption(useExistingPlatesKey);

            // The key exists but has no ids, so there are no plate assignments.
            if (StringUtils.isBlank(existingPlateRecordIdsStr)) {
                return existingAssignmentsByLocationByPlate;
            }

            // For example, "101, 102,abc" gives 101 and 102. "abc" is only logged.
            String[] existingPlateRecordIds = existingPlateRecordIdsStr.split("\\s*,\\s*");

            Set<Object> plateRecordIds = new HashSet<>();

            for (String existingPlateRecordId : existingPlateRecordIds) {
                if (!StringUtils.isBlank(existingPlateRecordId)) {
                    existingPlateRecordId = existingPlateRecordId.trim();

                    try {
                        Long plateRecordId = Long.parseLong(existingPlateRecordId);
                        plateRecordIds.add(plateRecordId);
                    } catch (Throwable t) {
                        logError("Unable to convert '" + existingPlateRecordId + "' to a long.");
                    }
                }
            }

            if (!IterableUtil.isBlank(plateRecordIds)) {
                destinationPlates.addAll(dataRecordManager.queryDataRecords("Plate", "RecordId", new ArrayList(plateRecordIds), this.user));
            }

            RecordModelManager recMan = (RecordModelManager) getManager(RecordModelManager.class);
            List<PlateModel> plateModels = recMan.getInstanceManager().addExistingRecordsOfType(destinationPlates, PlateModel.class);

            if (!plateModels.isEmpty()) {
                // The first plate's fields overwrite the tag-derived PlateRows and PlateColumns,
                // along with any other same-named keys.
                plateDimensions.putAll(new HashMap<>(plateModels.get(0).getFields()));
                destinationPlateFieldMaps.addAll(RecordModelUtil.getClonedFieldsList(plateModels));
            }

            existingAssignments = PoolMakerUtil.getPlatePoolMakerAssignments(plateModels, this.exemplarContext);
        } else if (TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, entryStep.getOptions()) && (entryStep.isAvailable() && prevAssignments.isEmpty())) {
            // Accession a new destination plate.
            RecordModelManager recMan = (RecordModelManager) getManager(RecordModelManager.class);
            String accessionPrefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY, this.taskOptions);
            boolean isPlateIdUnique = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate").getVeloxFieldDefinition("PlateId", user).isUniqueValue();

            // The prefix "New Plate 1" disables accessioning. A null prefix is not excluded here.
            if (!"New Plate 1".equals(accessionPrefix)) {
                AccessionServiceBasicManager accMan = (AccessionServiceBasicManager) this.getManager(AccessionServiceBasicManager.class);
                List<String> accessionedId = new ArrayList<>();
                if (isPlateIdUnique) {
                    // Requests one id with zero suffix and padding 5. The id is unique within
                    // Plate.PlateId when that field is unique, and global otherwise.
                    accessionedId = accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, accessionPrefix, "", 5);
                } else {
                    accessionedId = accMan.getGlobalAffixedIDsInBatch(1, accessionPrefix, "", 5);
                }
                PlateModel newPlate = recMan.getInstanceManager().addNewRecord(PlateModel.class);
                newPlate.setPlateId(accessionedId.get(0));

                if (!plateDimensions.isEmpty()) {
                    newPlate.setPlateRows((Integer) plateDimensions.get("PlateRows"));
                    newPlate.setPlateColumns((Integer) plateDimensions.get("PlateColumns"));
                }

                recMan.storeChanges();

                // The commit must happen before getRecordId is stored in the step option, so the
                // option refers to a persisted record.
                this.dataRecordManager.storeAndCommit("Accessioned initial pooling plate", this.clientCallback.getClientCallbackRMI(), this.user);

                entryStep.setOption((String) CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().get(0), "" + newPlate.getRecordId());
                entryStep.setOption("ENTRY_SET_ACCESSIONED_PLATES", newPlate.getPlateId());

                destinationPlateFieldMaps.add(new HashMap<>(newPlate.getFields()));

                existingAssignments = PoolMakerUtil.getPlatePoolMakerAssignments(Collections.singletonList(newPlate), this.exemplarContext);
            }
        }

        // Correctly map out all existing assignments by location by plate.
        if (existingAssignments != null) {
            for (PoolMakerAssignment assignment : existingAssignments) {
                if (!existingAssignmentsByLocationByPlate.containsKey(assignment.getDestinationPlateId())) {
                    existingAssignmentsByLocationByPlate.put(assignment.getDestinationPlateId(), new HashMap<>());
                }

                if (!existingAssignmentsByLocationByPlate.get(assignment.getDestinationPlateId()).containsKey(assignment.getDestinationLocation())) {
                    existingAssignmentsByLocationByPlate.get(assignment.getDestinationPlateId()).put(assignment.getDestinationLocation(), new ArrayList<>());
                }

                existingAssignmentsByLocationByPlate.get(assignment.getDestinationPlateId()).get(assignment.getDestinationLocation()).add(assignment);
            }
        }

        return existingAssignmentsByLocationByPlate;
    }

    private Boolean isPoolingRequired(Map<String, String> taskOptions) throws ServerException, CancelException {
        return !TagUtilities.isTaskKeyInTask(PoolMakerNotRequiredToAssignAllSamplesTag.POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES, taskOptions);
    }
}
