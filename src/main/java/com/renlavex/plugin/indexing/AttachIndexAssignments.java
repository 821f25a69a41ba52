/*
 * Attaches IndexAssignment records to the active task, driven by the first task option whose key
 * matches the attach-index-assignments tag. shouldRun parses that key and its value into the mode
 * flags, index type, multiplex name, match type and sort order held in fields, and returns whether
 * there is work; run reads those fields, so shouldRun must be called first on the same instance.
 * run removes any existing IndexAssignment attachments, then hands off to batch auto-assignment or
 * to well-position auto-assignment, or else attaches the IndexAssignments of the configured types.
 * In the by-instructions mode it first trims that list against the multiplexing instructions and
 * barcodes found on IlluminaNextGenConfig children of the samples' requests. The well path pairs
 * samples and assignments through position keys from setRecordByPosition and creates IndexBarcode
 * children from the field maps built by setIndexAssignmentForSample.
 */
package com.renlavex.plugin.indexing;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.sapio.commons.exemplar.report.CustomReportUtils;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.IndexMakerUtilities;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.comparator.WellColComparator;
import com.renlavex.sapioutils.shared.utilities.comparator.WellRowComparator;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.multiplexing.AttachIndexAssignmentsTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration parsed in shouldRun is kept in instance fields and read later by run and the two
 * auto-assign helpers.
 */
public class AttachIndexAssignments extends DefaultGenericPlugin {
    /**
     * Raw value of the matching task option; shouldRun tests it against several tag regexes in
     * turn.
     */
    private String taskOptionValue;

    // Autoassign Booleans
    boolean isByMultiplexInstructions = false;
    /**
     * Set when the trimmed second group of the key matches AUTOASSIGN_BY_INDEX_BATCHING; run
     * checks it before the well mode, so batching takes precedence.
     */
    boolean isAutoAssignByBatching = false;
    /**
     * Set only when neither the by-instructions group nor the batching group applied, because
     * shouldRun tests the three groups with an else-if chain.
     */
    boolean isAutoAssignByWell = false;
    /**
     * Column and row sorting are set through an else-if on the same tag group, so shouldRun turns
     * on at most one of them; both are read only on the batch path.
     */
    boolean isSortByColumn = false;
    boolean isSortByRow = false;
    /**
     * chooseMultiplex and chooseMatch select how batches are built; shouldRun throws if the tag
     * value asks for both.
     */
    boolean chooseMultiplex = false;
    boolean chooseMatch = false;
    // End Autoassign Booleans

    private String multiplexName;
    /**
     * True when the value matched PROMPT_INDEX_TYPES; run then asks the user to pick one of the
     * pipe-separated types instead of querying all of them.
     */
    private boolean needPrompt = false;
    /**
     * May hold several types separated by '|', which run splits into an array.
     */
    private String indexType;
    /**
     * Config data type passed to getIndexBatchesByConfig when matching is chosen.
     */
    private String matchType;


    private static final String ILLUMINA_NEXT_GEN_CONFIG = "IlluminaNextGenConfig";
    private static final String MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
    private static final String BY_MULTIPLEX_INSTRUCTIONS = "BY MULTIPLEXING INSTRUCTIONS";
    /**
     * The optional space accepts both "AUTOASSIGN" and "AUTO ASSIGN", and the leading and trailing
     * ".*" let the phrase sit inside a longer captured group.
     */
    public static final Pattern AUTOASSIGN_BY_INDEX_BATCHING = Pattern.compile(".*AUTO ?ASSIGN BY INDEX BATCHING.*");
    private static final Pattern AUTOASSIGN_BY_WELL_POSITION = Pattern.compile(".*AUTO ?ASSIGN BY WELL POSITION.*");
    private static final String INDEX_ASSIGNMENT = "IndexAssignment";
    private static final String COMMA = ",";
    private static final String MULTIPLEX_BARCODE = "MultiplexBarcode";
    /**
     * Created fresh in each batch run; after each getPresetOutputDataTypeRecords call its
     * used-batch assignments are read back and collected.
     */
    private IndexMakerUtilities indexUtils;
    
    /**
     * Registers the plugin as a task-entry plugin at the middle plugin order.
     */
    public AttachIndexAssignments() {
        setTaskEntry(true);
        setOrder(PluginOrder.MIDDLE.getOrder());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean shouldRun() throws Exception {
        // Starts empty so that when the IndexAssignment type has no field definitions, the
        // emptiness check below passes and parsing continues.
        List<DataRecord> attachedIndexAssignments = new ArrayList<DataRecord>();
        Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
        Matcher matcher;

        for(Map.Entry<String, String> taskOption : taskOptions.entrySet()) {
            String key = taskOption.getKey();

            // Only the first key that matches is handled, since every path inside the if returns.
            matcher = AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS.getRegex().matcher(key);

            if(key != null && matcher.matches()) {

                // Check if Index Assignments have already been attached. If they have then there is no need to run this plugin
                if(dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(INDEX_ASSIGNMENT) != null) {
                    // The field-definition lookup keeps the attachment query from naming a data
                    // type that is not defined; any attached assignment means the work is already
                    // done.
                    attachedIndexAssignments = activeTask.getAttachedDataRecords(INDEX_ASSIGNMENT, user);
                }
                if(!attachedIndexAssignments.isEmpty()) {
                    return false;
                }

                // Groups 1, 2 and 3 hold the by-instructions, batching and well-position parts of
                // the key; a group that did not take part is null, so each is null-checked before
                // trimming.
                String byInstructionsGroup = matcher.group(1);
                if(byInstructionsGroup != null) {
                    byInstructionsGroup = byInstructionsGroup.trim();
                }

                String batchingGroup = matcher.group(2);
                if(batchingGroup != null) {
                    batchingGroup = batchingGroup.trim();
                }

                String wellGroup = matcher.group(3);
                if(wellGroup != null) {
                    wellGroup = wellGroup.trim();
                }

                // Only one mode flag is set per key, tested in this order: instructions, batching,
                // well position.
                if(BY_MULTIPLEX_INSTRUCTIONS.equals(byInstructionsGroup)) {
                    isByMultiplexInstructions = true;
                } else if(batchingGroup != null && AUTOASSIGN_BY_INDEX_BATCHING.matcher(batchingGroup).matches()) {
                    isAutoAssignByBatching = true;
                } else if(wellGroup != null && AUTOASSIGN_BY_WELL_POSITION.matcher(wellGroup).matches()) {
                    isAutoAssignByWell = true;
                }


                taskOptionValue = taskOption.getValue();
                // The multiplex name and match type are parsed only in batch mode and only from a
                // non-blank value.
                if (StringUtils.isNotBlank(taskOptionValue) && (isAutoAssignByBatching)) {
                    // Check if the plugin is configured to choose multiplex or match
                    matcher = AttachIndexAssignmentsTag.MULTIPLEX_INSTRUCTION.getRegex().matcher(taskOptionValue);
                    if (matcher.matches()) {
                        multiplexName = matcher.group(1);
                        chooseMultiplex = true;
                    }

                    // Now check for match
                    matcher = AttachIndexAssignmentsTag.MATCH_ON_CONFIG_DATA_TYPE.getRegex().matcher(taskOptionValue);
                    if (matcher.matches()) {
                        matchType = matcher.group(1);
                        chooseMatch = true;
                    }

                    if ((chooseMultiplex && chooseMatch)) {
                        throw new WorkflowException(StringUtil.formatDisplayMessage("ERROR: Index autoassignment can be done via multiplexing or matching, but not both. Check Tag values and ensure that only one or the other is present.", 75));
                    }
                }

                // Let's check about the index types
                matcher = AttachIndexAssignmentsTag.INDEX_TYPE.getRegex().matcher(taskOptionValue);
                if (matcher.matches()) {
                    indexType = matcher.group(1);
                } else {
                    matcher = AttachIndexAssignmentsTag.PROMPT_INDEX_TYPES.getRegex().matcher(taskOptionValue);
                    if (matcher.matches()) {
                        indexType = matcher.group(1);
                        needPrompt = true;
                    } else if (!isAutoAssignByBatching && !StringUtils.isBlank(taskOptionValue)) {
                        indexType = taskOptionValue;
                    }
                }

                // Check to see if we're going to do sample sorting by row/column
                matcher = AttachIndexAssignmentsTag.SORT_SAMPLES_FOR_INDEX_ASSIGNMENT.getRegex().matcher(taskOptionValue);
                // The captured order is trimmed and compared ignoring case against ROW and COLUMN;
                // any other text leaves both sort flags false and the samples unsorted.
                if (matcher.matches()) {
                    String orderString = matcher.group(1);
                    if (StringUtils.isNotBlank(orderString) && "ROW".equalsIgnoreCase(orderString.trim())) {
                        isSortByRow = true;
                    } else if (StringUtils.isNotBlank(orderString) && "COLUMN".equalsIgnoreCase(orderString.trim())) {
                        isSortByColumn = true;
                    }
                }

                // Batch mode runs even without an index type, while the other modes need one to
                // query assignments with.
                if (isAutoAssignByBatching) { // Regardless of whether we have a multiplex or a match, we need to run index autoassign
                    return true;
                } else { // Otherwise the plugin uses whatever Index Assignment matches the specified index type
                    return indexType != null;
                }
            }
        }
        // No key matched the tag, so the plugin has nothing to do.
        return false;
    }

    @Override
    protected PluginResult run() throws Throwable {
        // Existing IndexAssignment attachments are cleared first, so running again replaces them
        // instead of adding more.
        List<DataRecord> flushOutAttachments = activeTask.getAttachedDataRecords("IndexAssignment", user);
        List<Long> attachmentsToRemove = DataRecordUtilManager.getRecordIds(flushOutAttachments);
        // Splits on '|' and absorbs surrounding whitespace, e.g. "A | B" gives ["A", "B"]; with no
        // index type the array is empty.
        String[] indexTypes = indexType != null ? indexType.split("\\s*\\|\\s*") : new String[0];
        int idx;

        for(Long recordId : attachmentsToRemove) {
            activeTask.removeTaskAttachment(recordId);
        }

        // Batch mode is tried first, then well position; the remaining branch covers both
        // by-instructions mode and the plain attach-by-type mode.
        if (isAutoAssignByBatching  && !isByMultiplexInstructions) {
            // Choosing whether we're going to use multiplex or config match will be done within this method
            return autoAssignIndexesByBatch();
        } else if (!isAutoAssignByBatching && !isByMultiplexInstructions && isAutoAssignByWell) {
            return autoAssignIndexesByWell(indexTypes,true);
        } else {
            List<DataRecord> indexAssignments = new ArrayList<DataRecord>();

            if(needPrompt) {
                // Only the first selected type is queried; cancelling or selecting nothing stops
                // the task with an error.
                List<String> selectedType = clientCallback.showListDialog("Select index type to use.", Arrays.asList(indexTypes), false, user);
                if(selectedType == null || selectedType.isEmpty()) {
                    throw new WorkflowException("Please choose index type to use.");
                }

                String type = selectedType.get(0);

                // The query returns IndexAssignment records whose IndexType equals any of the
                // given values.
                indexAssignments = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT, "IndexType", new ArrayList<Object>(Arrays.asList(type)), user);
            } else {
                indexAssignments = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT, "IndexType", new ArrayList<Object>(Arrays.asList(indexTypes)), user);
            }

            // The message lists every configured type, even when the prompt narrowed the query to
            // one of them.
            if(indexAssignments.isEmpty()) {
                throw new WorkflowException("Could not find any Index Assignments of type(s) \"" + StringUtils.join(indexTypes, ", ") + "\"");
            }
            if(isByMultiplexInstructions) {

                SampleUtilManager sampleManager = new SampleUtilManager(managerContext);
                TrackerManager trackerManager = new TrackerManager(managerContext);

                List<DataRecord> allSampleRelatedIlluminaRecords = new ArrayList<>(); //List to hold all Illumina records from the attached samples
                Set<String> multiplexInstructionsSet = new HashSet<>(); //Set of Multiplexing Instructions from the IlluminaNextGenConfig records of the attached samples
                Map<String, Set<Object>> illuminaInstructToBarcodeMap = new HashMap<>();// Map of MultiplexInstructions->MultiplexBarcode
                List<DataRecord> samples = sampleManager.getAttachedSamples();
                // Holds one list of requests per attached sample; their IlluminaNextGenConfig
                // children are gathered into a single flat list below.
                List<List<DataRecord>> sampleRelatedRequests = (trackerManager.getRequestsForSamples(samples)); //get the requests associated with each sample to see if they have any Illumina fields to use

                for (Long recordId : attachmentsToRemove) {
                    activeTask.removeTaskAttachment(recordId);
                }

                // Loop through each sample related requests and populate the allSampleRelatedIlluminaRecords
                for (List<DataRecord> requestListPerSample : sampleRelatedRequests) {
                    List<List<DataRecord>> illuminaChildrenOfRequests = dataRecordManager.getChildrenOfType(requestListPerSample, ILLUMINA_NEXT_GEN_CONFIG, user);
                    for (List<DataRecord> illuminaList : illuminaChildrenOfRequests) {
                        allSampleRelatedIlluminaRecords.addAll(illuminaList);
                    }
                }

                // One field map per config record, walked below to collect instructions and
                // barcodes.
                List<Map<String, Object>> illuminaNextGenConfigToFields = dataRecordManager.getFieldsForRecords(allSampleRelatedIlluminaRecords, user);

                /*
                Loop through the IlluminaNextGenConfig records and get the distinct MultiplexInstructions values(from the requests)
                and MultiplexInstructions->MultiplexBarcodes if they exist
                 */
                for (Map<String, Object> illuminaFields : illuminaNextGenConfigToFields) {
                    // Configs with no MultiplexInstructions value play no part in matching.
                    if (illuminaFields.get(MULTIPLEX_INSTRUCTIONS) == null) {
                        continue;
                    }
                    // An instruction with a non-null barcode goes into the map under that
                    // instruction; one whose barcode is null or absent goes into the set, so an
                    // instruction can end up in both. For example, configs (I1, B7) and (I1, null)
                    // give the map {I1: {B7}} and the set {I1}.
                    if (illuminaFields.containsKey(MULTIPLEX_BARCODE)) { // If the barcode exists, check if there is already a MultiplexInstruction-barcode, and add, if necessary
                        if (illuminaFields.get(MULTIPLEX_BARCODE) != null) { // if the barcode isn't null add it to the map
                            if (illuminaInstructToBarcodeMap.containsKey(illuminaFields.get(MULTIPLEX_INSTRUCTIONS).toString())) {
                                illuminaInstructToBarcodeMap.get(illuminaFields.get(MULTIPLEX_INSTRUCTIONS)).add(illuminaFields.get(MULTIPLEX_BARCODE));
                            } else {
                                Set<Object> tmpSet = new HashSet<>();
                                tmpSet.add(illuminaFields.get(MULTIPLEX_BARCODE));
                                illuminaInstructToBarcodeMap.put(illuminaFields.get(MULTIPLEX_INSTRUCTIONS).toString(), tmpSet);
                            }
                        } else { // the barcode is null, so just add the instruction
                            multiplexInstructionsSet.add(illuminaFields.get(MULTIPLEX_INSTRUCTIONS).toString());
                        }
                    } else {
                        multiplexInstructionsSet.add(illuminaFields.get(MULTIPLEX_INSTRUCTIONS).toString());
                    }
                }

                // Check the following before continuing: There may not be multiplexInstructions or illuminaInstructToBarcodeMap
                if ((multiplexInstructionsSet == null || multiplexInstructionsSet.isEmpty())
                        && (illuminaInstructToBarcodeMap == null || illuminaInstructToBarcodeMap.isEmpty())) {
                    logError("No instructions found in the Multiplexing Instructions");
                    // Nothing else to do here, so return.
                    return new PluginResult();
                }

                // Here we have instructions and barcodes
                // Continue with finding appropriate Index Assignments matched to the MultiplexInstructions and MultiplexInstructions->MultiplexBarcode (if exists)

                List<Map<String, Object>> indexAssignmentFieldMap = dataRecordManager.getFieldsForRecords(indexAssignments, user); // Fields of the Index Assignments, used to match instructions and barcodes
                List<DataRecord> trimmedIndexAssignments = new ArrayList<DataRecord>();
                // idx walks indexAssignments in step with the field maps, which relies on
                // getFieldsForRecords returning maps in the same order as the records it was
                // given.
                idx = 0; // As to match corresponding fields in indexAssignments data records
                for (Map<String, Object> idxAssign : indexAssignmentFieldMap) {
                    String[] multiplexInstructions = new String[0];
                    if (idxAssign.get(MULTIPLEX_INSTRUCTIONS) != null) {

                        // The split does not trim, so "I1, I2" yields " I2", which only matches an
                        // instruction stored with that leading space.
                        multiplexInstructions = idxAssign.get(MULTIPLEX_INSTRUCTIONS).toString().split(COMMA); // comma-separated list of values

                        if (multiplexInstructions != null) { // We have multiplexInstructions, now check the Barcode
                            // An assignment without a barcode is kept when any of its instructions
                            // appears in the instruction-only set; instructions seen only together
                            // with barcodes sit in the map and do not count here.
                            if (idxAssign.get(MULTIPLEX_BARCODE) == null) { // If there's no multiplex barcode in the index assignment then add index assignments where the sample instructions contain one of its instructions
                                for (String instruction : multiplexInstructions) {
                                    if (multiplexInstructionsSet.contains(instruction)) {
                                        trimmedIndexAssignments.add(indexAssignments.get(idx));
                                        break; // break the innermost loop so we don't add this indexAssignment multiple times
                                    }
                                }
                            } else { // the multiplex barcode is not null so look at the multiplex instructions and barcode maps
                                // An assignment with a barcode is kept when one of its
                                // instructions maps to a barcode set containing that barcode; each
                                // such instruction adds the record once.
                                for (String instruction : multiplexInstructions) {
                                    if (illuminaInstructToBarcodeMap.containsKey(instruction) && illuminaInstructToBarcodeMap.get(instruction).contains(idxAssign.get(MULTIPLEX_BARCODE))) {
                                        trimmedIndexAssignments.add(indexAssignments.get(idx));
                                    }
                                }
                            }
                        }
                    }
                    idx++;
                }

                TaskUtilManager.attachRecordsToTask(activeTask, trimmedIndexAssignments);
            } else {
                // Outside the by-instructions mode, every assignment of the queried types is
                // attached unfiltered.
                TaskUtilManager.attachRecordsToTask(activeTask, indexAssignments);
            }
        }
        return new PluginResult();
    }

    /*
    *   Auto-assigns index assignments to the attached samples by index batches, either by matching on
    *   a config data type or by the configured multiplex setting.
    */
    private PluginResult autoAssignIndexesByBatch() throws Throwable {
        this.logInfo("Running Plugin: AutoAssignIndexAssignmentsEntry");

        indexUtils = new IndexMakerUtilities(managerContext);
        List<DataRecord> outputDataRecords = null;
        Map<Set<DataRecord>, List<DataRecord>> batchesToSamples = null;

        SampleUtilManager sum = new SampleUtilManager(managerContext);
        // Get the samples attached to the activeTask
        List<DataRecord> sampleRecordList = sum.getAttachedSamples();

        // Batch assignment needs at least one attached sample and stops the task otherwise.
        if (sampleRecordList.isEmpty()) {
            throw new WorkflowException("No samples attached to active task!");
        }

        // Samples are converted to field-map pairs to sort by well column, then back to records,
        // so the IndexMakerUtilities calls below receive them in plate order.
        if (isSortByColumn) { // Sort the samples
            List<DataRecordMapPair> sampleRecordMapPairList = DataRecordMapPair.toDataRecordMapPairList(sampleRecordList, managerContext);
            Collections.sort(sampleRecordMapPairList, new WellColComparator());
            sampleRecordList = DataRecordMapPair.getDataRecordList(sampleRecordMapPairList);
        }

        if (isSortByRow) { // Sort the samples
            List<DataRecordMapPair> sampleRecordMapPairList = DataRecordMapPair.toDataRecordMapPairList(sampleRecordList, managerContext);
            Collections.sort(sampleRecordMapPairList, new WellRowComparator());
            sampleRecordList = DataRecordMapPair.getDataRecordList(sampleRecordMapPairList);
        }

        // For each group of samples in usedBatches
        Set<DataRecord> indexAssignmentsFromUsedBatchesSet = new LinkedHashSet<DataRecord>();


        // In match mode the samples are grouped into batches keyed by sets of records; each batch
        // gets its own output records for the active task's data type, and those are attached as
        // they are made.
        if (chooseMatch) { // match on config data type
            if (indexType != null) {
                batchesToSamples = indexUtils.getIndexBatchesByConfig(matchType, sampleRecordList, indexType);
            } else {
                batchesToSamples = indexUtils.getIndexBatchesByConfig(matchType, sampleRecordList);
            }
            for (Set<DataRecord> set : batchesToSamples.keySet()) {
                outputDataRecords = indexUtils.getPresetOutputDataTypeRecords(batchesToSamples.get(set), this.activeTask.getDataTypeName(), set, indexType);
                activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(outputDataRecords));
                indexAssignmentsFromUsedBatchesSet.addAll(indexUtils.getIndexAssignmentsFromUsedIndexBatches());
            }
        } else if (chooseMultiplex) {
            outputDataRecords = indexUtils.getPresetOutputDataTypeRecords(sampleRecordList, this.activeTask.getDataTypeName(), multiplexName, indexType);
            activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(outputDataRecords));
            indexAssignmentsFromUsedBatchesSet.addAll(indexUtils.getIndexAssignmentsFromUsedIndexBatches());
        }

        List<DataRecord> indexAssignmentsFromUsedBatches = new ArrayList<DataRecord>(indexAssignmentsFromUsedBatchesSet);
        activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(indexAssignmentsFromUsedBatches));
        return new PluginResult(true);
    }

    /*
    *   Auto-assigns indexes to the attached samples by matching each sample's well position
    *   to an Index Assignment with the same position, creating Index Barcode children.
    */
    @SuppressWarnings("unchecked")
    private PluginResult autoAssignIndexesByWell(String[] indexTypes, boolean needPrompt) throws Throwable {

        List<String> warnings = new ArrayList<String>();

        SampleUtilManager sum = new SampleUtilManager(managerContext);
        List<DataRecord> samples = sum.getAttachedSamples();
        List<DataRecordMapPair> sampleMapPairs = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
        // Samples are keyed by row plus column, e.g. "A1"; samples with a blank row or column are
        // left out and get no IndexBarcode.
        Map<String, DataRecordMapPair> sampleByPositionMap = setRecordByPosition(sampleMapPairs);

        List<Object> indexTypeList = new ArrayList<Object>();

        // With no configured types, the IndexType value of each row of a custom report over
        // IndexAssignment records is used as the candidate list.
        if (indexTypes.length < 1) {

            CustomReport report = new CustomReport();
            report.addTerm(INDEX_ASSIGNMENT, "RecordId", 0, "0");
            ReportColumn col = report.addColumn(INDEX_ASSIGNMENT, "IndexType");
            List indexes = CustomReportUtils.getResultValueList(dataMgmtServer.getCustomReportManager(user).runCustomReport(report, user), col);
            indexTypes = new String[indexes.size()];
            for(int i = 0; i < indexes.size(); i++) {
                indexTypes[i] = String.valueOf(indexes.get(i));
            }
        }

        // Ask for a specific index type
        if ( indexTypes.length > 1 ) {
            // run passes true, so from there more than one type always brings up the prompt and a
            // single type is used.
            if(needPrompt) {
                List<String> selectedType = clientCallback.showListDialog("Select index type to auto-assign.", Arrays.asList(indexTypes), false, user);
                if(selectedType == null || selectedType.isEmpty()) {
                    throw new WorkflowException("Auto-assigning indexes is only permitted if a single Index Type is selected.");
                }
                indexTypeList.add(selectedType.get(0));
            } else { // do not prompt, we'll use what is provided in the tags
                indexTypeList.addAll(Arrays.asList(indexTypes));
            }
        } else if ( indexTypes.length == 1 ) {
            indexTypeList.add(indexTypes[0]);
        } else {
            // Reached when the report returned no types either.
            throw new WorkflowException("At least 1 Index type must be configured in Sapio.");
        }

        if ( indexTypeList.isEmpty() ) {
            throw new WorkflowException("No Index Assignments have been found in Sapio. Please create assignments via the Sapio Configurations workflow.");
        }

        // Every assignment of the chosen types is attached, not only those that end up matched to
        // a sample.
        List<DataRecord> attachedIndexAssignments = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT, "IndexType", indexTypeList, user);
        TaskUtilManager.attachRecordsToTask(activeTask, attachedIndexAssignments);

        List<DataRecordMapPair> indexAssignmentMapPairList = DataRecordMapPair.toDataRecordMapPairList(attachedIndexAssignments, managerContext);
        // When two assignments share a position, the one later in the list replaces the earlier
        // one in the map.
        Map<String, DataRecordMapPair> indexAssignmentByPositionMap = setRecordByPosition(indexAssignmentMapPairList);

        List<DataRecord> samplesForBarcodes = new ArrayList<DataRecord>();

        List<List<Map<String, Object>>> indexBarcodesForSamples = new ArrayList<List<Map<String, Object>>>();

        for ( String position : sampleByPositionMap.keySet()) {
            List<Map<String, Object>> indexAssignmentList = new ArrayList<Map<String, Object>>();

            DataRecordMapPair sampleMapPair = sampleByPositionMap.get(position);
            DataRecordMapPair indexAssignmentMapPair = indexAssignmentByPositionMap.get(position);

            // A sample with no assignment at its position still gets an entry with an empty field
            // list, so samplesForBarcodes and indexBarcodesForSamples stay aligned index by index
            // for addChildren.
            if(null == indexAssignmentMapPair) {
                logInfo("Sample " + sampleMapPair.getSampleId() + " well position " + position + " does not have an Index Assignment to auto-assign.  Did not assign an index to this sample");
                samplesForBarcodes.add(sampleMapPair.getDataRecord());
                indexBarcodesForSamples.add(indexAssignmentList);
                continue;
            }

            samplesForBarcodes.add(sampleMapPair.getDataRecord());
            Map<String, Object> indexAssignmentFields = setIndexAssignmentForSample(sampleMapPair, indexAssignmentMapPair);
            indexAssignmentList.add(indexAssignmentFields);
            indexBarcodesForSamples.add(indexAssignmentList);
        }

        for (String warning : warnings) {
            displayWarning(warning);
        }

        if(!indexBarcodesForSamples.isEmpty()) {
            // addChildren takes one list of field maps per parent sample; the returned per-sample
            // lists are flattened into one list with duplicates removed before being attached.
            List<DataRecord> indexBarcodes = ListUtils.flattenListRemoveDuplicates(dataRecordManager.addChildren("IndexBarcode", samplesForBarcodes, indexBarcodesForSamples, user));

            TaskUtilManager.attachRecordsToTask(activeTask, indexBarcodes);
        }

        return new PluginResult(true);
    }

    /**
     * Builds the position key by joining RowPosition and ColPosition, e.g. "B" and "12" give
     * "B12"; records with either part blank are skipped, and a later record at the same position
     * replaces an earlier one. Insertion order follows the input list.
     */
    protected Map<String, DataRecordMapPair> setRecordByPosition(List<DataRecordMapPair> recordMapPairs) throws WorkflowException {
        Map<String, DataRecordMapPair> recordByPositionMap = new LinkedHashMap<String, DataRecordMapPair>();

        for ( DataRecordMapPair recordMapPair : recordMapPairs ) {
            String row = (String) recordMapPair.get("RowPosition");
            String col = (String) recordMapPair.get("ColPosition");

            if ( !StringUtils.isBlank(row) && !StringUtils.isBlank(col) ) {
                recordByPositionMap.put(row + col, recordMapPair);
            }
        }
        return recordByPositionMap;
    }

    /**
     * Combines the index id and tag from the assignment with the sample's ids and well position,
     * and stores the assignment's RecordId so each new IndexBarcode links back to its source
     * assignment.
     */
    protected Map<String, Object> setIndexAssignmentForSample(DataRecordMapPair sampleMapPair, DataRecordMapPair indexAssignmentMapPair) {
        Map<String, Object> indexAssignmentFields = new HashMap<String, Object>();
        indexAssignmentFields.put("IndexId", indexAssignmentMapPair.get("IndexId"));
        indexAssignmentFields.put("IndexTag", indexAssignmentMapPair.get("IndexTag"));
        indexAssignmentFields.put("SampleId", sampleMapPair.getSampleId());
        indexAssignmentFields.put("OtherSampleId", sampleMapPair.get("OtherSampleId"));
        indexAssignmentFields.put("RowPosition", sampleMapPair.get("RowPosition"));
        indexAssignmentFields.put("ColPosition", sampleMapPair.get("ColPosition"));
        indexAssignmentFields.put("InputAssignmentRecordId", indexAssignmentMapPair.get("RecordId"));
        return indexAssignmentFields;
    }
}
