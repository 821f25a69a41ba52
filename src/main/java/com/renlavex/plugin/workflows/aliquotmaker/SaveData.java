/*
 * Turns the aliquot maker's well assignments into records of an output data type, either for a
 * workflow task or for an ELN experiment entry. run reads the assignment maps from the user object
 * and resolves the output type, the source samples or plate wells, and the tagged output fields.
 * When output records already exist it reconciles them with the assignments, updating, reusing,
 * creating or deleting records; when none exist it creates one record per assigned source or
 * control. Controls travel as negative placeholder ids, which generateControlRecordId builds and
 * getControlTypeTextFromGeneratedControlRecordId decodes against the same ordered list of control
 * types. The target and source-volume field names are instance fields that run fills before
 * getDefaultValuesForELNDetails reads them.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.accessionservice.aliquoting.ControlType;
import com.renlavex.accessionservice.aliquoting.ControlTypeManager;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentAttachmentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.FieldMapComparator;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.SampleIdComparator;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotMakerAlternateDataTypeTag;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.AliquotingDataFormTag;
import com.renlavex.tags.aliquoting.ControlTypesTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Plugin for the aliquot maker that saves the entered aliquot assignments, either in a task workflow or in an ELN
 * experiment.
 */
public class SaveData extends DefaultGenericPlugin {

    private ElnEntryManager elnEntryManager;
    /**
     * Created in run from the manager context before either mode first needs it. It serves
     * experiment lookup in task mode, copying source fields onto output fields, attaching
     * protocols to new task records, and deleting records.
     */
    private DataRecordUtilManager drum;
    /**
     * Data type manager for the current user, obtained at the start of run. It supplies the field
     * definitions of the output data type and, in ELN mode, of the aliquot details table.
     */
    private DataTypeManager dtm;
    /**
     * In ELN mode this is the notebook experiment's own record; in task mode it is whatever
     * drum.getExperiment returns. Its data type name is written into ExperimentType when an output
     * type defines that field. It may be null, and run then leaves experimentFieldMap empty.
     */
    private DataRecord experimentRecord;
    /**
     * Field values of experimentRecord, or an empty map when there is no experiment record. The
     * RecordId and ExperimentId lookups made for each output record then yield null rather than
     * failing.
     */
    private Map<String, Object> experimentFieldMap;

    /**
     * Set in ELN mode to the Sample or Plate entry that retrieveSampleEntryAndSamples finds. It is
     * passed to setUpAliquotEntry when a new details table has to be built. If no such entry is
     * found it keeps whatever value it already held.
     */
    public ExperimentEntry sampleOrPlateEntry;
    /**
     * Table entry that receives the output records in ELN mode. If it is already set when run
     * starts, run treats it as experimentEntry and skips the dependent-step search. Otherwise run
     * uses an existing dependent table or creates one through setUpAliquotEntry.
     */
    public ExperimentTableEntry aliquotDetailsTable;
    private ElnEntryManager entryMan = null;
    private ArrayList<ExperimentEntry> refreshEntries = new ArrayList<>();

    /**
     * Names of the output fields tagged for target mass, target volume, target concentration and
     * source volume to use. They are instance fields, unlike the other tagged names, because
     * getDefaultValuesForELNDetails uses them as map keys. Each stays empty until the tag scan in
     * run assigns it.
     */
    private String outputDataTypeField_targetMass = "";
    private String outputDataTypeField_targetVolume = "";
    private String outputDataTypeField_targetConcentration = "";
    private String outputDataTypeField_sourceVolumeToUse = "";

    /**
     * Regular expressions in which the "TARGET " prefix is optional, so both "MASS" and "TARGET
     * MASS" match the first pattern.
     */
    private static final String TARGET_MASS = "(?:TARGET )?MASS";
    private static final String TARGET_CONCENTRATION = "(?:TARGET )?CONCENTRATION";
    private static final String TARGET_VOLUME = "(?:TARGET )?VOLUME";
    private static final String SOURCE_MASS = "SOURCE MASS";
    private static final String SOURCE_VOLUME = "SOURCE VOLUME";

    /**
     * ELN mode holds when a notebook experiment is present, or when there is no active task. A
     * call with neither is therefore treated as ELN. run calls this at many points and relies on
     * getting the same answer every time, so the two inherited fields must not change during a
     * run.
     */
    protected boolean isELN() {
        return notebookExperiment != null || activeTask == null;
    }

    /**
     * Saves the aliquot assignments as output data type records.
     *
     * @return an EnbPluginResult with the aliquot details entry in the ELN, otherwise a successful PluginResult.
     */
    @Override
    protected PluginResult run() throws Throwable {
        ((SapioFoundationsLicenseManager) getManager(SapioFoundationsLicenseManager.class)).
                checkLicense(SapioFoundationsLicense.Aliquot);

        // Obtained first because both modes read output field definitions through it.
        dtm = dataMgmtServer.getDataTypeManager(user);
        logInfo("Saving data for aliquot maker...");
        @SuppressWarnings("unchecked")
        List<Object> inputSet = null;
        // The user object is expected to be a list whose element 0 is the list of assignment maps.
        // No other element is read.
        inputSet = (List<Object>) userObject;

        // In task mode a missing input aborts the run, and the message is also added to the result
        // list. In ELN mode an empty assignment list is used instead, so the run still locates or
        // creates the details table and saves the experiment.
        if (inputSet == null && !isELN()) {
            resultList.add("The input data was null.");
            throw new Exception("The input data was null.");
        }

        List<Map<String, Object>> aliquotAssignmentMapList;
        if (inputSet == null) {
            aliquotAssignmentMapList = new ArrayList<Map<String, Object>>();
        } else {
            aliquotAssignmentMapList = (List<Map<String, Object>>) inputSet.get(0);
        }

        // Each map becomes an AliquotMakerAssignment. Assignments already linked to an output
        // record are also indexed by that record id, so the reconciliation below can find them
        // directly. When two assignments share an id, the later one overwrites the earlier in the
        // index, but both stay in the list.
        List<AliquotMakerAssignment> aliquotAssignments = new ArrayList<AliquotMakerAssignment>();
        Map<Long, AliquotMakerAssignment> aliquotAssignmentsByOutputDataTypeRecordId = new HashMap<Long, AliquotMakerAssignment>();
        for (Map<String, Object> assignmentMap : aliquotAssignmentMapList) {
            AliquotMakerAssignment assignment = new AliquotMakerAssignment(assignmentMap);
            aliquotAssignments.add(assignment);
            if (assignment.getCorrespondingOutputDataTypeRecordId() != null) {
                aliquotAssignmentsByOutputDataTypeRecordId.put(assignment.getCorrespondingOutputDataTypeRecordId(), assignment);
            }
        }

        drum = new DataRecordUtilManager(managerContext);

        // These are filled differently in each mode. ELN mode reads options from the entry that
        // launched the plugin and leaves outputDataType to be taken from the details table later.
        // Task mode reads them from the task, and the output type is the task's own data type.
        Map<String, String> taskOptions = null;
        String outputDataType = null;
        Map<String, VeloxFieldDefinition<?>> protocolFieldDefinitions = null;
        if (isELN()) {
            elnEntryManager = (ElnEntryManager) getManager(ElnEntryManager.class);
            // An injected details table replaces experimentEntry. The options, related entries and
            // dependent steps read below then come from that table and not from the launching
            // entry.
            if (aliquotDetailsTable != null) {
                experimentEntry = aliquotDetailsTable;
            }

            experimentRecord = notebookExperiment.getExperimentDataRecord(user);
            taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
        } else {
            experimentRecord = drum.getExperiment();
            Task task = activeTask.getTask();
            outputDataType = activeTask.getDataTypeName();
            taskOptions = task.getTaskOptions();
        }

        // The alternate data type tag lets another source data type and identifier field replace
        // the default Sample and SampleId pair.
        String alternateDataTypeTagValue = TagUtilities.getTaskOptionValue(
                AliquotMakerAlternateDataTypeTag.ALIQUOT_MAKER_ALTERNATE_DATA_TYPE,
                taskOptions);

        String containerElementDataType = "Sample";
        String containerElementIdentifier = "SampleId";
        if (alternateDataTypeTagValue != null) {
            // Regex group 1 supplies the source data type and group 2 its identifier field. A tag
            // value that does not match stops the run, quoting the tag's first permutation,
            // instead of falling back to the defaults.
            Matcher alternateDataTypeMatcher = AliquotMakerAlternateDataTypeTag.ALTERNATE_DATA_TYPE.getRegex()
                    .matcher(alternateDataTypeTagValue);
            if (alternateDataTypeMatcher.find()) {
                containerElementDataType = alternateDataTypeMatcher.group(1);
                containerElementIdentifier = alternateDataTypeMatcher.group(2);
            } else {
                throw new IllegalStateException("Invalid Tag value for " + AliquotMakerAlternateDataTypeTag
                        .ALTERNATE_DATA_TYPE.getPermutations().iterator().next());
            }
        }

        experimentFieldMap = new HashMap<String, Object>();
        if (experimentRecord != null) {
            experimentFieldMap = experimentRecord.getFields(user);
        }

        List<DataRecord> attachedContainerElements;
        List<DataRecord> attachedOutputDataTypes;
        if (isELN()) {
            // In ELN mode the source records come from the first related Sample or Plate entry.
            // retrieveSampleEntryAndSamples always returns a pair, and its key is null when no
            // entry qualifies; the source list is then empty.
            Pair<ExperimentEntry, List<RecordModel>> previousEntryAndSamples = retrieveSampleEntryAndSamples(
                    experimentEntry, notebookExperiment);
            if (previousEntryAndSamples != null && previousEntryAndSamples.getKey() != null) {
                attachedContainerElements = RecordModelUtil.getDataRecordList(previousEntryAndSamples.getValue());
                sampleOrPlateEntry = previousEntryAndSamples.getKey();
            } else {
                attachedContainerElements = new ArrayList<DataRecord>();
            }
            // Searches for an existing aliquot details table only when none was injected. A
            // table-type dependent step whose data type contains "ELNSampleDetail" qualifies,
            // and steps tagged SET UP ALIQUOTS are preferred.
            if (aliquotDetailsTable == null) {
                // The protocol view of the experiment is asked for the steps that depend on the
                // launching entry. These are the only candidates for an existing details table.
                Protocol activeProtocol = new NotebookProtocolImpl(notebookExperiment, exemplarContext);
                Step activeStep = new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext);
                // A step that throws while its type or data type is being read is dropped, so one
                // unreadable step cannot abort the search.
                List<Step> sampleDetailsStepList = activeProtocol.getDependentSteps(activeStep).stream().
                        filter(s -> {
                            try {
                                return (s.getStepType() == EntryTypeImpl.TABLE
                                        && s.getDataTypeNames().iterator().next().contains("ELNSampleDetail"));
                            } catch (Exception e) {
                                return false;
                            }
                        }).collect(Collectors.toList());
                Step aliquotDetailsStep = null;
                if (!sampleDetailsStepList.isEmpty()) {
                    List<Step> aliquotDetailsSteps = sampleDetailsStepList.stream().filter(s -> {
                        try {
                            return s.getOptions().containsKey("SET UP ALIQUOTS");
                        } catch (Exception e) {
                            return false;
                        }
                    }).collect(Collectors.toList());
                    // If no candidate carries the tag, all candidate tables stay eligible, so the
                    // tag narrows the choice but is not required.
                    if (aliquotDetailsSteps.isEmpty()) {
                        aliquotDetailsSteps = sampleDetailsStepList;
                    }
                    // The candidate with the lowest step number wins; for steps 4 and 2 the
                    // comparator returns a positive value, so min picks step 2. A null step sorts
                    // first, and a failure to read a step number ranks the first argument as
                    // larger.
                    aliquotDetailsStep = aliquotDetailsSteps.stream().min(new Comparator<Step>() {
                        @Override
                        public int compare(Step o1, Step o2) {
                            if (o1 == null) {
                                return -1;
                            }

                            if (o2 == null) {
                                return 1;
                            }

                            try {
                                return Integer.compare(o1.getStepNumber(), o2.getStepNumber());
                            } catch (Exception e) {
                                return 1;
                            }
                        }
                    }).orElse(null);
                }
                if (aliquotDetailsStep != null) {
                    // The chosen step's source entry is used directly as the details table. No
                    // copy is made.
                    aliquotDetailsTable = (ExperimentTableEntry) aliquotDetailsStep.getSource();
                } else {
                    // A new table is created only when this branch finds no dependent table.
                    setUpAliquotEntry(experimentEntry, sampleOrPlateEntry);
                }
            }
            // A plate size option on the launching entry is copied onto the details table's own
            // options. The key form used is the one found in the launching entry's options, so the
            // table sees the same setting.
            Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
            if (TagUtilities.isTaskKeyInTask(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, options)) {
                String value = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
                        options);
                Map<String, String> oldOptions = notebookExperiment.getEntryOptions(aliquotDetailsTable, user);
                oldOptions.put(TagUtilities.getTaskOptionKey(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
                        options), value);
                notebookExperiment.setEntryOptions(aliquotDetailsTable, oldOptions, user);
            }

            // The records already in the details table become the existing output records. Whether
            // this list is empty decides below between reconciliation and plain creation.
            attachedOutputDataTypes = (List<DataRecord>) new EntryStepImpl(notebookExperiment,
                    aliquotDetailsTable, exemplarContext).getRecords().stream()
                    .map(model -> model.getDataRecord()).collect(Collectors.toList());
            refreshEntries.add(aliquotDetailsTable);
            refreshEntries.add(experimentEntry);

            // In ELN mode both the protocol field set and the output data type come from the
            // details table. outputDataType is therefore only known from this point on.
            protocolFieldDefinitions = dtm.getDataTypeDefinition(aliquotDetailsTable.getDataTypeName())
                    .getVeloxFieldDefinitionMap(user);

            outputDataType = aliquotDetailsTable.getDataTypeName();
            if (attachedOutputDataTypes != null && !attachedOutputDataTypes.isEmpty()) {
                notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, attachedOutputDataTypes, user);
            }
        } else {
            // In task mode the protocol fields and output type are the task's own. Existing output
            // records and source records are the records of each type attached to the task.
            protocolFieldDefinitions = dtm.getDataTypeDefinition(outputDataType).getVeloxFieldDefinitionMap(user);
            attachedOutputDataTypes = activeTask.getAttachedDataRecords(outputDataType, user);
            attachedContainerElements = activeTask.getAttachedDataRecords(containerElementDataType, user);
        }

        /**
         * Retrieve names of the data fields that correspond to relevant fields
         */
        boolean useSpecificDataFormToFindFields = TagUtilities.isTaskKeyInTask(AliquotingDataFormTag.ALIQUOTING_DATA_FORM, taskOptions);
        // The option value is split on semicolons with the surrounding whitespace removed, so
        // "FormA ; FormB" gives two names. The field scan below only checks whether this list is
        // empty: when it is not, tagged fields count only if they sit on a form of the default
        // layout.
        List<String> specificDataFormToFindField = new ArrayList<String>();
        if (useSpecificDataFormToFindFields) {
            String optionValue = TagUtilities.getTaskOptionValue(AliquotingDataFormTag.ALIQUOTING_DATA_FORM, taskOptions);
            for (String token : optionValue.split("\\s*;\\s*")) {
                specificDataFormToFindField.add(token);
            }
        }

        // Control types configured through the task option tag, separated by '|'
        List<String> controlTypesFromTaskOption = new ArrayList<String>();
        // Control types keep their configured order, because a control's position in this list,
        // plus one and negated, is its placeholder record id. For "Blank|Positive" a Positive
        // control is -2. Blank parts are dropped before numbering, but the parts that are kept are
        // not trimmed.
        String controlTypeOptionaValue = TagUtilities.getTaskOptionValue(ControlTypesTag.CONTROL_TYPES, taskOptions);
        if (StringUtils.isNotBlank(controlTypeOptionaValue)) {
            String[] controlTypesTaskOptionValue_parts = controlTypeOptionaValue.split("\\|");
            for (String controlType : controlTypesTaskOptionValue_parts) {
                if (!controlType.trim().equals("")) {
                    controlTypesFromTaskOption.add(controlType);
                }
            }
        }

        /**
         * Retrieve data field definitions for the output data type
         */
        DataTypeDefinition outputDataTypeDefinition = dtm.getDataTypeDefinition(outputDataType);
        Map<String, VeloxFieldDefinition<?>> outputDataTypeDataFieldDefs = outputDataTypeDefinition.getVeloxFieldDefinitionMap(user);
        List<VeloxFieldDefinition<?>> outputDataTypesDataFieldDefList = new ArrayList<VeloxFieldDefinition<?>>(outputDataTypeDataFieldDefs.values());
        List<String> outputDataTypeFieldNames = new ArrayList<String>(outputDataTypeDataFieldDefs.keySet());

        // Names of the output fields found by tag. An empty string means the output type has no
        // such field, and every write of that value below is skipped.
        String outputDataTypeField_aliquotWellRow = "";
        String outputDataTypeField_aliquotWellColumn = "";
        String outputDataTypeField_aliquotWellPosition = "";
        String outputDataTypeField_aliquotNewControl = "";
        String outputDataTypeField_aliquotControlType = "";
        String outputDataTypeField_aliquotPlateId = "";
        String outputDataTypeField_id = "";
        String outputDataTypeField_aliquotOriginalSampleId = "";
        String outputDataTypeField_aliquotExistingPlateRecordId = "";

        //save the default data layout to be used if specific data form accept fields are specified in a tag
        DataTypeLayout outputDataTypeDefaultLayout = outputDataTypeDefinition.getDefaultDataTypeLayout(user);

        // Distinct plate ids written in either branch, from updates, new records and controls
        // alike. In task mode they are passed on to the next task.
        Set<String> plateIds = new HashSet<String>();

        /* For each of the fields in the table, filter out fields that are not needed (based on field tags and data
            form accepted fields (if specified)), and set outputDataTypeField_* string-value to the name of each needed
            field */
        for (VeloxFieldDefinition<?> outputDataTypeFieldDef : outputDataTypesDataFieldDefList) {
            // When several fields carry the same tag, the last one in definition order wins,
            // because each match overwrites the stored name.
            String fieldTag = outputDataTypeFieldDef.getTag();

            // Fields without a tag are skipped
            if (fieldTag != null) {
                // The existing plate record id field is resolved before the form filter, so it is
                // found even when it sits on no form of the default layout.
                if (CreateAliquotsTag.ALIQUOT_EXISTING_PLATE_RECORD_ID.matches(fieldTag)) {
                    outputDataTypeField_aliquotExistingPlateRecordId = outputDataTypeFieldDef.getDataFieldName();
                }

                /* If a data form tag has been provided, only fields that are placed on a form of the default layout
                   are considered. Otherwise all fields are considered. */
                if (specificDataFormToFindField.isEmpty() || outputDataTypeDefaultLayout.findFormForField(outputDataTypeFieldDef) != null) {

                    // The else-if chain assigns at most one role per field, and the first matching
                    // tag wins. For row, column, position and plate id, a literal comment marker
                    // contained in the tag is accepted as well as the tag matcher.
                    if (fieldTag.contains("<!-- ALIQUOT WELL ROW -->")
                            || CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_ROW.matches(fieldTag)) {
                        outputDataTypeField_aliquotWellRow = outputDataTypeFieldDef.getDataFieldName();
                    } else if (fieldTag.contains("<!-- ALIQUOT WELL COLUMN -->")
                            || CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_COLUMN.matches(fieldTag)) {
                        outputDataTypeField_aliquotWellColumn = outputDataTypeFieldDef.getDataFieldName();
                    } else if (fieldTag.contains("<!-- ALIQUOT WELL POSITION -->")
                            || CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_POSITION.matches(fieldTag)) {
                        outputDataTypeField_aliquotWellPosition = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_NEW_CONTROL.matches(fieldTag)) {
                        outputDataTypeField_aliquotNewControl = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_CONTROL_TYPE.matches(fieldTag)) {
                        outputDataTypeField_aliquotControlType = outputDataTypeFieldDef.getDataFieldName();
                    } else if (fieldTag.contains("<!-- ALIQUOT PLATE ID -->")
                            || CreateAliquotsTag.ALIQUOT_DESTINATION_PLATE_ID.matches(fieldTag)) {
                        outputDataTypeField_aliquotPlateId = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_ORIGINAL_SAMPLE_ID.matches(fieldTag)) {
                        outputDataTypeField_aliquotOriginalSampleId = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_TARGET_MASS.matches(fieldTag)) {
                        outputDataTypeField_targetMass = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.matches(fieldTag)) {
                        outputDataTypeField_targetConcentration = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_TARGET_VOLUME.matches(fieldTag)) {
                        outputDataTypeField_targetVolume = outputDataTypeFieldDef.getDataFieldName();
                    } else if (CreateAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.matches(fieldTag)) {
                        outputDataTypeField_sourceVolumeToUse = outputDataTypeFieldDef.getDataFieldName();
                    }

                }
            }

            // The identifier field is matched by name ignoring case, independent of tags and
            // forms. The stored name is containerElementIdentifier as configured, not the spelling
            // used in the field definition.
            if (containerElementIdentifier.equalsIgnoreCase(outputDataTypeFieldDef.getDataFieldName())) {
                outputDataTypeField_id = containerElementIdentifier;
            }
        }

        // The field maps are paired with the source records by list position further down, so
        // their order must follow attachedContainerElements.
        List<Map<String, Object>> attachedContainerElements_fields
                = dataRecordManager.getFieldsForRecords(attachedContainerElements, user);

        // When existing output records are present, run reconciles them with the assignments.
        // Records still named by their assignment are updated, controls whose assignment is gone
        // are deleted, new assignments create or reuse records, and records left unclaimed are
        // deleted. Without any existing records, each assignment simply creates a record.
        if (attachedOutputDataTypes.size() > 0) {

            List<Map<String, Object>> attachedOutputDataTypes_fields
                    = dataRecordManager.getFieldsForRecords(attachedOutputDataTypes, user);

            // Built before getPreviousAssignments runs, because that call sorts the same field map
            // list in place. After the sort, positions would no longer line up with
            // attachedOutputDataTypes.
            Map<Long, DataRecord> outputDataTypeRecordIdToRecord
                    = convertToRecordIdToDataRecordMap(attachedOutputDataTypes, attachedOutputDataTypes_fields);

            // A copy of the source list. It feeds identifier matching in getPreviousAssignments
            // and the record-id lookup below, and it keeps the same order as
            // attachedContainerElements_fields.
            List<DataRecord> attachedSamplesAndPlateWellRecords = new ArrayList<DataRecord>();
            attachedSamplesAndPlateWellRecords.addAll(attachedContainerElements);

            // The result maps each existing output record id to the source record id it was made
            // from. For a control the value is a negative placeholder.
            Map<Long, Long> previousAssignments = getPreviousAssignments(
                    outputDataTypeField_aliquotWellRow, outputDataTypeField_aliquotWellColumn,
                    outputDataTypeField_aliquotWellPosition,
                    outputDataTypeField_aliquotNewControl, outputDataTypeField_aliquotControlType,
                    attachedOutputDataTypes_fields, specificDataFormToFindField, outputDataType,
                    getContainerElementIdToRecordId(attachedContainerElements_fields,
                            containerElementIdentifier), controlTypesFromTaskOption,
                    attachedSamplesAndPlateWellRecords, containerElementIdentifier
            );

            Map<Long, Map<String, Object>> sampleRecordIdToFields = convertFieldMapListToRecordIdMap(attachedContainerElements_fields);
            // This pairing by position is valid because the list holds attachedContainerElements
            // in its original order, the same order as its field maps.
            Map<Long, DataRecord> sampleRecordIdToRecord = convertToRecordIdToDataRecordMap(attachedSamplesAndPlateWellRecords, attachedContainerElements_fields);

            List<String> sampleDataTypeFieldNames = new ArrayList<String>();
            // The first source's field names are used as the field set for every source when
            // fields are copied, so the sources are expected to share one data type.
            sampleDataTypeFieldNames.addAll(attachedContainerElements_fields.get(0).keySet());

            // Existing output records that neither their own assignment keeps nor count as removed
            // controls. Entries taken out below are reused for new assignments, and whatever
            // remains at the end is deleted.
            Map<Long, Long> outputDataTypeRecordsThatStillNeedUpdatedOrDeleted = new HashMap<Long, Long>();

            /* Make a list of control results that have been unassigned so that they can eventually be deleted from the
               platform*/
            List<DataRecord> controlOutputDataTypeRecordsThatNeedToBeDeleted = new ArrayList<DataRecord>();

            // Each existing record falls into one of three cases. If its assignment still points
            // at it, the record is updated. If it was a control and no assignment keeps it, it is
            // deleted. Otherwise it is parked for reuse or later deletion.
            for (Long outputDataTypeRecordId : previousAssignments.keySet()) {
                Long correspondingSampleRecId = previousAssignments.get(outputDataTypeRecordId);
                if (aliquotAssignmentsByOutputDataTypeRecordId.containsKey(outputDataTypeRecordId)) {
                    AliquotMakerAssignment assignment = aliquotAssignmentsByOutputDataTypeRecordId.get(outputDataTypeRecordId);

                    // A sample record id that is not among the attached sources marks a control,
                    // and no source fields are copied onto it.
                    Map<String, Object> sampleFields = sampleRecordIdToFields.get(assignment.getSampleRecordId());
                    boolean isControl = false;
                    if (sampleFields == null) {
                        sampleFields = new HashMap<String, Object>();
                        isControl = true;
                    }

                    // A well such as B12 splits into row B and column 12, because only the first
                    // character is taken as the row. A blank location leaves both parts empty and
                    // writes no row or column.
                    String wellLocation = assignment.getWellLocation();

                    String newRowPosition = "";
                    String newColPosition = "";
                    if (!wellLocation.trim().equals("")) {
                        newRowPosition = wellLocation.substring(0, 1);
                        newColPosition = wellLocation.substring(1);
                    }

                    // The record is looked up by the assignment's own output record id, which
                    // equals the loop key in this branch.
                    DataRecord outputDataTypeRecord = outputDataTypeRecordIdToRecord.get(assignment.getCorrespondingOutputDataTypeRecordId());
                    Map<String, Object> modfiedOutputDataTypeRecord_fields = new HashMap<>();

                    // Controls skip the copy of source fields, so on them only position, plate and
                    // experiment references are rewritten.
                    if (!isControl) {
                        drum.mapFieldsToFields(sampleFields, modfiedOutputDataTypeRecord_fields, sampleDataTypeFieldNames, outputDataTypeFieldNames);
                    }

                    if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                        modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                    }

                    if (!outputDataTypeField_aliquotWellRow.equals("")) {
                        modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                    }

                    if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                        modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                    }

                    if (!outputDataTypeField_aliquotPlateId.equals("")) {
                        // Plate ids are collected from every assignment that is written, whether
                        // it is updated, created or a control.
                        plateIds.add(assignment.getPlateId());
                        modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                    }

                    if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                        modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                    }

                    // Set experiment and workflow references on the output data type record
                    if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                        // Each experiment reference is written only when the output type defines a
                        // field with that exact name. ExperimentRecordId takes the experiment's
                        // RecordId value.
                        modfiedOutputDataTypeRecord_fields.put("ExperimentRecordId", experimentFieldMap.get("RecordId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                        modfiedOutputDataTypeRecord_fields.put("ExperimentType", experimentRecord.getDataTypeName());
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                        modfiedOutputDataTypeRecord_fields.put("ExperimentId", experimentFieldMap.get("ExperimentId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                        modfiedOutputDataTypeRecord_fields.put("ActiveWorkflowId", activeWorkflow.getActiveWorkflowId());
                    }

                    outputDataTypeRecord.setFields(modfiedOutputDataTypeRecord_fields, user);

                    // Removing the assignment keeps the creation loop below from making a second
                    // record for it.
                    aliquotAssignments.remove(assignment); //this pair will have been handled so it is removed from the list of aliquot assignments
                } else if (!sampleRecordIdToFields.containsKey(correspondingSampleRecId) && correspondingSampleRecId < 0) {//control result assignments have negative recordIds
                    DataRecord outputDataTypeRecord = outputDataTypeRecordIdToRecord.get(outputDataTypeRecordId);
                    if (outputDataTypeRecord != null) {
                        controlOutputDataTypeRecordsThatNeedToBeDeleted.add(outputDataTypeRecord);
                    }
                } else {
                    // Everything else is parked here, keyed by output record id with its source
                    // record id as value. This includes records whose source is still attached but
                    // whose assignment no longer names them.
                    outputDataTypeRecordsThatStillNeedUpdatedOrDeleted.put(outputDataTypeRecordId, correspondingSampleRecId);
                }

            }

            drum.deleteRecords(controlOutputDataTypeRecordsThatNeedToBeDeleted, true);

            // Groups the new control records by control type, so that all of them get their ids in
            // one batch after the loop.
            Multimap<ControlType, DataRecord> controlTypeToNewControlDataRecords = ArrayListMultimap.create();

            // The assignments still in the list are those that did not match an existing output
            // record by id. The sign of the sample record id selects the case: 0 is an empty well,
            // a positive id is a real source, and a negative id is a control placeholder.
            for (AliquotMakerAssignment assignment : aliquotAssignments) {
                String wellLocation = assignment.getWellLocation();

                String newRowPosition = "";
                String newColPosition = "";
                if (!wellLocation.trim().equals("")) {
                    newRowPosition = wellLocation.substring(0, 1);
                    newColPosition = wellLocation.substring(1);
                }

                if (assignment.getSampleRecordId() == 0) { //the assignment still has no assignment yet, so no new Output record should be created
                    //do nothing
                } else if (assignment.getSampleRecordId() > 0) {
                    DataRecord sampleRecord = sampleRecordIdToRecord.get(assignment.getSampleRecordId());
                    Map<String, Object> sampleFields = sampleRecordIdToFields.get(assignment.getSampleRecordId());

                    // A parked output record that pointed at the same source is reused instead of
                    // creating a new one. With several candidates, the first one found in HashMap
                    // iteration order is taken. If there is none, the value is set to 0.
                    Long outputDataTypeRecordIdFromPreviousAssignment = getKeyForValue(outputDataTypeRecordsThatStillNeedUpdatedOrDeleted, assignment.getSampleRecordId());
                    if (outputDataTypeRecordIdFromPreviousAssignment == null) {
                        outputDataTypeRecordIdFromPreviousAssignment = 0L;
                    }

                    if (outputDataTypeRecordIdFromPreviousAssignment == 0) { //a new aliquot record (corresponding to an existing sample or plate well) must be created
                        Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<String, Object>();

                        // Source fields are copied onto output fields of the same name first, so
                        // the explicit values put afterwards replace anything that was copied.
                        drum.mapFieldsToFields(sampleFields, newlyCreatedOutputDataTypeRecord_fields, sampleDataTypeFieldNames, outputDataTypeFieldNames);

                        // A real source is marked as not being a control: its control type is
                        // empty and New Control is false.
                        if (!outputDataTypeField_aliquotControlType.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotControlType, "");
                        }

                        if (!outputDataTypeField_aliquotNewControl.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotNewControl, false);
                        }

                        if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                        }

                        if (!outputDataTypeField_aliquotWellRow.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                        }

                        if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                        }

                        if (!outputDataTypeField_aliquotPlateId.equals("")) {
                            plateIds.add(assignment.getPlateId());
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                        }

                        // The original id is the source's identifier value as text. A missing
                        // value becomes the text null through String.valueOf.
                        if (!outputDataTypeField_aliquotOriginalSampleId.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotOriginalSampleId, String.valueOf(sampleFields.get(containerElementIdentifier)));
                        }

                        if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                        }

                        // Set experiment and workflow references on the new output data type record
                        if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentRecordId",
                                    experimentFieldMap.get("RecordId"));
                        }
                        if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentType",
                                    experimentRecord.getDataTypeName());
                        }
                        if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentId",
                                    experimentFieldMap.get("ExperimentId"));
                        }
                        if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ActiveWorkflowId",
                                    activeWorkflow.getActiveWorkflowId());
                        }

                        // Create the new output data type record, add to table, and attach to task
                        List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();

                        newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
                        // addDataRecords receives a one-element list, so index 0 in the steps
                        // below is the single new record.
                        List<DataRecord> newlyCreatedOutputDataTypeRecords = dataRecordManager.addDataRecords(outputDataType, newlyCreatedOutputDataTypeRecords_fields, user);

                        if (isELN()) {
                            // Defaults come from the launching entry's options. They are applied
                            // only to fields that exist on the record and are still null after
                            // creation, so values copied from the source take precedence.
                            Map<String, Object> defaultValues = getDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(experimentEntry, user));

                            for (DataRecord rec : newlyCreatedOutputDataTypeRecords) {
                                Set<String> existingFields = rec.getFields(user).keySet();
                                for (String key : defaultValues.keySet()) {
                                    if (rec.getDataField(key, user) == null && existingFields.contains(key)) {
                                        rec.setDataField(key, defaultValues.get(key), user);
                                    }
                                }
                            }
                            // Add the new aliquot (output data type) record to the aliquot details table entry.
                            notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, newlyCreatedOutputDataTypeRecords, user);
                        } else {
                            // Add the new aliquot (output data type) record to the task wizard
                            activeTask.addTaskAttachment(newlyCreatedOutputDataTypeRecords.get(0).getRecordId());
                            // Add protocol info fields
                            drum.attachProtocolsToTasks(outputDataType, newlyCreatedOutputDataTypeRecords);
                        }

                        // Make the new output data type record a child of the sample
                        sampleRecord.addChildIfNotExists(newlyCreatedOutputDataTypeRecords.get(0), user);

                    } else if (outputDataTypeRecordIdFromPreviousAssignment < 0) {
                        // This branch builds a new record in the same way as the 0 case. Its only
                        // extra step is re-reading the new record's fields before the record joins
                        // the table.
                        Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<String, Object>();

                        drum.mapFieldsToFields(sampleFields, newlyCreatedOutputDataTypeRecord_fields, sampleDataTypeFieldNames, outputDataTypeFieldNames);

                        if (!outputDataTypeField_aliquotControlType.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotControlType, "");
                        }

                        if (!outputDataTypeField_aliquotNewControl.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotNewControl, false);
                        }

                        if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                        }

                        if (!outputDataTypeField_aliquotWellRow.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                        }

                        if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                        }

                        if (!outputDataTypeField_aliquotPlateId.equals("")) {
                            plateIds.add(assignment.getPlateId());
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                        }

                        if (!outputDataTypeField_aliquotOriginalSampleId.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotOriginalSampleId, String.valueOf(sampleFields.get(containerElementIdentifier)));
                        }

                        if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                            newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                        }

                        // Set experiment and workflow references on the new output data type record
                        if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentRecordId",
                                    experimentFieldMap.get("RecordId"));
                        }
                        if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentType",
                                    experimentRecord.getDataTypeName());
                        }
                        if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ExperimentId",
                                    experimentFieldMap.get("ExperimentId"));
                        }
                        if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                            newlyCreatedOutputDataTypeRecord_fields.put("ActiveWorkflowId",
                                    activeWorkflow.getActiveWorkflowId());
                        }

                        // Create the new output data type record, add to table, and attach to task
                        List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();

                        newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
                        List<DataRecord> newlyCreatedOutputDataTypeRecords = dataRecordManager.addDataRecords(outputDataType, newlyCreatedOutputDataTypeRecords_fields, user);

                        if (isELN()) {
                            Map<String, Object> defaultValues = getDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(experimentEntry, user));

                            for (DataRecord rec : newlyCreatedOutputDataTypeRecords) {
                                Set<String> existingFields = rec.getFields(user).keySet();
                                for (String key : defaultValues.keySet()) {
                                    if (rec.getDataField(key, user) == null && existingFields.contains(key)) {
                                        rec.setDataField(key, defaultValues.get(key), user);
                                    }
                                }
                            }

                            dataRecordManager.getFieldsForRecords(newlyCreatedOutputDataTypeRecords, user);
                            // Add the new aliquot (output data type) record to the aliquot details table entry.
                            notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, newlyCreatedOutputDataTypeRecords, user);
                        } else {
                            // Add the new aliquot (output data type) record to the task wizard
                            activeTask.addTaskAttachment(newlyCreatedOutputDataTypeRecords.get(0).getRecordId());
                            // Add protocol info fields
                            drum.attachProtocolsToTasks(outputDataType, newlyCreatedOutputDataTypeRecords);
                        }

                        // Make the new output data type record a child of the sample
                        sampleRecord.addChildIfNotExists(newlyCreatedOutputDataTypeRecords.get(0), user);
                    } else { //the assignment corresponds to an existing output record, which is updated in place
                        outputDataTypeRecordsThatStillNeedUpdatedOrDeleted.remove(outputDataTypeRecordIdFromPreviousAssignment); //don't want to delete this later on...
                        // The reused record receives the source fields again, plus the new
                        // position, plate and existing plate id. Its control type and New Control
                        // values are left as stored.
                        DataRecord outputDataTypeRecord = outputDataTypeRecordIdToRecord.get(outputDataTypeRecordIdFromPreviousAssignment);
                        Map<String, Object> modfiedOutputDataTypeRecord_fields = new HashMap<>();

                        drum.mapFieldsToFields(sampleFields, modfiedOutputDataTypeRecord_fields,
                                sampleDataTypeFieldNames, outputDataTypeFieldNames);

                        if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                            modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                        }

                        if (!outputDataTypeField_aliquotWellRow.equals("")) {
                            modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                        }

                        if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                            modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                        }

                        if (!outputDataTypeField_aliquotPlateId.equals("")) {
                            plateIds.add(assignment.getPlateId());
                            modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                        }

                        if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                            modfiedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                        }

                        // Defaults are set directly on the record before setFields. They are
                        // applied only to fields that are present on it and still null.
                        if (isELN()) {
                            Map<String, Object> defaultValues = getDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(experimentEntry, user));

                            Set<String> existingFields = outputDataTypeRecord.getFields(user).keySet();
                            for (String key : defaultValues.keySet()) {
                                if (outputDataTypeRecord.getDataField(key, user) == null && existingFields.contains(key)) {
                                    outputDataTypeRecord.setDataField(key, defaultValues.get(key), user);
                                }
                            }
                        }

                        outputDataTypeRecord.setFields(modfiedOutputDataTypeRecord_fields, user);
                    }
                } else {
                    // A control gets no source fields and no parent link. Its type text is decoded
                    // from the negative id: -2 with types [Blank, Positive] gives Positive, and an
                    // id outside the list gives Unknown.
                    Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<>();

                    String controlType = getControlTypeTextFromGeneratedControlRecordId(controlTypesFromTaskOption, assignment.getSampleRecordId());

                    if (!outputDataTypeField_aliquotControlType.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotControlType, controlType);
                    }

                    // In this branch a missing New Control field stops the run, with a message
                    // naming the output type. That flag is how getPreviousAssignments recognises
                    // controls on a later save.
                    if (!outputDataTypeField_aliquotNewControl.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotNewControl, true);
                    } else {
                        throw new WorkflowException("Unable to locate a 'New Control' field for '" + dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(outputDataType).getDisplayName(user) + "'. Please create a 'New Control' field with the field tag '<!-- ALIQUOT NEW CONTROL -->' to add controls.");
                    }

                    if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                    }

                    if (!outputDataTypeField_aliquotWellRow.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                    }

                    if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                    }

                    if (!outputDataTypeField_aliquotPlateId.equals("")) {
                        plateIds.add(assignment.getPlateId());
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                    }

                    if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                    }

                    // Set experiment and workflow references on the new output data type record
                    if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentRecordId",
                                experimentFieldMap.get("RecordId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentType",
                                experimentRecord.getDataTypeName());
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentId",
                                experimentFieldMap.get("ExperimentId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ActiveWorkflowId",
                                activeWorkflow.getActiveWorkflowId());
                    }

                    // Create the new output data type record, add to table, and attach to task
                    List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();

                    newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
                    List<DataRecord> newlyCreatedOutputDataTypeRecords = dataRecordManager.addDataRecords(outputDataType, newlyCreatedOutputDataTypeRecords_fields, user);

                    // The new records are grouped under the ControlType resolved from the type
                    // text.
                    controlTypeToNewControlDataRecords.putAll(ControlType.getControlType(controlType), newlyCreatedOutputDataTypeRecords);

                    if (isELN()) {
                        Map<String, Object> defaultValues = getDefaultValuesForELNDetails(notebookExperiment.getEntryOptions(experimentEntry, user));

                        for (DataRecord rec : newlyCreatedOutputDataTypeRecords) {
                            for (String key : defaultValues.keySet()) {
                                if (rec.getDataField(key, user) == null) {
                                    rec.setDataField(key, defaultValues.get(key), user);
                                }
                            }
                        }

                        // Add the new aliquot (output data type) record to the aliquot details table entry.
                        notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, newlyCreatedOutputDataTypeRecords, user);
                    } else {
                        // Add the new aliquot (output data type) record to the task wizard
                        activeTask.addTaskAttachment(newlyCreatedOutputDataTypeRecords.get(0).getRecordId());
                        // Add protocol info fields
                        drum.attachProtocolsToTasks(outputDataType, newlyCreatedOutputDataTypeRecords);
                    }
                }
            }

            // Accession new control records
            if (!controlTypeToNewControlDataRecords.isEmpty()) {
                // The multimap entries are flattened once, so the control types and records stay
                // in matching positions. createControlFieldMapList receives the types in that
                // order, and setFieldsForRecords pairs its result back with the records by
                // position.
                List<Map.Entry<ControlType, DataRecord>> controlAccessionEntryList = new ArrayList<>(controlTypeToNewControlDataRecords.entries());
                List<ControlType> controlTypesToAccessionList = controlAccessionEntryList.stream().map(Map.Entry::getKey).collect(Collectors.toList());
                List<DataRecord> dataRecordsToAccessionList = controlAccessionEntryList.stream().map(Map.Entry::getValue).collect(Collectors.toList());
                ControlTypeManager controlTypeMan = exemplarContext.getInstance(ControlTypeManager.class);
                List<Map<String, Object>> fieldMapList = controlTypeMan.createControlFieldMapList(controlTypesToAccessionList, outputDataType, null, null, null);
                List<Map<String, Object>> protocolFieldList = new ArrayList<Map<String, Object>>();

                for (Map<String, Object> fieldMap : fieldMapList) {
                    Map<String, Object> protocolFieldMap = new HashMap<>();
                    // The generated SampleId goes into the identifier field and OtherSampleId into
                    // the control type field. Each is written only when that field was found on
                    // the output type.
                    if (!StringUtils.isBlank(outputDataTypeField_id)) {
                        protocolFieldMap.put(outputDataTypeField_id, fieldMap.get("SampleId"));
                    }

                    if (!StringUtils.isBlank(outputDataTypeField_aliquotControlType)) {
                        protocolFieldMap.put(outputDataTypeField_aliquotControlType, fieldMap.get("OtherSampleId"));
                    }
                    protocolFieldList.add(protocolFieldMap);
                }
                dataRecordManager.setFieldsForRecords(dataRecordsToAccessionList, protocolFieldList, user);
            }

            List<DataRecord> unnecessaryOutputDataTypeRecord = new ArrayList<>();

            // Parked records that were never reused are deleted. The containsKey check skips any
            // id that has no loaded record.
            for (Long outputDataTypeRecordId : outputDataTypeRecordsThatStillNeedUpdatedOrDeleted.keySet()) {
                if (outputDataTypeRecordIdToRecord.containsKey(outputDataTypeRecordId)) {
                    unnecessaryOutputDataTypeRecord.add(outputDataTypeRecordIdToRecord.get(outputDataTypeRecordId));
                }
            }

            drum.deleteRecords(unnecessaryOutputDataTypeRecord, true);
        } else {
            // No output records exist yet, so every assignment creates one. Sources are indexed by
            // record id, and each record is paired with its field map.
            Map<Long, DataRecordMapPair> attachedSamplesAndPlateWellsByRecordId = new HashMap<Long, DataRecordMapPair>();

            // The index walks both lists together, so each record gets the field map at the same
            // position.
            for (int i = 0; i < attachedContainerElements.size(); i++) {
                // RecordId is read through String.valueOf, so it parses whether it is stored as a
                // number or as text.
                Long sampleRecordId = Long.parseLong(String.valueOf(attachedContainerElements_fields.get(i).get("RecordId")));
                attachedSamplesAndPlateWellsByRecordId.put(
                        sampleRecordId,
                        new DataRecordMapPair(attachedContainerElements.get(i), attachedContainerElements_fields.get(i))
                );
            }

            Multimap<ControlType, DataRecord> controlTypeToNewControlDataRecords = ArrayListMultimap.create();

            // This loop uses the same sign convention as the reconciliation branch: 0 is skipped,
            // a positive id creates a record from the source, and a negative id creates a control.
            for (AliquotMakerAssignment assignment : aliquotAssignments) {
                String wellLocation = assignment.getWellLocation();

                String newRowPosition = "";
                String newColPosition = "";
                if (!wellLocation.trim().equals("")) {
                    newRowPosition = wellLocation.substring(0, 1);
                    newColPosition = wellLocation.substring(1);
                }

                if (assignment.getSampleRecordId() == 0) { //the assignment still has no assignment yet, so no new Output record should be created
                    //do nothing
                } else if (assignment.getSampleRecordId() > 0) {
                    // The source must be among the attached records. Here its field names are
                    // taken from that record itself, not from the first source.
                    Map<String, Object> sampleFields = attachedSamplesAndPlateWellsByRecordId.get(assignment.getSampleRecordId()).getFields();
                    List<String> sampleDataTypeFieldNames = new ArrayList<String>();
                    sampleDataTypeFieldNames.addAll(sampleFields.keySet());

                    Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<String, Object>();

                    drum.mapFieldsToFields(sampleFields, newlyCreatedOutputDataTypeRecord_fields, sampleDataTypeFieldNames, outputDataTypeFieldNames);

                    if (!outputDataTypeField_aliquotControlType.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotControlType, "");
                    }

                    if (!outputDataTypeField_aliquotNewControl.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotNewControl, false);
                    }

                    if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                    }

                    if (!outputDataTypeField_aliquotWellRow.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                    }

                    if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                    }

                    if (!outputDataTypeField_aliquotPlateId.equals("")) {
                        plateIds.add(assignment.getPlateId());
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                    }

                    if (!outputDataTypeField_aliquotOriginalSampleId.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotOriginalSampleId, String.valueOf(sampleFields.get(containerElementIdentifier)));
                    }

                    if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                    }

                    // Set experiment and workflow references on the new output data type record
                    if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentRecordId",
                                experimentFieldMap.get("RecordId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentType",
                                experimentRecord.getDataTypeName());
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentId",
                                experimentFieldMap.get("ExperimentId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ActiveWorkflowId",
                                activeWorkflow.getActiveWorkflowId());
                    }

                    // Create the new output data type record, add to table, and attach to task
                    List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();

                    newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
                    List<DataRecord> newlyCreatedOutputDataTypeRecords = dataRecordManager.addDataRecords(outputDataType, newlyCreatedOutputDataTypeRecords_fields, user);

                    if (isELN()) {
                        Map<String, Object> defaultValues = getDefaultValuesForELNDetails(
                                notebookExperiment.getEntryOptions(experimentEntry, user));

                        for (DataRecord rec : newlyCreatedOutputDataTypeRecords) {
                            for (String key : defaultValues.keySet()) {
                                Map<String, Object> fields = rec.getFields(user);
                                if (fields.get(key) == null) {
                                    rec.setDataField(key, defaultValues.get(key), user);
                                }
                            }
                        }
                        // Add the new aliquot (output data type) record to the aliquot details table entry.
                        notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, newlyCreatedOutputDataTypeRecords, user);
                    } else {
                        // Add the new aliquot (output data type) record to the task wizard
                        activeTask.addTaskAttachment(newlyCreatedOutputDataTypeRecords.get(0).getRecordId());
                        // Add protocol info fields
                        drum.attachProtocolsToTasks(outputDataType, newlyCreatedOutputDataTypeRecords);
                    }

                    // Make the new output data type record a child of the sample
                    attachedSamplesAndPlateWellsByRecordId.get(assignment.getSampleRecordId()).getDataRecord().addChildIfNotExists(newlyCreatedOutputDataTypeRecords.get(0), user);
                } else {
                    //for control sample with recordId less than 0, an unassigned sample location is assigned to a control
                    Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<>();
                    // Unlike the reconciliation branch, a missing New Control field is not an
                    // error here. The control is then created without the flag.
                    String controlType = getControlTypeTextFromGeneratedControlRecordId(controlTypesFromTaskOption, assignment.getSampleRecordId());
                    if (!outputDataTypeField_aliquotControlType.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotControlType, controlType);
                    }

                    if (!outputDataTypeField_aliquotNewControl.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotNewControl, true);
                    }

                    if (!outputDataTypeField_aliquotWellPosition.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellPosition, wellLocation);
                    }

                    if (!outputDataTypeField_aliquotWellRow.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellRow, newRowPosition);
                    }

                    if (!outputDataTypeField_aliquotWellColumn.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotWellColumn, newColPosition);
                    }

                    if (!outputDataTypeField_aliquotPlateId.equals("")) {
                        plateIds.add(assignment.getPlateId());
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotPlateId, assignment.getPlateId());
                    }

                    if (!outputDataTypeField_aliquotExistingPlateRecordId.equals("")) {
                        newlyCreatedOutputDataTypeRecord_fields.put(outputDataTypeField_aliquotExistingPlateRecordId, assignment.getExistingPlateRecordId());
                    }

                    // Set experiment and workflow references on the new output data type record
                    if (protocolFieldDefinitions.containsKey("ExperimentRecordId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentRecordId",
                                experimentFieldMap.get("RecordId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentType")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentType",
                                experimentRecord.getDataTypeName());
                    }
                    if (protocolFieldDefinitions.containsKey("ExperimentId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ExperimentId",
                                experimentFieldMap.get("ExperimentId"));
                    }
                    if (protocolFieldDefinitions.containsKey("ActiveWorkflowId")) {
                        newlyCreatedOutputDataTypeRecord_fields.put("ActiveWorkflowId",
                                activeWorkflow.getActiveWorkflowId());
                    }

                    // Create the new output data type record, add to table, and attach to task
                    List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();

                    newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
                    List<DataRecord> newlyCreatedOutputDataTypeRecords = dataRecordManager.addDataRecords(outputDataType, newlyCreatedOutputDataTypeRecords_fields, user);

                    controlTypeToNewControlDataRecords.putAll(ControlType.getControlType(controlType), newlyCreatedOutputDataTypeRecords);

                    if (isELN()) {
                        Map<String, Object> defaultValues = getDefaultValuesForELNDetails(
                                notebookExperiment.getEntryOptions(experimentEntry, user));

                        for (DataRecord rec : newlyCreatedOutputDataTypeRecords) {
                            for (String key : defaultValues.keySet()) {
                                if (rec.getDataField(key, user) == null) {
                                    rec.setDataField(key, defaultValues.get(key), user);
                                }
                            }
                        }

                        // Add the new aliquot (output data type) record to the aliquot details table entry.
                        notebookExperiment.addRecordsToTableEntry(aliquotDetailsTable, newlyCreatedOutputDataTypeRecords, user);
                    } else {
                        // Add the new aliquot (output data type) record to the task wizard
                        activeTask.addTaskAttachment(newlyCreatedOutputDataTypeRecords.get(0).getRecordId());
                        // Add protocol info fields
                        drum.attachProtocolsToTasks(outputDataType, newlyCreatedOutputDataTypeRecords);
                    }
                }
            }

            // Accession new control records
            if (!controlTypeToNewControlDataRecords.isEmpty()) {
                // The controls are accessioned in one batch, in the same way as in the
                // reconciliation branch.
                List<Map.Entry<ControlType, DataRecord>> controlAccessionEntryList = new ArrayList<>(controlTypeToNewControlDataRecords.entries());
                List<ControlType> controlTypesToAccessionList = controlAccessionEntryList.stream().map(Map.Entry::getKey).collect(Collectors.toList());
                List<DataRecord> dataRecordsToAccessionList = controlAccessionEntryList.stream().map(Map.Entry::getValue).collect(Collectors.toList());
                ControlTypeManager controlTypeMan = exemplarContext.getInstance(ControlTypeManager.class);
                List<Map<String, Object>> fieldMapList = controlTypeMan.createControlFieldMapList(controlTypesToAccessionList, outputDataType, null, null, null);
                List<Map<String, Object>> protocolFieldList = new ArrayList<>();

                for (Map<String, Object> fieldMap : fieldMapList) {
                    Map<String, Object> protocolFieldMap = new HashMap<>();

                    if (!StringUtils.isBlank(outputDataTypeField_id)) {
                        protocolFieldMap.put(outputDataTypeField_id, fieldMap.get("SampleId"));
                    }

                    if (!StringUtils.isBlank(outputDataTypeField_aliquotControlType)) {
                        protocolFieldMap.put(outputDataTypeField_aliquotControlType, fieldMap.get("OtherSampleId"));
                    }

                    // This branch also copies OtherSampleId onto the record under that name, which
                    // the reconciliation branch does not.
                    protocolFieldMap.put("OtherSampleId", fieldMap.get("OtherSampleId"));
                    protocolFieldList.add(protocolFieldMap);
                }
                dataRecordManager.setFieldsForRecords(dataRecordsToAccessionList, protocolFieldList, user);
            }
        }

        logInfo("Returning...");

        // The table entry is reloaded and stored back, then placed in the result. The whole
        // experiment is then saved with its records under the note Added Aliquoting.
        if (isELN()) {
            aliquotDetailsTable = (ExperimentTableEntry) notebookExperiment.getExperimentEntry(
                    aliquotDetailsTable.getExperimentEntryId(), user);
            notebookExperiment.setExperimentEntry(aliquotDetailsTable, user);
            EnbPluginResult result = new EnbPluginResult(true, new ExperimentEntry[]{aliquotDetailsTable});
            dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords(notebookExperiment,
                    "Added Aliquoting", clientCallback.getClientCallbackRMI(), user);
            return result;
        } else {
            // Pass the list of unique plate IDs used in this aliquoting step to the next task
            if (plateIds != null && !plateIds.isEmpty()) {
                // Plate ids are joined with commas in HashSet iteration order, for example P1,P2.
                // The string is set as an option on the next task, which is then committed.
                Task nextTask = activeWorkflow.getNext(activeTask).getTask();
                nextTask.setTaskOption("_ENTERED_PLATE_ID", StringUtils.join(plateIds, ","));
                nextTask.commitChanges(user);
            }
            return new PluginResult(true);
        }
    }

    /**
     * Builds default field values, keyed by the output field names the tag scan resolved, from the
     * entry options TARGET CONCENTRATION, TARGET VOLUME, TARGET MASS and SOURCE VOLUME TO REMOVE.
     * Each non-blank option is parsed with Double.parseDouble, so text that is not a number throws
     * NumberFormatException. It must run after the tag scan in run, because its keys come from the
     * instance fields that scan fills.
     */
    private Map<String, Object> getDefaultValuesForELNDetails(Map options) throws Exception {
        Map<String, Object> addedValues = new HashMap<>();
        // Options are read as strings. A missing key yields null, which isNotBlank rejects.
        String defaultTargetConcentration = (String) options.get("TARGET CONCENTRATION");
        if (StringUtils.isNotBlank(defaultTargetConcentration)) {
            Double parsedDouble = Double.parseDouble(defaultTargetConcentration);
            addedValues.put(outputDataTypeField_targetConcentration, parsedDouble);
        }

        String defaultTargetVolume = (String) options.get("TARGET VOLUME");
        if (StringUtils.isNotBlank(defaultTargetVolume)) {
            Double parsedDouble = Double.parseDouble(defaultTargetVolume);
            addedValues.put(outputDataTypeField_targetVolume, parsedDouble);
        }

        String defaultTargetMass = (String) options.get("TARGET MASS");
        if (StringUtils.isNotBlank(defaultTargetMass)) {
            Double parsedDouble = Double.parseDouble(defaultTargetMass);
            addedValues.put(outputDataTypeField_targetMass, parsedDouble);
        }

        // When a TARGET VOLUME key is present and neither mass nor concentration is given, the
        // source volume also overwrites the target volume. With TARGET VOLUME=10 and SOURCE VOLUME
        // TO REMOVE=5, both target and source volume end up as 5.0. The key only has to be
        // present; its value may be blank.
        String defaultSourceVolumeToUse = (String) options.get("SOURCE VOLUME TO REMOVE");
        if (StringUtils.isNotBlank(defaultSourceVolumeToUse) && options.containsKey("TARGET VOLUME")) {
            Double parsedDouble = Double.parseDouble(defaultSourceVolumeToUse);
            addedValues.put(outputDataTypeField_sourceVolumeToUse, parsedDouble);
            if (StringUtils.isBlank(defaultTargetMass) && StringUtils.isBlank(defaultTargetConcentration)) {
                addedValues.put(outputDataTypeField_targetVolume, parsedDouble);
            }
        }

        // Without a TARGET VOLUME key, only the source volume is set. Together with the branch
        // above, a non-blank source volume is recorded exactly once.
        if (StringUtils.isNotBlank(defaultSourceVolumeToUse) && !options.containsKey("TARGET VOLUME")) {
            Double parsedDouble = Double.parseDouble(defaultSourceVolumeToUse);
            addedValues.put(outputDataTypeField_sourceVolumeToUse, parsedDouble);
        }

        return addedValues;
    }

    /**
     * Finds the first related Sample or Plate entry and returns it together with its samples, or with the plate
     * wells of its plates in HT experiments.
     */
    Pair<ExperimentEntry, List<RecordModel>> retrieveSampleEntryAndSamples(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
        RecordModelInstanceManager instMan = exemplarContext.getInstance(RecordModelManager.class).getInstanceManager();

        List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
        ExperimentEntry entry = null;
        List<RecordModel> samples = new ArrayList<RecordModel>();
        List<RecordModel> plateWells = new ArrayList<RecordModel>();

        // Related entries are tried in list order, and the loop stops at the first one that passes
        // every check. Entries of other types, and plugin entries, are skipped.
        for (Long relatedEntry : relatedEntries) {
            ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
            Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(
                    potentialSampleOrPlateEntry, user);

            if (potentialSampleOrPlateEntry instanceof ExperimentTableEntry
                    && "ELNExperimentDetail".equals(
                    ((ExperimentTableEntry) potentialSampleOrPlateEntry).getEnbBaseDataType())
                    && potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {

                // A consumable-tracking details table stands in for the Sample entry that depends
                // on it. If no such entry is found, the table is skipped.
                Set<ExperimentEntry> dependentEntries = ((com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager) getManager(
                        com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager.class)).getEntriesDependOnThisEntry(notebookExperiment,
                        potentialSampleOrPlateEntry);
                potentialSampleOrPlateEntry = dependentEntries.stream()
                        .filter((dep) -> dep instanceof ExperimentFormEntry
                                || dep instanceof ExperimentTableEntry)
                        .filter(dep -> "Sample".equals(dep.getDataTypeName()))
                        .findFirst()
                        .orElse(null);
                if (potentialSampleOrPlateEntry == null) {
                    continue;
                }
            }

            if (!"Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) &&
                    !"Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                continue;
            }

            if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
                continue;
            }

            List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(
                    potentialSampleOrPlateEntry, user
            );

            // A Sample entry supplies its own records. A Plate entry supplies its plates'
            // children: PlateWell children when the experiment name contains HT, with case
            // sensitivity, and Sample children otherwise.
            if ("Sample".equalsIgnoreCase(
                    potentialSampleOrPlateEntry.getDataTypeName())) {
                entry = potentialSampleOrPlateEntry;
                samples = instMan.addExistingRecords(sampleOrPlateRecords);
            } else if (StringUtils.contains(notebookExperiment.getNotebookExperimentName(user), "HT")) {
                List<DataRecord> attachedPlateWellRecords = ListUtil.concatUniqueCopy(
                        dataRecordManager.getChildrenOfType(
                        new SortedImmutableList(sampleOrPlateRecords),
                        "PlateWell", user));
                entry = potentialSampleOrPlateEntry;
                plateWells = instMan.addExistingRecords(attachedPlateWellRecords);
            } else {
                List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(
                        dataRecordManager.getChildrenOfType(
                                new SortedImmutableList(sampleOrPlateRecords),
                                "Sample", user));
                entry = potentialSampleOrPlateEntry;
                samples = instMan.addExistingRecords(attachedSampleRecords);
            }
            break;
        }
        // Plate wells come first when any were found. Otherwise the samples, possibly empty, are
        // returned, paired with an entry that is null when nothing matched.
        if (!ListUtil.isBlank(plateWells)) {
            return Pair.of(entry, plateWells);
        }
        return Pair.of(entry, samples);
    }

    /**
     * Creates a new aliquot details table just after the launching entry, in the same tab, through
     * SetupAliquotDetailsEntryTool, and gives it the launching entry's options. It links the table
     * to the launching entry by related id and dependency, then stores both entries. It also
     * assigns the table to aliquotDetailsTable, which run relies on because run ignores the return
     * value.
     */
    private ExperimentTableEntry setUpAliquotEntry(ExperimentEntry experimentEntry,
                                                   ExperimentEntry sampleOrPlateEntry) throws Throwable {
        // When a plate size is configured, mark the new entry so that aliquots are not set up on submit
        Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
        if (options.containsKey("ALIQUOT MAKER PLATE SIZE")) {
            options.put("CREATE Plate ALIQUOTS SUBMIT NO SET UP", "");
        }
        aliquotDetailsTable = (ExperimentTableEntry) ((SetupAliquotDetailsEntryTool) getManager(SetupAliquotDetailsEntryTool.class))
                .setUpAliquotEntry(notebookExperiment, options, experimentEntry.getOrder() + 1, experimentEntry,
                        sampleOrPlateEntry, experimentEntry.getNotebookExperimentTabId());

        // Set the aliquot details entry options to the same as the parent entry options
        notebookExperiment.setEntryOptions(aliquotDetailsTable, options, user);

        // The table is stored only after its related id and dependency are added, and the
        // launching entry is stored after it.
        aliquotDetailsTable.addRelatedEntryId(experimentEntry.getExperimentEntryId());
        aliquotDetailsTable.addDependency(experimentEntry);
        notebookExperiment.setExperimentEntry(aliquotDetailsTable, user);

        notebookExperiment.setExperimentEntry(experimentEntry, user);

        return aliquotDetailsTable;
    }

    /**
     * Rebuilds, from the stored fields of the existing output records, which source or control
     * each record was made for. The result maps output record id to source record id, or to a
     * negative placeholder for controls. Records are grouped by identifier value, and each group
     * is matched to a source whose identifier equals it or starts with it followed by
     * sampleDelimiter. A non-control group with no matching source throws WorkflowException.
     */
    public Map<Long, Long> getPreviousAssignments(String outputDataTypeField_aliquotWellRow, String outputDataTypeField_aliquotWellColumn,
                                                  String outputDataTypeField_aliquotWellPosition,
                                                  String outputDataTypeField_aliquotNewControl, String outputDataTypeField_aliquotControlType,
                                                  List<Map<String, Object>> outputDataTypeRecords_fields,
                                                  List<String> specifiedDataFormName, String outputDataType,
                                                  Map<String, Long> containerElementIdToRecordId,
                                                  List<String> controlTypes,
                                                  List<DataRecord> attachedContainerElements,
                                                  String containerElementIdentifier) throws RemoteException, ServerException, WorkflowException {
        Map<Long, Long> previousAssignments = new HashMap<Long, Long>();

        // Sort the output records by the container element id and group them by that id
        Collections.sort(outputDataTypeRecords_fields, new FieldMapComparator(containerElementIdentifier));
        // LinkedHashMap keeps the sorted order, so groups are matched to sources in identifier
        // order. Records without an identifier value are left out of the result.
        Map<String, List<Map<String, Object>>> idToOutputDataTypeFields = new LinkedHashMap<>();
        for (Map<String, Object> fields : outputDataTypeRecords_fields) {
            Object idObj = fields.get(containerElementIdentifier);
            if (idObj != null) {
                String id = String.valueOf(idObj);
                if (idToOutputDataTypeFields.containsKey(id)) {
                    List<Map<String, Object>> fieldsList = idToOutputDataTypeFields.get(id);
                    fieldsList.add(fields);
                    idToOutputDataTypeFields.put(id, fieldsList);
                } else {
                    List<Map<String, Object>> fieldsList = new ArrayList<>();
                    fieldsList.add(fields);
                    idToOutputDataTypeFields.put(id, fieldsList);
                }
            }
        }
        // Sources are indexed by the part of their identifier before the first underscore; see
        // getContainerElementsByStartingId.
        Map<String, DataRecordMapPair> containerElementsByStartingId = getContainerElementsByStartingId(attachedContainerElements,
                containerElementIdentifier);

        for (String id : idToOutputDataTypeFields.keySet()) {
            List<Map<String, Object>> outputDataFieldsFromElementIdMap = idToOutputDataTypeFields.get(id);
            // remove returns the first source, in SampleIdComparator order, whose identifier
            // equals the group id or begins with it followed by sampleDelimiter. That one source
            // serves every record in the group.
            DataRecordMapPair containerElementToUse = containerElementsByStartingId.remove(id);

            for (Map<String, Object> outputDataTypeFields : outputDataFieldsFromElementIdMap) {
                Long outputDataTypeRecordId = Long.parseLong(String.valueOf(outputDataTypeFields.get("RecordId")));

                // The flag is read as text and parsed, so Boolean true or the string true in any
                // letter case counts. Any other value, or a missing field, means the record is not
                // a control.
                Boolean newControl = false;
                Object newControlObj = outputDataTypeFields.get(outputDataTypeField_aliquotNewControl);
                if (newControlObj != null) {
                    newControl = Boolean.parseBoolean(String.valueOf(newControlObj));
                }

                String controlType = "";
                Object controlTypeObj = outputDataTypeFields.get(outputDataTypeField_aliquotControlType);
                if (controlTypeObj != null) {
                    controlType = String.valueOf(controlTypeObj);
                }

                String rowVal = "";
                Object rowObj = outputDataTypeFields.get(outputDataTypeField_aliquotWellRow);
                if (rowObj != null) {
                    rowVal = String.valueOf(rowObj);
                }

                String colVal = "";
                Object colObj = outputDataTypeFields.get(outputDataTypeField_aliquotWellColumn);
                if (colObj != null) {
                    colVal = String.valueOf(colObj);
                }

                String wellVal = "";
                Object wellObj = outputDataTypeFields.get(outputDataTypeField_aliquotWellPosition);
                if (wellObj != null) {
                    wellVal = String.valueOf(wellObj);
                }

                String wellPlacementVal = "";

                if (!rowVal.trim().equals("") && !colVal.trim().equals("")) {
                    wellPlacementVal = rowVal + colVal;
                }

                if (wellPlacementVal.equals("") && !wellVal.trim().equals("")) {
                    wellPlacementVal = wellVal;
                }

                // A control maps to its placeholder id. A control type that is not in the
                // configured list yields 0.
                if (newControl) {
                    long controlRecId = generateControlRecordId(controlTypes, controlType);
                    previousAssignments.put(outputDataTypeRecordId, controlRecId); //the value element are negative for control samples
                } else {
                    if (containerElementToUse != null) {
                        String containerElementToUse_id = String.valueOf(containerElementToUse.getFields().get(containerElementIdentifier));
                        // Only a source that has an entry in containerElementIdToRecordId
                        // contributes. Otherwise the record is left out of the result.
                        if (containerElementIdToRecordId.containsKey(containerElementToUse_id)) {
                            long recordIdToUse = containerElementIdToRecordId.get(containerElementToUse_id);
                            previousAssignments.put(outputDataTypeRecordId, recordIdToUse);
                        }
                    } else {
                        // A non-control record with no matching source aborts the whole save, and
                        // the message names the identifier.
                        throw new WorkflowException("No source record present for " + id);
                    }
                }
            }
        }
        return previousAssignments;
    }

    /**
     * Indexes field maps by their RecordId value, parsed from its text form. With duplicate ids
     * the later map wins. A map without RecordId makes Long.parseLong throw NumberFormatException
     * on the text null.
     */
    public static Map<Long, Map<String, Object>> convertFieldMapListToRecordIdMap(List<Map<String, Object>> fieldMapList) {
        Map<Long, Map<String, Object>> recordIdToFieldMap = new HashMap<Long, Map<String, Object>>();
        for (Map<String, Object> fields : fieldMapList) {
            Long recordId = Long.parseLong(String.valueOf(fields.get("RecordId")));
            recordIdToFieldMap.put(recordId, fields);
        }
        return recordIdToFieldMap;
    }

    /**
     * Encodes a control type as minus its one-based position in the list: for [Blank, Positive],
     * Blank gives -1 and Positive gives -2. indexOf returns the first occurrence, so a repeated
     * type always encodes to its first position. A type that is not listed gives 0.
     */
    public static long generateControlRecordId(List<String> controlTypesList, String controlType) {
        if (controlTypesList.contains(controlType)) {
            int indexOfControlType = controlTypesList.indexOf(controlType);

            // Perform value + 1 so the record ID is unique as 0 is viewed as an unassigned value.
            indexOfControlType = indexOfControlType + 1;

            long controlRecId = indexOfControlType * -1;
            return controlRecId;
        }

        return 0;
    }

    /**
     * Maps a generated (negative) control record id back to its control type text.
     *
     * @param controlTypesList the configured control types
     * @param recId            the generated control record id
     * @return the control type text, or "Unknown" if the id is out of range
     */
    public static String getControlTypeTextFromGeneratedControlRecordId(List<String> controlTypesList, long recId) {
        // The int cast keeps only the low 32 bits, but placeholder ids are small negatives. A zero
        // or positive id gives a negative index and falls through to Unknown; for example, 0
        // becomes index -1.
        int recIdInt = (int) recId;
        int indexOfControlTypeText = recIdInt * -1;

        // Revert the "+ 1" to get the index back to it's original value
        indexOfControlTypeText = indexOfControlTypeText - 1;

        if (indexOfControlTypeText < controlTypesList.size() && indexOfControlTypeText >= 0) {
            return controlTypesList.get(indexOfControlTypeText);
        }

        return "Unknown";
    }

    /**
     * Maps each source's identifier text to its record id. A missing identifier is stored under an
     * empty-string key, and a missing RecordId as 0. With duplicate identifiers, the last record
     * is kept.
     */
    private Map<String, Long> getContainerElementIdToRecordId(List<Map<String, Object>> sampleAndPlateWellFieldsList, String idField) {
        Map<String, Long> idToRecordId = new HashMap<>();
        for (Map<String, Object> fields : sampleAndPlateWellFieldsList) {
            String id = "";
            Long recordId = 0L;
            Object idObj = fields.get(idField);
            if (idObj != null) {
                id = String.valueOf(idObj);
            }
            Object recordIdObj = fields.get("RecordId");
            if (recordIdObj != null) {
                recordId = Long.parseLong(String.valueOf(recordIdObj));
            }
            idToRecordId.put(id, recordId);
        }
        return idToRecordId;
    }

    /**
     * Pairs records with field maps by position: the RecordId of the i-th field map keys the i-th
     * record. Both lists must be in the same order, and the record list must be at least as long
     * as the field map list.
     */
    public static Map<Long, DataRecord> convertToRecordIdToDataRecordMap(List<DataRecord> records, List<Map<String, Object>> records_fields) {
        Map<Long, DataRecord> recordIdToDataRecord = new HashMap<Long, DataRecord>();

        int i = 0;
        for (Map<String, Object> fields : records_fields) {
            Long recordId = Long.parseLong(String.valueOf(fields.get("RecordId")));
            recordIdToDataRecord.put(recordId, records.get(i));
            i++;
        }
        return recordIdToDataRecord;
    }

    /**
     * A linear search that returns the first key whose value equals the given one under
     * Objects.equals, or null when none does. For a HashMap, which key comes first among several
     * matches is unspecified.
     */
    public <K, V> K getKeyForValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Builds a lookup of sources keyed by the part of their identifier before the first
     * underscore. It is backed by an ArrayListMultimap, so several sources can share a starting
     * id. A lookup by full id returns the first source in that bucket whose identifier equals the
     * key or begins with the key plus sampleDelimiter. Sources are inserted in SampleIdComparator
     * order, which decides which match comes first.
     */
    private Map<String, DataRecordMapPair> getContainerElementsByStartingId(List<DataRecord> records,
                                                                            String idField) throws RemoteException, ServerException {
        Map<String, DataRecordMapPair> pairsById = new Map<String, DataRecordMapPair>() {
            protected ArrayListMultimap<String, DataRecordMapPair> multimap = ArrayListMultimap.create();

            @Override
            public int size() {
                return multimap.size();
            }

            @Override
            public boolean isEmpty() {
                return multimap.isEmpty();
            }

            @Override
            public boolean containsKey(Object key) {
                // containsKey tests only the starting id, so it can be true for a key that get
                // does not resolve to any source.
                return multimap.containsKey(getStartingId(key));
            }

            @Override
            public boolean containsValue(Object value) {
                return multimap.containsValue(value);
            }

            @Override
            public DataRecordMapPair get(Object key) {
                // Non-string keys are rejected. Multimap.get returns an empty collection, not
                // null, for an absent key, so the loop then simply finds nothing.
                if (!(key instanceof String)) {
                    return null;
                }
                Collection<DataRecordMapPair> records = multimap.get(getStartingId(key));
                if (records == null) {
                    return null;
                }
                for (DataRecordMapPair record : records) {
                    // Key S1 matches a source identified as S1, or one whose identifier begins
                    // with S1 followed by sampleDelimiter. S10 sits in a different bucket and is
                    // never considered.
                    if (StringUtils.startsWith((String) record.get(idField),
                            (String) key + sampleDelimiter)
                            || key.equals((String) record.get(idField))) {
                        return record;
                    }
                }
                return null;
            }

            @Override
            public DataRecordMapPair put(String key, DataRecordMapPair value) {
                if (multimap.put(getStartingId(key), value)) {
                    return null;
                }
                return null;
            }

            @Override
            public DataRecordMapPair remove(Object key) {
                DataRecordMapPair samplePair = get(key);

                if (samplePair == null) {
                    return null;
                }
                multimap.remove(key, samplePair);
                return samplePair;
            }

            @Override
            public void putAll(Map<? extends String, ? extends DataRecordMapPair> m) {
                for (Map.Entry<? extends String, ? extends DataRecordMapPair> entry : m.entrySet()) {
                    multimap.put(getStartingId(entry.getKey()), entry.getValue());
                }
            }

            @Override
            public void clear() {
                multimap.clear();
            }

            @Override
            public Set<String> keySet() {
                // The key set holds distinct starting ids, not full identifiers.
                return multimap.keys().elementSet();
            }

            @Override
            public Collection<DataRecordMapPair> values() {
                return multimap.values();
            }

            @Override
            public Set<Entry<String, DataRecordMapPair>> entrySet() {
                // A new set is built on each call, so it does not reflect later changes to the
                // map.
                return multimap.entries().stream().collect(Collectors.toSet());
            }

            // Splits on underscore and keeps the first part, so S1_2 gives S1 and S1 gives S1.
            // Blank or non-string ids give null.
            private String getStartingId(Object id) {
                if (id instanceof String && !StringUtils.isBlank((String) id)) {
                    String[] splitId = ((String) id).split("_");
                    return splitId[0];
                } else {
                    return null;
                }
            }
        };
        List<DataRecordMapPair> recPairs = DataRecordMapPair.toDataRecordMapPairList(records, managerContext);
        Collections.sort(recPairs, new SampleIdComparator(managerContext));

        for (DataRecordMapPair recPair :
                recPairs) {
            // The identifier is cast to String, so the identifier field must hold text.
            pairsById.put((String) recPair.get(idField), recPair);
        }
        return pairsById;
    }

    /**
     * Returns the form, attachment or table entry of the given data type that is closest above (or at) the
     * position of the current entry.
     *
     * @param dataTypeName DataTypeName to find
     * @param currentEntry current experiment entry
     * @return the entry with the highest order not after the current entry, or null if none is found
     * @throws RemoteException
     * @throws ServerException
     */
    protected ExperimentEntry getPreviousEntryForDataType(String dataTypeName, ExperimentEntry currentEntry) throws RemoteException, ServerException {
        // Scans entries of the given type and keeps the one with the greatest order that does not
        // exceed the current entry's order. With a current order of 5 and entries at orders 2, 7
        // and 4, the result is 4. On ties the earliest entry in the list is kept, because only a
        // strictly greater order replaces the current choice.
        int position = currentEntry.getOrder();
        ExperimentEntry min = null;
        for (ExperimentEntry entry : notebookExperiment.getExperimentEntryList(dataTypeName, user)) {
            if (((entry instanceof ExperimentFormEntry) ||
                    (entry instanceof ExperimentAttachmentEntry) ||
                    (entry instanceof ExperimentTableEntry)) &&
                    entry.getOrder() <= position) {
                if (min != null && entry.getOrder() > min.getOrder()) {
                    min = entry;
                }
                if (min == null) {
                    min = entry;
                }
            }
        }
        return min;
    }

}
