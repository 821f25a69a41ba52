/*
 * Computes aliquoting and pooling quantities for a plugin that runs either inside a notebook
 * experiment or on a workflow task. setUpCollections gathers the input samples and the aliquoting
 * records, and in the notebook case it creates one aliquoting record per sample when none exist.
 * setAliquotingFieldNames maps the tagged fields of the aliquoting data type onto the protected
 * field-name members. The per-record helpers derive target volume, concentration and mass and the
 * source and dilutant volumes, warning and clamping when a sample lacks enough volume or
 * concentration. For pooling, the fill methods build the shared plate and pool maps that
 * setUpPoolingMaps walks through processPoolingPairs; every pooling step relies on a subclass
 * override of setUpPoolingFlags to set the mode flags.
 */
package com.renlavex.aliquot;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioelnutils.shared.utils.ElnGenericRecordUtils;
import com.renlavex.sapioelnutils.shared.utils.ElnManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.tags.aliquoting.ComputeAliquotValuesTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.IgnorePoolingUndefinedVolumeWarningTag;
import com.renlavex.tags.aliquoting.SkipSamplesWhenFieldEqualsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.formula.eval.NotImplementedException;

/**
 * Aliquoter code that contains all the data manipulations for the aliquoter.
 */
public class AliquotTasksBase extends DefaultGenericPlugin {

    protected ElnGenericRecordUtils elnRecordUtils;

    /**
     * Set only on the notebook path of setUpCollections.
     */
    protected ElnManager elnManager;
    protected ElnEntryManager elnEntryManager;
    /**
     * Record-model instance manager, set only on the notebook path of setUpCollections.
     */
    protected RecordModelInstanceManager instMan;
    /**
     * Created lazily by getFieldsToScan on first use.
     */
    protected DataTypeManager dataTypeManager;

    /**
     * Entry that supplies the input samples or plates. When it is still null at setUpCollections,
     * it is looked up from related entries, or else from the entry returned by
     * getPreviousEntryForDataTypes.
     */
    public ExperimentEntry samplesEntry = null;
    /**
     * When set, it replaces experimentEntry as the entry whose records are the aliquoting records.
     */
    public ExperimentEntry aliquotDetailsEntry = null;
    /**
     * These field-name members are filled by setAliquotingFieldNames from the field tags. A member
     * left null means no field carried that tag, and the setters below then skip that value.
     */
    protected String startConcField;
    protected String startVolField;
    protected String sourceVolToUseField;
    protected String dilutantVolToUseField;
    protected String targetConcField;
    protected String targetMassField;
    protected String targetVolField;
    protected String numReplicatesField;
    protected String plateIdField;
    protected String plateRecordIdField;
    protected String wellPositionField;
    protected String wellRowField;
    protected String wellColumnField;
    protected String newControlField;
    protected String controlTypeField;
    protected String skipSetupField;
    protected String startMassField;
    protected String sourceMassToUseField;
    protected String destinationPoolField;
    protected String enablePoolEditField;
    protected String sourcePlateIdField;
    protected String sourceWellPositionField;
    protected String sourceWellRowField;
    protected String sourceWellColumnField;
    protected String destinationPlateIdField;
    protected String destinationWellPositionField;
    protected String destinationWellRowField;
    protected String destinationWellColumnField;
    protected String matrixRackRecordIdField;
    protected String sourceMatrixRackIdField;
    protected String destinationTubeBarcode;
    protected String tubeBarcodeField;
    protected String destinationMatrixRackIdField;
    protected String aliquotConcentrationField;
    protected String aliquotDestinationSampleId;
    /**
     * Default rack type. It is replaced by a non-blank TubeRackStorageType config value once a
     * destination matrix rack field is found.
     */
    protected String matrixRackType = "Matrix Rack";
    /**
     * Operator and operand parsed from the starting concentration tag. Only '*' and '/' change the
     * concentration in getOperatedStartingConcentration.
     */
    protected Character startConcOperator;
    protected Double startConcOperand;

    /**
     * Maps a destination plate id ("Tube" when there is none) to an identifier value, and that
     * value to the number of records sharing it; fillIdToNumOfSamplesBySampleIdMap rebuilds it.
     */
    protected Map<String, Map<String, Long>> numOfSamplesById;
    /**
     * Volume still available per sample id. It is seeded by fillRemainingVolumeBySampleIdMap and
     * reduced by each accepted checkVolume call.
     */
    protected Map<String, Double> remainingVolumeBySampleId;
    /**
     * Maps a plate id to a pool id, and the pool id to the field map that carries the pool's
     * target values. The pooling steps read and update it.
     */
    protected Map<String, Map<String, Map<String, Object>>> poolFieldsByPoolIdentifier;
    /**
     * Maps a plate id to a pool id, and the pool id to every pooling record in that pool, in input
     * order.
     */
    protected Map<String, Map<String, List<DataRecordMapPair>>> poolingPairsByPoolIdentifier;

    /**
     * Display names of the aliquoting data type, set in setAliquotingFieldNames. The plural name
     * appears in the "No ... found" error.
     */
    protected String aliquotingDisplayName;
    protected String aliquotingPluralDisplayName;
    protected String aliquotingDataTypeName;

    /**
     * Field definitions of the aliquoting data type, keyed by field name. Tags are read from them.
     */
    protected Map<String, VeloxFieldDefinition<?>> aliquotingDefs;
    /**
     * Cached list of field names to scan for tags. Once it is non-empty, getFieldsToScan returns
     * it unchanged.
     */
    protected List<String> fieldsToScan;

    /**
     * Pooling mode flags, null until setUpPoolingFlags sets them. The pooling code unboxes them,
     * so it must not read them before that hook has run for the record.
     */
    protected Boolean fromSourceVolumeToUse = null;
    protected Boolean fromSourceMassToUse = null;
    protected Boolean fromTargetVolume = null;
    protected Boolean fromTargetMass = null;
    protected Boolean fromTargetConcentration = null;

    protected Boolean fromSourceConcentration = null;


    protected SampleUtilManager sampleUtils;

    /**
     * Wrappers around aliquotingRecs, built at the end of setUpCollections.
     */
    protected List<DataRecordMapPair> aliquotingPairs;
    protected List<DataRecord> aliquotingRecs = new ArrayList<>();

    protected List<DataRecord> inputSamples;
    /**
     * Keyed by each distinct SampleId of the aliquoting records. The value is the input sample
     * pair that getSamplesByStartingSampleId filed under that id, or null when there is none.
     */
    protected Map<Object, DataRecordMapPair> inputSamplePairsById;

    /**
     * Options of the current entry or task, refreshed on every verifyInputFields call.
     */
    protected Map<String, String> taskOptions;

    /**
     * taskOptionValue is matched against the DATA_TYPE_NAME pattern in getDataType to choose the
     * data type outside the notebook.
     */
    protected String taskOptionKey = null;
    protected String taskOptionValue = null;

    /**
     * Treats the run as notebook-based when a notebook experiment is present or when there is no
     * active task, so a run with neither also takes the notebook paths.
     */
    protected boolean isELN(){
        return this.notebookExperiment != null || activeTask == null;
    }

    /**
     * Loads inputSamples and aliquotingRecs, then pairs each distinct aliquoting SampleId with its
     * input sample. In the notebook case, samples come from samplesEntry, a related entry, or the
     * Sample or Plate entry found by getPreviousEntryForDataTypes, and a plate's wells are
     * preferred over its child samples. On a task they come from the attached records, read with
     * dataTypeName, which must be set beforehand. Throws WorkflowException when no aliquoting
     * records or no samples can be found.
     */
    protected void setUpCollections() throws Exception {
        sampleUtils = new SampleUtilManager(managerContext);
        if(isELN()){
            elnManager = (ElnManager) getManager(ElnManager.class);
            RecordModelManager manager = (RecordModelManager) getManager(RecordModelManager.class);
            instMan = manager.getInstanceManager();
            // Overwriting experimentEntry makes the record read, the related-entry lookup and the
            // option reads below all use the details entry.
            if(aliquotDetailsEntry != null) {
                this.experimentEntry = aliquotDetailsEntry;
            }
            // Records are read here only for a table entry. For other entry types, aliquotingRecs
            // keeps its current value, which starts as an empty list.
            if(this.experimentEntry != null && this.experimentEntry.getEnbEntryType().equals(EnbEntry.EnbEntryType.Table)){
                // The call returns one list per entry, and this flattens them into a single list.
                aliquotingRecs =  notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(experimentEntry), user).stream().flatMap(l -> l.stream()).collect(Collectors.toList());
            }
            inputSamples = new ArrayList<>();
            if(samplesEntry == null) {
                // Related entries are tried first. A null key in the pair means no related entry
                // supplied samples or plates.
                Pair<ExperimentEntry, List<RecordModel>> samplesEntryAndSamples = retrieveSampleEntryAndSamples(experimentEntry, notebookExperiment);
                if(samplesEntryAndSamples != null && samplesEntryAndSamples.getKey() != null) {
                    samplesEntry = samplesEntryAndSamples.getKey();
                    inputSamples = RecordModelUtil.getDataRecordList(samplesEntryAndSamples.getValue());
                    
                } else {
                    // Fallback when no related entry qualified. If this also finds nothing,
                    // inputSamples stays empty and the checks below throw.
                    samplesEntry = ((com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager) getManager(com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager.class)).getPreviousEntryForDataTypes(Sets.newHashSet("Sample", "Plate"), experimentEntry, notebookExperiment);
                    if(samplesEntry != null) {
                        List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(samplesEntry, user);
                        if("Sample".equalsIgnoreCase(samplesEntry.getDataTypeName())) {
                            inputSamples = sampleOrPlateRecords;
                        } else {
                            // Plate wells found on the plates become the inputs. Only when there
                            // are none are the plates' Sample children used, combined by
                            // ListUtil.concatUniqueCopy.
                            Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
                            if (!ListUtil.isBlank(attachedPlateWellRecords)) {
                                inputSamples = (List<DataRecord>)attachedPlateWellRecords;
                            } else {
                                inputSamples = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                            }
                        }
                    }
                }
            } else {
                // An explicit samples entry is re-read here when it is a Plate or Sample entry. For
                // any other type, inputSamples stays the empty list created above and the later
                // empty check throws.
                if("Sample".equalsIgnoreCase(samplesEntry.getDataTypeName())){
                    inputSamples = ListUtils.flattenListRemoveDuplicates(notebookExperiment.getDataRecordsForExperimentEntry(Collections.singletonList(samplesEntry), user));
                } else if("Plate".equalsIgnoreCase(samplesEntry.getDataTypeName())){
                    // Same plate handling as the fallback branch above, but for an explicitly set
                    // Plate entry, with duplicate records removed.
                    Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, ListUtils.flattenListRemoveDuplicates(notebookExperiment.getDataRecordsForExperimentEntry(Collections.singletonList(samplesEntry), user)));
                    if (!ListUtil.isBlank(attachedPlateWellRecords)) {
                        inputSamples = (List<DataRecord>)attachedPlateWellRecords;
                    } else {
                        // The plate records are read again here to fetch their Sample children.
                        List<DataRecord> inputPlates =  ListUtils.flattenListRemoveDuplicates(
                                notebookExperiment.getDataRecordsForExperimentEntry(Collections.singletonList(samplesEntry), user));

                        inputSamples =  ListUtils.flattenListRemoveDuplicates(
                                dataRecordManager.getChildrenOfType(new SortedImmutableList<>(inputPlates), "Sample", user));
                    }
                }
            }

            // Runs only after inputSamples is known, because it drops samples, and their
            // aliquoting records, whose tagged field equals the option value.
            skipRecordsBasedOffOfTag();
        } else {
            // Task path: the attached records of dataTypeName are the aliquoting records, and the
            // attached samples are the inputs.
            aliquotingRecs = activeTask.getAttachedDataRecords(dataTypeName, user);
            inputSamples = sampleUtils.getAttachedSamples();
        }

        // With no aliquoting records, the notebook path creates one per input sample, while a task
        // run fails. Example: three input samples and an empty table give three new records.
        if (aliquotingRecs.isEmpty()) {
            if (!isELN() || inputSamples.isEmpty()) {
                throw new WorkflowException("No " + aliquotingPluralDisplayName + " found");
            }

            List<Map<String, Object>> aliquotFieldMaps = new ArrayList<>();
            // Each new record gets only the sample's SampleId and OtherSampleId. The other
            // aliquoting fields start unset.
            for (Map<String, Object> sampleFields : dataRecordManager.getFieldsForRecords(inputSamples, user)) {
                Map<String, Object> aliquotFields = new HashMap<>();
                aliquotFieldMaps.add(aliquotFields);

                aliquotFields.put("SampleId", sampleFields.get("SampleId"));
                aliquotFields.put("OtherSampleId", sampleFields.get("OtherSampleId"));
            }

            // The new records are created with the data type of experimentEntry, which may be the
            // details entry chosen above.
            aliquotingRecs = this.dataRecordManager.addDataRecords(experimentEntry.getDataTypeName(), aliquotFieldMaps, user);
        }

        // Still needed in the notebook case, where aliquoting records can exist while no samples
        // were found.
        if (inputSamples.isEmpty()) {
            throw new WorkflowException("No samples found attached to the task");
        }

        aliquotingPairs = DataRecordMapPair.toDataRecordMapPairList(aliquotingRecs, managerContext);
        Map<String, DataRecordMapPair> inputSamplePairsByStartingId = sampleUtils.getSamplesByStartingSampleId(inputSamples);

        // Grouping by SampleId collapses replicates, so two aliquoting records for the same sample
        // give a single key.
        Multimap<String, DataRecordMapPair> aliquotingPairsById = DataRecordMapPair.toMultimapFieldAndPair(aliquotingPairs, "SampleId");
        List<String> sampleIds = new ArrayList<>(aliquotingPairsById.keySet());
        Collections.sort(sampleIds);

        inputSamplePairsById = new HashMap<>(sampleIds.size());
        for (String sampleId : sampleIds) {
            // Removing each id from the starting-id map means a sample pair is handed to at most
            // one key. Ids without a matching sample map to null.
            inputSamplePairsById.put(sampleId, inputSamplePairsByStartingId.remove(sampleId));
        }
    }

    /**
     * Resolves and caches the aliquoting data type name. A cached value wins; otherwise the name
     * comes from the entry's type in the notebook case. Outside the notebook, it is group 1 of the
     * DATA_TYPE_NAME pattern when taskOptionValue matches, otherwise the task's own data type.
     */
    protected String getDataType() throws Throwable {
        if (this.aliquotingDataTypeName != null) {
            return aliquotingDataTypeName;
        }

        if(isELN()){
            if (experimentEntry == null) {
                throw new IllegalStateException("Aliquoting Data Type is null, but ELN context is not available.");
            }
            this.aliquotingDataTypeName = experimentEntry.getDataTypeName();
        } else {
            // A blank or null option value is replaced by an empty string, so the matcher always
            // gets a non-null input.
            Matcher dataTypeMatcher = CreateAliquotsTag.DATA_TYPE_NAME.getRegex().matcher(StringUtils.isBlank(taskOptionValue) ? "" : taskOptionValue);
            if(dataTypeMatcher.matches()){
                this.aliquotingDataTypeName = dataTypeMatcher.group(1);
            } else {
                this.aliquotingDataTypeName = activeTask.getDataTypeName();
            }
        }

        return this.aliquotingDataTypeName;
    }

    /**
     * Returns the field names to check for tags. In the notebook case every field of the
     * aliquoting data type is used. On a task, the task's field list is used, falling back to
     * every field of the data type when the task lists none.
     */
    protected Collection<String> getFieldsToScan() throws Throwable {
        if(this.dataTypeManager == null) {
            this.dataTypeManager = this.dataMgmtServer.getDataTypeManager(user);
        }
        if (this.fieldsToScan != null && !this.fieldsToScan.isEmpty()) {
            return fieldsToScan;
        }
        if(this.isELN()){
            if (this.experimentEntry == null) {
                throw new IllegalStateException("Aliquoting Data Type is null, but ELN context is not available.");
            }
            // The definitions are loaded once and reused. Either branch copies their keys into a
            // fresh list.
            if(aliquotingDefs == null){
                this.aliquotingDefs = dataTypeManager.getDataTypeDefinition(getDataType()).getVeloxFieldDefinitionMap(this.user);
                this.fieldsToScan = new ArrayList<>(aliquotingDefs.keySet());
            }else {
                this.fieldsToScan = new ArrayList<>(aliquotingDefs.keySet());
            }
        } else {
            this.fieldsToScan = this.activeTask.getDataFieldNameList(this.user);
            if ((this.fieldsToScan == null || this.fieldsToScan.isEmpty()) ){
                this.aliquotingDefs = dataTypeManager.getDataTypeDefinition(getDataType()).getVeloxFieldDefinitionMap(this.user);
                this.fieldsToScan = new ArrayList<>(aliquotingDefs.keySet());
            }
        }
        return this.fieldsToScan;
    }

    /**
     * Overrides the data type and the field list, then resolves the field names. A blank type or a
     * null list keeps the current value. RemoteException, ServerException, NotFound and IoError
     * pass through unchanged, and any other Throwable is wrapped in a ServerException.
     */
    protected void setAliquotingFieldNames(String aliquotingDataType, List<String> fieldNamesToScan) throws RemoteException, ServerException, NotFound, IoError {
        if (StringUtils.isNotBlank(aliquotingDataType)) {
            this.dataTypeName = aliquotingDataType;
            this.aliquotingDataTypeName = aliquotingDataType;
        }
        if (fieldNamesToScan != null) {
            this.fieldsToScan = fieldNamesToScan;
        }
        try {
            setAliquotingFieldNames();
        } catch (RemoteException | ServerException | NotFound | IoError e) {
            throw e;
        } catch (Throwable e) {
            throw new ServerException(e);
        }
    }

    /**
     * Resolves the data type, records its display names and field definitions, then checks each
     * scanned field's tag against an else-if chain of tag rules. A field therefore fills at most
     * one role. The starting concentration and starting volume roles keep the first field found,
     * while later matches for every other role overwrite earlier ones.
     */
    protected void setAliquotingFieldNames() throws Throwable {
        DataTypeManager dataTypeManager = this.dataMgmtServer.getDataTypeManager(this.user);

        // Goes through getDataType, so a data type name cached earlier takes precedence over
        // dataTypeName.
        this.dataTypeName = this.getDataType();

        if (dataTypeManager.getDataTypeDefinition(this.dataTypeName) == null) {
            throw new WorkflowException("Failed to setup aliquoting fields and variables! Data type '" + this.dataTypeName + "' does not exist in the system.");
        }
        this.aliquotingDisplayName = dataTypeManager.getDisplayName(this.dataTypeName);
        this.aliquotingPluralDisplayName = dataTypeManager.getPluralDisplayName(this.dataTypeName);

        dataTypeManager = this.dataMgmtServer.getDataTypeManager(this.user);
        // Definitions are loaded here before getFieldsToScan runs, so in the notebook case it
        // reuses these keys.
        this.aliquotingDefs = dataTypeManager.getDataTypeDefinition(this.dataTypeName).getVeloxFieldDefinitionMap(this.user);

        for (String fieldName : getFieldsToScan()) {
            String tag = this.aliquotingDefs.get(fieldName).getTag();

            Matcher matcher;

            // Group 1 is an optional operator character and group 2 an optional numeric operand.
            // An absent group leaves its member null, and a starting concentration tag without an
            // operator leaves the value unchanged later.
            if (this.startConcField == null && (matcher = ComputeAliquotValuesTag.ALIQUOT_STARTING_CONCENTRATION.getRegex().matcher(tag)).matches()) {
                this.startConcField = fieldName;

                this.startConcOperator = matcher.group(1) == null ? null : matcher.group(1).charAt(0);
                this.startConcOperand = matcher.group(2) == null ? null : Double.parseDouble(matcher.group(2));

            } else if (this.startVolField == null && ComputeAliquotValuesTag.ALIQUOT_STARTING_VOLUME.matches(tag)) {
                this.startVolField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_VOLUME_TO_USE.matches(tag)) {
                this.sourceVolToUseField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_DILUTANT_VOLUME_TO_USE.matches(tag)) {
                this.dilutantVolToUseField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_TARGET_CONCENTRATION.matches(tag)) {
                this.targetConcField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_TARGET_MASS.matches(tag)) {
                this.targetMassField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_TARGET_VOLUME.matches(tag)) {
                this.targetVolField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_NUMBER_OF_REPLICATES.matches(tag)) {
                this.numReplicatesField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_EXISTING_PLATE_RECORD_ID.matches(tag)) {
                this.plateRecordIdField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_EXISTING_MATRIX_RACK_RECORD_ID.matches(tag)) {
                this.matrixRackRecordIdField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_SAMPLE_ID.matches(tag)) {
                this.aliquotDestinationSampleId = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_NEW_CONTROL.matches(tag)) {
                this.newControlField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_CONTROL_TYPE.matches(tag)) {
                this.controlTypeField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_SKIP_SETUP.matches(tag)) {
                this.skipSetupField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_STARTING_MASS.matches(tag)) {
                this.startMassField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_MASS_TO_USE.matches(tag)) {
                this.sourceMassToUseField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_POOL.matches(tag)) {
                this.destinationPoolField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_ENABLE_POOL_EDIT.matches(tag)) {
                this.enablePoolEditField = fieldName;
            }

            // The following are Tag indifferent.
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT PLATE ID -->")){
                this.destinationPlateIdField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL POSITION -->")){
                this.destinationWellPositionField = fieldName;
            } else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL ROW -->")){
                this.destinationWellRowField = fieldName;
            }
            else if (StringUtils.containsIgnoreCase(tag, "<!-- ALIQUOT WELL COLUMN -->")){
                this.destinationWellColumnField = fieldName;
            }

            // These are ALIQUOTING SOURCE and DESTINATION Fields
            else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_WELL_ROW.matches(tag)) {
                this.destinationWellRowField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_WELL_COLUMN.matches(tag)) {
                this.destinationWellColumnField = fieldName;
            }else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_WELL_POSITION.matches(tag)) {
                this.destinationWellPositionField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_PLATE_ID.matches(tag)) {
                this.destinationPlateIdField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_WELL_ROW.matches(tag)) {
                this.sourceWellRowField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_WELL_COLUMN.matches(tag)) {
                this.sourceWellColumnField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_WELL_POSITION.matches(tag)) {
                this.sourceWellPositionField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_PLATE_ID.matches(tag)) {
                this.sourcePlateIdField = fieldName;
            } else if (ComputeAliquotValuesTag.ALIQUOT_DESTINATION_MATRIX_RACK_ID.matches(tag)) {
                // Matching this tag also reads the exemplar configuration, because the rack type
                // used with this field comes from TubeRackStorageType.
                ExemplarConfig exemplarConfig = new ExemplarConfig(this.managerContext);
                Map<String, Object> exemplarConfigValues = exemplarConfig.getExemplarConfigValues();

                if(exemplarConfigValues.containsKey("TubeRackStorageType") && StringUtils.isNotBlank((String)exemplarConfigValues.get("TubeRackStorageType")) ){
                    this.matrixRackType = (String)exemplarConfigValues.get("TubeRackStorageType");
                }
                destinationMatrixRackIdField = fieldName;
            } else if ((matcher = ComputeAliquotValuesTag.ALIQUOT_DESTINATION_TUBE_BARCODE.getRegex().matcher(tag)).matches()) {
                destinationTubeBarcode = fieldName;
                tubeBarcodeField = matcher.group(1) == null ? "TubeBarcode" : matcher.group(1);
            } else if (ComputeAliquotValuesTag.ALIQUOT_SOURCE_MATRIX_RACK_ID.matches(tag)) {
                sourceMatrixRackIdField = fieldName;
            } else if(ComputeAliquotValuesTag.ALIQUOT_CONCENTRATION_UNITS.matches(tag)){
                this.aliquotConcentrationField = fieldName;
            }

        }
    }

    /**
     * Applies the operator from the starting concentration tag. Example: operator '/' with operand
     * 1000 turns 2500 into 2.5, and operator '*' with operand 2 turns 3 into 6. With no operator,
     * the input is returned unchanged.
     */
    protected double getOperatedStartingConcentration(double startingConcentration) {
        if (Character.valueOf('*').equals(startConcOperator)) {
            return startingConcentration * startConcOperand;
        } else if (Character.valueOf('/').equals(startConcOperator)) {
            return startingConcentration / startConcOperand;
        } else {
            return startingConcentration;
        }
    }

    /**
     * Writes each value only when its field exists and the value is non-null, so a null argument
     * leaves any existing entry in the map untouched.
     */
    protected void setAliquotFields(Double startingConcentration, Double startingVolume, Double sourceVolumeToUse, Double dilutantVolumeToUse, Double targetConcentration, Double targetMass, Double targetVolume, Map<String, Object> aliquotingFields) {
        if (startConcField != null && startingConcentration != null) {
            aliquotingFields.put(startConcField, startingConcentration);
        }
        if (startVolField != null && startingVolume != null) {
            aliquotingFields.put(startVolField, startingVolume);
        }
        if (sourceVolToUseField != null && sourceVolumeToUse != null) {
            aliquotingFields.put(sourceVolToUseField, sourceVolumeToUse);
        }
        if (dilutantVolToUseField != null && dilutantVolumeToUse != null) {
            aliquotingFields.put(dilutantVolToUseField, dilutantVolumeToUse);
        }
        if (targetConcField != null && targetConcentration != null) {
            aliquotingFields.put(targetConcField, targetConcentration);
        }
        if (targetMassField != null && targetMass != null) {
            aliquotingFields.put(targetMassField, targetMass);
        }
        if (targetVolField != null && targetVolume != null) {
            aliquotingFields.put(targetVolField, targetVolume);
        }
    }

    /**
     * Fills each missing target from the other two caller values and returns {volume,
     * concentration, mass}. Derivations use only the arguments, not values derived in this call.
     * Example: volume null, concentration 10 and mass 50 give {5, 10, 50}, while mass 50 alone
     * gives {null, null, 50}.
     */
    protected Double[] calculateTargets(Double targetVolume, Double targetConcentration, Double targetMass) {
        Double[] results = new Double[3];
        Double calculatedTargetVolume = targetVolume == null ? calculateTargetVolume(targetMass, targetConcentration) : targetVolume;
        Double calculatedTargetConcentration = targetConcentration == null ? calculateTargetConcentration(targetMass, targetVolume) : targetConcentration;
        Double calculatedTargetMass = targetMass == null ? calculateTargetMass(targetConcentration, targetVolume) : targetMass;
        results[0] = calculatedTargetVolume == null ? targetVolume : calculatedTargetVolume;
        results[1] = calculatedTargetConcentration == null ? targetConcentration : calculatedTargetConcentration;
        results[2] = calculatedTargetMass == null ? targetMass : calculatedTargetMass;
        return results;
    }

    /**
     * Volume is mass divided by concentration. The result is null when either value is missing or
     * the concentration is zero, which avoids a division by zero.
     */
    protected Double calculateTargetVolume(Double targetMass, Double targetConcentration) {
        if (targetMass != null && targetConcentration != null && targetConcentration != 0) {
            return targetMass / targetConcentration;
        }

        return null;
    }

    /**
     * Mass is concentration times volume. No zero check is needed because nothing is divided.
     */
    protected Double calculateTargetMass(Double targetConcentration, Double targetVolume) {
        if (targetVolume != null && targetConcentration != null) {
            return targetConcentration * targetVolume;
        }

        return null;
    }

    /**
     * Concentration is mass divided by volume. The result is null when either value is missing or
     * the volume is zero.
     */
    protected Double calculateTargetConcentration(Double targetMass, Double targetVolume) {
        if (targetVolume != null && targetMass != null && targetVolume != 0) {
            return targetMass / targetVolume;
        }
        return null;
    }

    /**
     * Source volume is target mass divided by the operated starting concentration. Example: mass
     * 100 at concentration 20 with no operator gives 5. The zero check is made on the raw
     * concentration, before the operator is applied.
     */
    protected Double calculateSourceVolumeToUse(Double startingConcentration, Double targetMass) {
        if (startingConcentration != null && targetMass != null && startingConcentration != 0) {
            return targetMass / getOperatedStartingConcentration(startingConcentration);
        }
        return null;
    }

    /**
     * Dilutant volume is target volume minus source volume, for example 10 − 4 = 6. It is null
     * when the dilutant field is not configured or either input is missing, so callers then skip
     * writing it.
     */
    protected Double calculateDilutantVolumeToUse(Double sourceVolumeToUse, Double targetVolume) {
        if (dilutantVolToUseField != null && sourceVolumeToUse != null && targetVolume != null) {
            // If it is very very close to zero, make it zero.
            Double dilutantVolumeToUse = targetVolume - sourceVolumeToUse;
            // Only negatives within 1e-7 of zero are snapped to zero. A larger shortfall such as
            // -0.5 is returned as is.
            if(dilutantVolumeToUse < 0 && Math.abs(dilutantVolumeToUse) < 1e-7){
                dilutantVolumeToUse = 0.0;
            }
            return dilutantVolumeToUse;
        }

        return null;
    }

    /**
     * Caps the target concentration at the operated starting concentration, with a warning, then
     * returns {concentration, mass} with the mass recomputed for the target volume. Example: start
     * 10, target 12 and volume 5 warn and return {10, 50}; without the cap the result would be
     * {12, 60}.
     */
    protected Double[] checkTargetConcentration(RecMapPair aliquotingPair, Double startingConcentration, Double targetConcentration, Double targetVolume) throws ServerException, RemoteException {
        Double targetMass = calculateTargetMass(targetConcentration, targetVolume);

        if (startingConcentration != null && targetConcentration != null && (targetConcentration > getOperatedStartingConcentration(startingConcentration))) {
            String warning = "\"" + aliquotingPair + "\" has a target concentration of \"" + targetConcentration + "\", which is greater than the ";
            if (startConcOperator != null) {
                warning += "operated ";
            }
            warning += "starting concentration of \"" + getOperatedStartingConcentration(startingConcentration) + "\"";
            displayWarning(warning);
            targetConcentration = getOperatedStartingConcentration(startingConcentration);
            targetMass = targetConcentration * targetVolume;
        }

        return  new Double[]{targetConcentration, targetMass};
    }

    /**
     * Makes sure all replicates together fit within the starting volume, then derives the dilutant
     * volume. Returns {source volume, dilutant volume, target concentration, target mass}. A null
     * target volume falls back to the source volume. numOfReplicates is unboxed, so it must be
     * non-null whenever source and starting volume are both given.
     */
    protected Double[] checkVolumeToUse(RecMapPair aliquotingPair, Double startingVolume, Double startingConcentration, Double sourceVolumeToUse, Double targetVolume, Double targetConcentration, Double targetMass, Double dilutantVolumeToUse, Long numOfReplicates) throws ServerException, RemoteException {
        if(targetVolume == null){
            targetVolume = sourceVolumeToUse;
        }

        // The 1e-7 tolerance keeps rounding noise from triggering the warning. A NaN source
        // volume, such as one produced by dividing zero by zero, is also treated as insufficient.
        if (startingVolume != null && sourceVolumeToUse != null && (Double.isNaN(sourceVolumeToUse) || (((sourceVolumeToUse * numOfReplicates) - startingVolume) > 1e-7))) {
            displayWarning("\"" + aliquotingPair + "\" has an insufficient amount of starting volume to use.");
            // Example: start 30 with source 12 and 3 replicates needs 36, so the source becomes
            // 10. With operated concentration 5 and target volume 20, the mass is 50, the target
            // concentration is 2.5, and the dilutant is 10.
            sourceVolumeToUse = startingVolume / numOfReplicates;
            if (startingConcentration != null && targetVolume != 0) {
                targetConcentration = calculateTargetConcentration(calculateTargetMass(getOperatedStartingConcentration(startingConcentration), sourceVolumeToUse), targetVolume);
                targetMass = calculateTargetMass(targetConcentration, targetVolume);
            }
        }

        dilutantVolumeToUse = calculateDilutantVolumeToUse(sourceVolumeToUse, targetVolume);
        return new Double[]{sourceVolumeToUse, dilutantVolumeToUse, targetConcentration, targetMass};
    }

    /**
     * Rebuilds numOfSamplesById by counting records per destination plate and identifier value.
     * Records without a plate value count under "Tube". Example: three P1 records in pool A1 and
     * one plateless record in A1 give {P1:{A1:3}, Tube:{A1:1}}.
     */
    protected void fillIdToNumOfSamplesBySampleIdMap(List<DataRecordMapPair> aliquotingPairs, String identifierField) {
        numOfSamplesById = new HashMap<>();

        for(DataRecordMapPair aliquotingPair : aliquotingPairs) {
            String identifier = (String) aliquotingPair.get(identifierField);
            String plateId = (aliquotingPair.get(destinationPlateIdField) != null) ? (String) aliquotingPair.get(destinationPlateIdField) : "Tube";

            if(!numOfSamplesById.containsKey(plateId)) {
                numOfSamplesById.put(plateId, new HashMap<>());
            }

            if (numOfSamplesById.get(plateId).containsKey(identifier)) {
                numOfSamplesById.get(plateId).put(identifier, numOfSamplesById.get(plateId).get(identifier) + 1);
            } else {
                numOfSamplesById.get(plateId).put(identifier, 1L);
            }
        }
    }

    /**
     * Groups pooling records by destination plate (or "Tube") and pool id, and picks the field map
     * that holds each pool's targets. The pool's first record supplies it, unless a later record
     * with a true pool-edit value replaces it. setUpPoolingFlags is called for each record with a
     * null pool before the flags are read here. Target fields whose mode is off are removed from
     * the chosen map.
     */
    protected void fillTargetFieldsAndPoolingPairsMap(List<DataRecordMapPair> poolingPairs) {
        poolFieldsByPoolIdentifier = new HashMap<>();
        poolingPairsByPoolIdentifier = new HashMap<>();

        for (DataRecordMapPair poolingPair : poolingPairs) {
            String plateId = (destinationPlateIdField != null && poolingPair.getFields().containsKey(destinationPlateIdField)) ? (String) poolingPair.get(destinationPlateIdField) : "Tube";
            setUpPoolingFlags(poolingPair, plateId, null);
            String poolId = (String) poolingPair.get(destinationPoolField);

            // A true pool-edit value re-selects the pool's map even when one exists, so the last
            // such record in the list wins.
            if ((enablePoolEditField != null && (Boolean) poolingPair.get(enablePoolEditField)) || (!poolFieldsByPoolIdentifier.containsKey(plateId)) || (!poolFieldsByPoolIdentifier.get(plateId).containsKey(poolId))) {
                Map<String, Object> poolFields = poolingPair.getFields();

                if (!poolFieldsByPoolIdentifier.containsKey(plateId)) {
                    poolFieldsByPoolIdentifier.put(plateId, new HashMap<>());
                }

                poolFieldsByPoolIdentifier.get(plateId).put(poolId, poolFields);

                if (!fromTargetConcentration) {
                    poolFields.remove(targetConcField);
                }

                if (!fromTargetVolume) {
                    poolFields.remove(targetVolField);
                }

                if (!fromTargetMass) {
                    poolFields.remove(targetMassField);
                }

                // With no target mode active, source volume to use is seeded from the starting
                // volume. The exception is when source-volume mode is on and a destination pool
                // field exists.
                if (!fromTargetConcentration && !fromTargetVolume && !fromTargetMass && sourceVolToUseField != null) {
                    if (!fromSourceVolumeToUse || destinationPoolField == null) {
                        poolFields.put(sourceVolToUseField, poolFields.get(startVolField));
                    }
                }
            }

            // Every record, whether or not it supplied the pool's map, is added to its pool's list
            // in input order.
            if (!poolingPairsByPoolIdentifier.containsKey(plateId)) {
                poolingPairsByPoolIdentifier.put(plateId, new HashMap<>());
            }

            if (poolingPairsByPoolIdentifier.get(plateId).containsKey(poolId)) {
                poolingPairsByPoolIdentifier.get(plateId).get(poolId).add(poolingPair);
            } else {
                List<DataRecordMapPair> list = new ArrayList<>();
                list.add(poolingPair);
                poolingPairsByPoolIdentifier.get(plateId).put(poolId, list);
            }
        }
    }

    /**
     * Seeds remainingVolumeBySampleId with each sample's starting volume, taken from the record's
     * field or, when that is null, from the input sample's Volume. Only the first record of a
     * sample sets the value, so replicates of one sample draw from a single remaining volume.
     */
    protected void fillRemainingVolumeBySampleIdMap(List<DataRecordMapPair> recordMapPairs) {
        remainingVolumeBySampleId = new HashMap<>();

        for (DataRecordMapPair recordMapPair : recordMapPairs) {
            String sampleId = (String) recordMapPair.getSampleId();

            Double startingVolume = (Double) recordMapPair.get(startVolField);

            if (startingVolume == null) {
                startingVolume = (Double) inputSamplePairsById.get(sampleId).get("Volume");
            }

            if (!remainingVolumeBySampleId.containsKey(sampleId)) {
                remainingVolumeBySampleId.put(sampleId, startingVolume);
            }

        }
    }

    /**
     * Checks a requested source volume against both the starting volume and the sample's remaining
     * volume. If either is exceeded by more than 1e-7, it warns and returns the starting volume
     * without deducting. Otherwise it deducts the request and returns null. Example: with 20
     * remaining, a request of 8 leaves 12, and a following request of 15 warns and returns 20.
     */
    protected Double checkVolume(Double sourceVolumeToUse, Double startingVolume, String sampleId) {
        Double remainingVolume = remainingVolumeBySampleId.get(sampleId);
        if (startingVolume != null && sourceVolumeToUse != null) {
            if (sourceVolumeToUse - startingVolume > 1e-7 || sourceVolumeToUse - remainingVolume > 1e-7) {
                try {
                    displayWarning(String.format("The calculated value of source volume to use \"%.2f\"is greater than the starting volume for sample %s\n", sourceVolumeToUse, sampleId));
                    return startingVolume;
                } catch (Exception exception) {
                    // If showing the warning fails, the error is only logged and execution falls
                    // through to the deduction below.
                    logError(exception);
                }
            }

            // Requires remainingVolumeBySampleId to hold this sample id, since the stored value is
            // unboxed for the subtraction.
            remainingVolumeBySampleId.put(sampleId, remainingVolume - sourceVolumeToUse);
        }

        return null;
    }

    /**
     * Sets a pool's dilutant volume in target-concentration mode, working on the pool's field map,
     * whose target mass, volume and concentration must all be non-null. If the requested
     * concentration is more than 1e-7 above mass/volume, it warns, lowers the target to
     * mass/volume and uses no dilutant. Otherwise target-volume mode fills the gap left by the
     * samples, and other modes add dilutant to dilute to the target.
     */
    protected void calculateDilutantToUse(String plateId, String pool){
        Map<String, Object> poolFields = poolFieldsByPoolIdentifier.get(plateId).get(pool);

        Double targetMass = (Double) poolFields.get(targetMassField);
        Double targetVolume = (Double) poolFields.get(targetVolField);
        Double targetConcentration = (Double) poolFields.get(targetConcField);
        Double calculatedConcentration = targetMass / targetVolume;
        Double dilutantVolumeToUse = null;

        if(targetConcentration - calculatedConcentration > 1e-7){
            try {
                displayWarning(String.format("The specified concentration of %.2f cannot be achieved.\nSetting target concentration to %.2f for pooling position %s\n", targetConcentration, calculatedConcentration, pool));
            } catch (Exception exception) {
                logError(exception);
            }

            poolFields.put(targetConcField, calculatedConcentration);
            dilutantVolumeToUse = 0.0;
        } else if(fromTargetVolume) {
            // Figure out the mass we can reach given we are forced to start with a total volume.
            targetMass = targetVolume * targetConcentration;
            // Example: volume 20 at concentration 4 needs mass 80. Split between two samples, each
            // gives 40, so a sample at 10 uses 4 and one at 8 uses 5, leaving a dilutant of 11.
            Long numOfSamples = numOfSamplesById.get(plateId).get(pool);
            Double sourceMassToUse = targetMass / numOfSamples; // Allocate uniform mass for each sample
            Double totalSourceVolumeToUse = 0.0;

            for (DataRecordMapPair poolingPair : poolingPairsByPoolIdentifier.get(plateId).get(pool)) {
                Double startingConcentration = (Double) poolingPair.get(startConcField);

                if (startingConcentration == null) {
                    // A record without a starting concentration uses the input sample's
                    // Concentration, so that sample must be present in inputSamplePairsById.
                    startingConcentration = (Double) inputSamplePairsById.get(poolingPair.getSampleId()).get("Concentration");
                }

                Double sourceVolumeToUse = sourceMassToUse / startingConcentration;
                Object startingVolume = poolingPair.get(startVolField);
                // Deducts each sample's share from its remaining volume and warns when the share
                // exceeds it. A missing starting volume is passed as 0.0.
                checkVolume(sourceVolumeToUse, startingVolume != null ? (Double) startingVolume : 0.0, String.valueOf(poolingPair.get("SampleId")));
                poolingPair.set(sourceMassToUseField, sourceMassToUse);
                poolingPair.set(sourceVolToUseField, sourceVolumeToUse);

                totalSourceVolumeToUse += sourceVolumeToUse;
            }

            poolFields.put(targetMassField, targetMass);
            dilutantVolumeToUse = targetVolume - totalSourceVolumeToUse;
        } else {
            // Example: mass 100, volume 20 and concentration 4 give a dilutant of 100/4 − 20 = 5
            // and a final pool volume of 25.
            dilutantVolumeToUse = ((targetMass / targetConcentration) - targetVolume);
            targetVolume += dilutantVolumeToUse;
        }
        // If it is negative or very very close to zero, make it zero.
        if(dilutantVolumeToUse != null && ( (dilutantVolumeToUse < 0 || Math.abs(dilutantVolumeToUse) < 1e-7) )){
            dilutantVolumeToUse = 0.0;
        }

        // Writes the volume back because the last branch above increases it by the dilutant added.
        poolFields.put(targetVolField, targetVolume);
        poolFields.put(dilutantVolToUseField, dilutantVolumeToUse);
    }

    /**
     * Runs processPoolingPairs for every plate and pool, then appends one output map per pooling
     * record, in poolingPairs order, to poolingMaps. Each map is the record's fields, overlaid
     * with its pool's target concentration, volume and mass, its own source mass and volume, and
     * the pool's dilutant volume, with null values dropped. fillTargetFieldsAndPoolingPairsMap and
     * fillIdToNumOfSamplesBySampleIdMap must already have built their maps from the same records.
     */
    protected void setUpPoolingMaps(List<DataRecordMapPair> poolingPairs, List<Map<String, Object>> poolingMaps) throws Exception {
        for (String plateId : poolingPairsByPoolIdentifier.keySet()){
            for (String pool : poolingPairsByPoolIdentifier.get(plateId).keySet()) {
                processPoolingPairs(plateId, pool);
            }
        }

        for (int i = 0; i < poolingPairs.size(); i++) {
            DataRecordMapPair recordMapPair = poolingPairs.get(i);
            Map<String, Object> poolingMap = recordMapPair.getFields();
            String destinationPool = (String) recordMapPair.get(destinationPoolField);
            // The plate key is derived exactly as in fillTargetFieldsAndPoolingPairsMap, so this
            // lookup finds the same pool map.
            String destinationPlate = (destinationPlateIdField != null && recordMapPair.getFields().containsKey(destinationPlateIdField)) ? (String) recordMapPair.getFields().get(destinationPlateIdField) : "Tube";
            Map<String, Object> updatedTargetFields = poolFieldsByPoolIdentifier.get(destinationPlate).get(destinationPool);

            if(targetConcField != null) {
                // A missing or zero pool concentration is recomputed as mass over volume. That
                // value is null when either is missing or the volume is zero, and is then dropped
                // from the output.
                if(updatedTargetFields.get(targetConcField) == null || ( (Double) updatedTargetFields.get(targetConcField)).doubleValue() == 0.0) {
                    Double calc = calculateTargetConcentration((Double) updatedTargetFields.get(targetMassField), (Double) updatedTargetFields.get(targetVolField));
                    poolingMap.put(targetConcField, calc);
                } else {
                    poolingMap.put(targetConcField, updatedTargetFields.get(targetConcField));
                }
            }

            if(targetVolField != null){
                poolingMap.put(targetVolField, updatedTargetFields.get(targetVolField));
            }

            if(targetMassField != null) {
                poolingMap.put(targetMassField, updatedTargetFields.get(targetMassField));
            }

            if (sourceMassToUseField != null) {
                poolingMap.put(sourceMassToUseField, recordMapPair.get(sourceMassToUseField));
            }

            if (sourceVolToUseField != null) {
                poolingMap.put(sourceVolToUseField, recordMapPair.get(sourceVolToUseField));
            }

            if (dilutantVolToUseField != null) {
                // A pool without a dilutant volume is written as 0.0 rather than being dropped.
                if (updatedTargetFields.get(dilutantVolToUseField) == null) {
                    poolingMap.put(dilutantVolToUseField, 0.0);
                } else {
                    poolingMap.put(dilutantVolToUseField, updatedTargetFields.get(dilutantVolToUseField));
                }
            }

            // Removes any entry stored under a null key so that it is not copied into the output
            // map.
            poolingMap.remove((Object)null);
            Map<String, Object> poolingMap_final = new HashMap<String, Object>();

            DataRecord record = recordMapPair.getDataRecord();
            for (String key : poolingMap.keySet() ) {
                // Only non-null values are carried over.
                if(shouldAddToPoolingMap(key, poolingMap, record)){
                    poolingMap_final.put(key, poolingMap.get(key));
                }
            }
            poolingMaps.add(poolingMap_final);
        }
    }

    /**
     * Returns false only when the current value is null. Every non-null value is carried over,
     * whether or not the record has a last saved value for the key.
     */
    private boolean shouldAddToPoolingMap(String key, Map<String, Object> poolingMap, DataRecord record) throws Exception {
        if(poolingMap.get(key) == null) {
            return false;
        }
        Object lastVal = record.getLastSavedValue(key);
        Object curVal = poolingMap.get(key);

        if(curVal == null){
            return false;
        }

        if(lastVal == null){
            return true;
        }
        return true;
    }

    /**
     * Checks each record of one pool before volumes are computed, and refreshes taskOptions from
     * the entry or task. A missing starting volume or concentration is taken from the input
     * sample's Volume or Concentration and written back when the field exists. Records still
     * lacking volume are collected rather than thrown on the spot. Each mode throws when its
     * required field or value is missing, and the method returns true whenever it does not throw.
     */
    protected boolean verifyInputFields(String plateId, String pool) throws Exception {
        Double targetVolume = (Double) poolFieldsByPoolIdentifier.get(plateId).get(pool).get(targetVolField);
        Double targetMass = (Double) poolFieldsByPoolIdentifier.get(plateId).get(pool).get(targetMassField);
        Long numberOfSamples = numOfSamplesById.get(plateId).get(pool);

        this.taskOptions = this.isELN() ? notebookExperiment.getEntryOptions(experimentEntry, user) : activeTask.getTask().getTaskOptions();
        Boolean success = true;
        List<String> samplesMissingVolumeErrors = new ArrayList<>();

        for (DataRecordMapPair poolingPair : poolingPairsByPoolIdentifier.get(plateId).get(pool)) {

            String sampleId = (String) poolingPair.get("SampleId");
            Double sourceVolumeToUse = (Double) poolingPair.get(sourceVolToUseField);
            Double sourceMassToUse = (Double) poolingPair.get(sourceMassToUseField);
            Double startingVolume = (Double) poolingPair.get(startVolField);

            if (startingVolume == null) {
                startingVolume = (Double) inputSamplePairsById.get(sampleId).get("Volume");

                if (startVolField != null) {
                    poolingPair.set(startVolField, startingVolume);
                }
            }

            Double startingConcentration = (Double) poolingPair.get(startConcField);

            if (startingConcentration == null) {
                startingConcentration = (Double) inputSamplePairsById.get(sampleId).get("Concentration");

                if (startConcField != null) {
                    poolingPair.set(startConcField, startingConcentration);
                }
            }

            // The flags are set per record, with its pool, before the mode checks below read them.
            setUpPoolingFlags(poolingPair, plateId, pool);

            if(startingVolume == null){
                samplesMissingVolumeErrors.add(String.format("Sample %s has undefined volume.", sampleId));
                continue;
            }
            // The mass and concentration modes need a starting concentration, so a sample without
            // one stops processing of the pool.
            if (fromSourceMassToUse || fromTargetConcentration || fromTargetMass){
                if(startingConcentration == null){
                    throw new Exception(String.format("Sample %s has undefined concentration.", sampleId));
                }
            }

            if (fromSourceVolumeToUse) {
                if (sourceVolToUseField == null) {
                    throw new Exception(String.format("%s's source volume to use field is missing", sampleId));
                } else if (sourceVolumeToUse == null && startingVolume != null) {
                    sourceVolumeToUse = startingVolume;
                    poolingPair.set(sourceVolToUseField, sourceVolumeToUse);
                }
            } else if (fromSourceMassToUse && startingConcentration != null && startingConcentration != 0) {
                if (sourceMassToUseField == null) {
                    throw new Exception(String.format("%s's source mass to use field is missing", sampleId));
                } else if (sourceMassToUse == null) {
                    throw new Exception(String.format("%s's %s field is null", sampleId, sourceMassToUseField));
                }
                sourceVolumeToUse = sourceMassToUse / startingConcentration;
            } else if (fromTargetVolume) {
                if (targetVolField == null) {
                    throw new Exception(String.format("%s's target volume field is missing", sampleId));
                } else if (targetVolume == null) {
                    throw new Exception(String.format("%s's %s field is null", sampleId, targetVolField));
                }
                sourceVolumeToUse = targetVolume / numberOfSamples;
            } else if (fromTargetMass && startingConcentration != null && startingConcentration != 0) {
                if (targetMassField == null) {
                    throw new Exception(String.format("%s's target mass field is missing", sampleId));
                } else if (targetMass == null) {
                    throw new Exception(String.format("%s's %s field is null", sampleId, targetMassField));
                }
                sourceVolumeToUse = targetMass / numberOfSamples / startingConcentration;
            }
        }

        // Example: with 1 of 4 records lacking volume, all messages are thrown together. With 4 of
        // 4 lacking volume, only a warning is shown, and even that is skipped when the ignore tag
        // is among the options.
        if(samplesMissingVolumeErrors.size() > 0 && samplesMissingVolumeErrors.size() < poolingPairsByPoolIdentifier.get(plateId).get(pool).size()){
            throw new Exception(StringUtils.join(samplesMissingVolumeErrors, "\n"));
        } else if (samplesMissingVolumeErrors.size() == poolingPairsByPoolIdentifier.get(plateId).get(pool).size() && !TagUtilities.isExperimentEntryKeyInEntry(IgnorePoolingUndefinedVolumeWarningTag.IGNORE_POOLING_UNDEFINED_VOLUME_WARNING, taskOptions)){
            displayWarning("All samples in pool " + pool + " have undefined volumes. Pool will be created without volume.");
        }

        return success;
    }

    /**
     * Computes each record's source volume and mass for one pool and accumulates the pool's totals
     * into its field map, according to the mode flags. Concentration comes from the record's
     * field, or from the input sample's Concentration when the field is empty. When
     * target-concentration mode is on and the pool has a target concentration,
     * calculateDilutantToUse then adjusts the volume and sets the dilutant.
     */
    protected void processPoolingPairs(String plateId, String pool) throws Exception {
        verifyInputFields(plateId, pool);
        Map<String, Object> poolFields = poolFieldsByPoolIdentifier.get(plateId).get(pool);

        Double poolTargetVolume = poolFields.get(targetVolField) != null ? (Double) poolFields.get(targetVolField) : 0;
        Double poolTargetMass = poolFields.get(targetMassField) != null ? (Double) poolFields.get(targetMassField) : 0;

        // The totals start from the pool's stored target volume and mass. Whichever total the
        // active mode builds up from the records is zeroed: mass for source-volume and
        // target-volume mode, both for source-mass mode, and volume for target-mass mode.
        if(fromSourceVolumeToUse) {
            poolTargetMass = 0.0;
        } else if (fromSourceMassToUse) {
            poolTargetVolume = 0.0;
            poolTargetMass = 0.0;
        } else if (fromTargetVolume) {
            poolTargetMass = 0.0;
        } else if (fromTargetMass) {
            poolTargetVolume = 0.0;
        }

        for (DataRecordMapPair poolingPair : poolingPairsByPoolIdentifier.get(plateId).get(pool)) {
            Double startingConcentration = (Double) poolingPair.get(startConcField);

            if (startingConcentration == null) {
                startingConcentration = (Double) inputSamplePairsById.get(poolingPair.getSampleId()).get("Concentration");
            }

            Double sourceMassToUse = poolingPair.get(sourceMassToUseField) == null ? 0.0 : (Double) poolingPair.get(sourceMassToUseField);
            Double sourceVolumeToUse = (Double) poolingPair.get(sourceVolToUseField);
            if(sourceVolToUseField != null && sourceVolumeToUse == null) {
                // A missing source volume falls back to the starting volume, or to 0 when that is
                // missing too.
                sourceVolumeToUse = poolingPair.get(startVolField) == null ? 0 : (Double) poolingPair.get(startVolField);
            }
            // A pool without a count is treated as one sample, which keeps the divisions below
            // defined.
            Long numOfSamples = numOfSamplesById.get(plateId).get(pool) == null ? 1 : numOfSamplesById.get(plateId).get(pool);

            setUpPoolingFlags(poolingPair, plateId, pool);

            if (fromSourceVolumeToUse) {
                poolTargetVolume += sourceVolumeToUse;
                if (startingConcentration != null) {
                    sourceMassToUse = sourceVolumeToUse * getOperatedStartingConcentration(startingConcentration);
                    poolTargetMass += sourceMassToUse;
                }
            } else if (fromSourceMassToUse) {
                if (startingConcentration != null && startingConcentration != 0) {
                    sourceVolumeToUse = sourceMassToUse / getOperatedStartingConcentration(startingConcentration);
                    poolTargetVolume += sourceVolumeToUse;
                    poolTargetMass += sourceMassToUse;
                }
            } else if (fromTargetVolume) {
                // Example: pool volume 30 over 3 samples gives 10 each. At operated concentration
                // 2, each sample then adds 20 to the pool mass.
                sourceVolumeToUse = poolTargetVolume / numOfSamples;
                if (startingConcentration != null) {
                    sourceMassToUse = sourceVolumeToUse * startingConcentration;
                    poolTargetMass += sourceVolumeToUse * getOperatedStartingConcentration(startingConcentration);
                }
            } else if (fromTargetMass) {
                // Example: pool mass 60 over 3 samples gives 20 each. At operated concentration 4,
                // each sample needs a volume of 5, so the pool volume grows from 0 to 15.
                sourceMassToUse = poolTargetMass / numOfSamples;
                if (startingConcentration != null && startingConcentration != 0) {
                    sourceVolumeToUse = sourceMassToUse / getOperatedStartingConcentration(startingConcentration);
                    poolTargetVolume += sourceVolumeToUse;
                }
            }

            if (sourceVolToUseField != null) {
                poolingPair.set(sourceVolToUseField, sourceVolumeToUse);
            }

            if (sourceMassToUseField != null) {
                poolingPair.set(sourceMassToUseField, sourceMassToUse);
            }
            // The totals are written after every record, so the map holds running totals during
            // the loop and the final sums after the last record.
            poolFields.put(targetVolField, poolTargetVolume);
            poolFields.put(targetMassField, poolTargetMass);
        }

        if(fromTargetConcentration && poolFieldsByPoolIdentifier.get(plateId).get(pool).get(targetConcField) != null) {
            calculateDilutantToUse(plateId, pool);
        }
    }

    /**
     * Hook that subclasses must override to set the from* mode flags for a record, given its plate
     * and its pool, which is null during grouping. This base version always throws
     * NotImplementedException.
     */
    protected void setUpPoolingFlags(DataRecordMapPair poolingPair, String plateId, String pool) {
        throw new NotImplementedException("This method must be overridden.");
    }

    /**
     * Scans this entry's related entries in order and stops at the first one that yields Sample or
     * Plate inputs. Plugin entries and entries of other types are skipped. A Sample entry supplies
     * its records, and a Plate entry supplies its plate wells or, when it has none, its Sample
     * children. The found records are added to the record-model instance manager. The returned
     * pair has a null entry and an empty list when nothing matched.
     */
    protected Pair<ExperimentEntry, List<RecordModel>> retrieveSampleEntryAndSamples(ExperimentEntry thisEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
        RecordModelInstanceManager instMan = ((RecordModelManager) exemplarContext.getInstance(RecordModelManager.class)).getInstanceManager();
        List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
        ExperimentEntry entry = null;
        List<RecordModel> samples = new ArrayList<>();
        List<RecordModel> plateWells = new ArrayList<>();
        for (Long relatedEntry : relatedEntries) {
            ExperimentEntry potentialSampleOrPlateEntry = (ExperimentEntry) notebookExperiment.getExperimentEntry(relatedEntry, user);
            Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(potentialSampleOrPlateEntry, user);
            // A consumable-tracking detail table stands in for its dependent entries. It is
            // replaced by the first dependent form or table entry of type Sample, or by null when
            // there is none.
            if(potentialSampleOrPlateEntry instanceof ExperimentTableEntry &&  "ELNExperimentDetail".equals(((ExperimentTableEntry) potentialSampleOrPlateEntry).getEnbBaseDataType()) && potentialTaskOptions.containsKey("CONSUMABLE TRACKING")){
                Set<ExperimentEntry> dependentEntries = ((com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager) getManager(com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager.class)).getEntriesDependOnThisEntry(notebookExperiment, potentialSampleOrPlateEntry);
                potentialSampleOrPlateEntry = dependentEntries.stream().filter(dep -> dep instanceof ExperimentFormEntry || dep instanceof ExperimentTableEntry)
                        .filter(dep -> "Sample".equals(dep.getDataTypeName())).findFirst().orElse(null);
            }
            if (potentialSampleOrPlateEntry == null) {
                continue;
            }
            if (!("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) || "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) || (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry)) {
                continue;
            }
            List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);
            if("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                entry = potentialSampleOrPlateEntry;
                samples = instMan.addExistingRecords(sampleOrPlateRecords);
            } else {
                Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
                if (!ListUtil.isBlank(attachedPlateWellRecords)) {
                    entry = potentialSampleOrPlateEntry;
                    plateWells = instMan.addExistingRecords(attachedPlateWellRecords);
                } else {
                    List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                    entry = potentialSampleOrPlateEntry;
                    samples = instMan.addExistingRecords(attachedSampleRecords);
                }
            }
            break;
        }
        // Plate wells take priority in the result, and samples are returned otherwise.
        if (!ListUtil.isBlank(plateWells)){
            return Pair.of(entry, plateWells);
        }
        return Pair.of(entry, samples);
    }

    /**
     * Takes the first entry option key, in the map's iteration order, that matches
     * SKIP_SAMPLES_KEY. Group 2 of that key is the field name and the option's value is the value
     * to match. If the field exists on the input samples' data type, matching samples are removed
     * and their aliquoting records deleted. An unsupported field type makes isValidDataType throw.
     * When such an option is present, inputSamples must be non-empty, because its first record
     * supplies the data type.
     */
    protected void skipRecordsBasedOffOfTag() throws Exception {
        String fieldToSkip = "";
        String value = "";
        boolean skipField = false;

        Map<String, String> taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
        for ( String taskKey : taskOptions.keySet()) {
            Matcher match = SKIP_SAMPLES_KEY.matcher(taskKey);

            if (match.find()){
                fieldToSkip = match.group(2);
                value = taskOptions.get(taskKey);
                logDebug(SKIP_SAMPLES_KEY.toString() + " found, trying records with a " + fieldToSkip + "=" + value);
                break;
            }
        }

        // IF the taskkey exists, get the records that it pertains to
        if (!fieldToSkip.isEmpty() && !value.isEmpty()){
            //Should be the same for /all/ types of samples involved
            String dataType = inputSamples.get(0).getDataTypeName();

            DataTypeManager dtm = this.dataMgmtServer.getDataTypeManager(this.user);
            Map<String, VeloxFieldDefinition<?>> defs = dtm.getDataTypeDefinition(dataType).getVeloxFieldDefinitionMapWithExtensions(user);

            //checks that the field exists and has a supported type
            for(VeloxFieldDefinition<?> dfd : defs.values()){
                if (dfd.getDataFieldName().equalsIgnoreCase(fieldToSkip) && isValidDataType(dfd)) {
                    skipField = true;
                }
            }

            // removes matching samples and deletes their aliquoting records
            if (skipField) {
                // Iterates over a copy so that removing from inputSamples inside the loop does not
                // break the iteration.
                List<DataRecord> tempList = new ArrayList<>(inputSamples);
                List<DataRecord> recsToDeleteList =  new ArrayList<>();
                for (DataRecord dr : tempList) {
                    // The option value is a string, and it is compared with the field value
                    // according to the field value's type.
                    if(fieldEqualsOptionValue(value, dr.getDataField(fieldToSkip, user))){
                        inputSamples.remove(dr);
                        List<DataRecord> aliquotingRecsToDelete = new ArrayList<>();
                        // When several aliquoting records share the SampleId, all of them are
                        // removed.
                        for(DataRecord aliquot : aliquotingRecs){
                            if(aliquot.getDataField("SampleId", user).equals(dr.getDataField("SampleId", user))){
                                aliquotingRecsToDelete.add(aliquot);
                            }
                        }
                        // Removal happens after the scan of aliquotingRecs has finished, so that
                        // list is not modified while it is being iterated.
                        for(DataRecord aliquotingRecToDelete : aliquotingRecsToDelete){
                            logDebug("REMOVING ALIQUOT " + aliquotingRecToDelete.getFields(user).toString());
                            aliquotingRecs.remove(aliquotingRecToDelete);
                            recsToDeleteList.add(aliquotingRecToDelete);
                        }
                    }
                }

                if(!recsToDeleteList.isEmpty()){
                    // All matching aliquoting records are deleted in one batch after every sample
                    // has been checked.
                    dataRecordManager.deleteDataRecords(recsToDeleteList, null, false, user);
                }
            }
        }
    }
    
    /**
     * Compares the option text with a field value according to the field's type. Numbers are
     * compared by parsed double, so "5" and "5.0" both match 5, and text that does not parse never
     * matches. Booleans match case-insensitively after trimming. Other values need exact string
     * equality, so a null field never matches.
     */
    private static boolean fieldEqualsOptionValue(String value, Object fieldValue) {
        if (fieldValue instanceof Number) {
            try {
                return Double.parseDouble(value.trim()) == ((Number) fieldValue).doubleValue();
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (fieldValue instanceof Boolean) {
            return value.trim().equalsIgnoreCase(fieldValue.toString());
        }
        return value.equals(fieldValue);
    }

    /**
     * Accepts boolean, numeric, string, selection, pick-list and identifier field types. For any
     * other type it throws UnsupportedOperationException instead of returning false.
     */
    public static boolean isValidDataType(VeloxFieldDefinition<?> dfd){
        VeloxFieldDefinition.FieldType type = dfd.getDataFieldType();
        boolean result =    type.equals(VeloxFieldDefinition.FieldType.BOOLEAN) || type.equals(VeloxFieldDefinition.FieldType.INTEGER) || type.equals(VeloxFieldDefinition.FieldType.DOUBLE) || type.isNumericBaseType()
                            || type.equals(VeloxFieldDefinition.FieldType.LONG) || type.equals(VeloxFieldDefinition.FieldType.STRING) || type.equals(VeloxFieldDefinition.FieldType.SELECTION)
                            || type.equals(VeloxFieldDefinition.FieldType.PICKLIST) || type.equals(VeloxFieldDefinition.FieldType.IDENTIFIER) ;
        if (!result){
            throw  new UnsupportedOperationException("Unsupported Operation Exception: The tag " + SKIP_SAMPLES_KEY + " being used on the aliquoter does not support anything other than numeric, string, or boolean datafield types.");
        }
        return result;
        
    }
    
    /**
     * Option-key pattern taken from the skip tag. Group 2 of a match is the name of the field to
     * compare.
     */
    public static final Pattern SKIP_SAMPLES_KEY = SkipSamplesWhenFieldEqualsTag.SKIP_SAMPLES_WHEN_FIELD_EQUALS.getRegex();

}
