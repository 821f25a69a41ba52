/*
 * On task submit, groups the task's attached records into pools, collects the index barcodes of
 * each pool's parent samples, and checks those index strings position by position and pair by
 * pair. The length check runs for every pool; the other four checks run only when the task option
 * value fully matches that check's regex. Each finding becomes a row map keyed by the TEMP_ field
 * constants and is shown in a read-only table dialog, where cancelling blocks the submit. run must
 * assign the manager fields and resolve the destination fields before any grouping, because the
 * helper methods read that shared state.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.generic.recordmodels.IndexBarcodeModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.tags.MatchingFieldTag;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.PoolMakerTag;
import com.renlavex.tags.multiplexing.ValidateIndexCompatibilityInPoolsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The instance fields below are filled in by run on each call and are read by the helper methods,
 * so none of the helpers work before run has set them.
 */
public class ValidateIndexCompatibilityInPoolsOnSubmit extends DefaultGenericPlugin {

    private RecordModelManager recMan;
    private RecordModelInstanceManager instMan;
    private RecordModelRelationshipManager relationshipMan;
    private DataFieldDefinitionManager defMan;
    private TaskUtilManager taskMan;

    /**
     * Set only by getDestinationPoolIdField. The plate field is assigned only when a visible plate
     * field exists; while it is null, run groups records by the pool field alone.
     */
    private String destinationPoolIdField = null;
    private String destinationPlateIdField = null;

    public ValidateIndexCompatibilityInPoolsOnSubmit() {
        setTaskSubmit(true);
        setOrder(PluginOrder.EARLY.getOrder() - 1);
    }

    @Override
    protected boolean shouldRun() throws Throwable {
        // Only the presence of the option key is tested here; its value, which chooses the
        // optional checks, is parsed in run.
        Map<String ,String> taskOptions = activeTask.getTask().getTaskOptions();
        return TagUtilities.isTaskKeyInTask(ValidateIndexCompatibilityInPoolsTag.VALIDATE_INDEX_COMPATIBILITY_IN_POOLS, taskOptions);
    }

    @Override
    protected PluginResult run() throws Throwable {
        SapioFoundationsLicenseManager licMan = getManager(SapioFoundationsLicenseManager.class);
        licMan.checkLicense(SapioFoundationsLicense.Aliquot);

        recMan = getManager(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        relationshipMan = recMan.getRelationshipManager();
        defMan = dataMgmtServer.getDataFieldDefManager(user);
        taskMan = getManager(TaskUtilManager.class);

        // Loading the SampleModel parents for all attached records in one batch lets the later
        // Parents.ofType lookups read parents that are already loaded.
        List<DataRecord> protocolRecs = activeTask.getAttachedDataRecords(user);
        List<RecordModel> protocols= instMan.addExistingRecords(protocolRecs);
        relationshipMan.loadParents(protocols, SampleModel.class);

        // Must follow the assignment of defMan and taskMan above, since the resolution uses both.
        getDestinationPoolIdField();


        Map<String ,String> taskOptions = activeTask.getTask().getTaskOptions();
        String tagValue = TagUtilities.getTaskOptionValue(ValidateIndexCompatibilityInPoolsTag.VALIDATE_INDEX_COMPATIBILITY_IN_POOLS, taskOptions);
        List<Map<String, Object>> errorsToDisplay = new ArrayList<>();

        boolean ACorGTCheck = false;
        boolean gapCheck = false;
        boolean oneBaseMismatchToleranceCheck = false;
        boolean balancedBaseCheck = false;

        // Each flag is set only when the whole tag value matches that check's regex, since
        // matches() is used and not find(), so one value can turn on several checks. A blank value
        // turns on none, which leaves only the length check.
        if (!StringUtils.isBlank(tagValue)) {

            Matcher ACorGTMatcher = ValidateIndexCompatibilityInPoolsTag.AC_OR_GT_CHECK.getRegex().matcher(tagValue);
            if (ACorGTMatcher.matches()) {
                ACorGTCheck = true;
            }

            Matcher gapMatcher = ValidateIndexCompatibilityInPoolsTag.DUAL_INDEX_CHECK.getRegex().matcher(tagValue);
            if (gapMatcher.matches()) {
                gapCheck = true;
            }

            Matcher oneBaseMismatchToleranceMatcher = ValidateIndexCompatibilityInPoolsTag.ONEBASEMISMATCH_CHECK.getRegex().matcher(tagValue);
            if (oneBaseMismatchToleranceMatcher.matches()) {
                oneBaseMismatchToleranceCheck = true;
            }

            Matcher balancedBaseMatcher = ValidateIndexCompatibilityInPoolsTag.BALANCED_BASE_CHECK.getRegex().matcher(tagValue);
            if (balancedBaseMatcher.matches()) {
                balancedBaseCheck = true;
            }
        }

        // The key joins the pool value with the plate value, so pool "P1" on plate "PL2" becomes
        // "P1 of plate PL2". The same pool name on two plates therefore forms two separate groups.
        Multimap<String, RecordModel> poolIdentifierToProtocols = ArrayListMultimap.create();
        for (RecordModel model : protocols) {
            String poolName = model.getField(destinationPoolIdField);
            if (destinationPlateIdField != null) {
                poolName += " of plate " + model.getField(destinationPlateIdField);
            }
            poolIdentifierToProtocols.put(poolName, model);
        }

        for (String poolName : poolIdentifierToProtocols.keySet()) {
            Collection<RecordModel> protocolsForPool = poolIdentifierToProtocols.get(poolName);
            // Parent samples are merged across all records of the pool, so a sample shared by
            // several records counts only once.
            Set<SampleModel> samplesForProtocols = protocolsForPool.stream()
                    .map(protocol -> protocol.get(Parents.ofType(SampleModel.class)))
                    .flatMap(l -> l.stream())
                    .distinct()
                    .collect(Collectors.toSet());

            Collection<IndexBarcodeModel> indexModels = getIndexForSample(samplesForProtocols);
            // The list can hold the same tag string twice when two index records carry it, and it
            // is empty when no sample has an index. An empty list passes every check, because the
            // per-position loops stop at once and it has no distinct lengths.
            Collection<String> indexes = indexModels.stream().map(model -> model.getIndexTag()).collect(Collectors.toList());

            errorsToDisplay.addAll(performLengthDifferenceCheck(poolName, indexes));

            if (ACorGTCheck) {
                errorsToDisplay.addAll(performACorGTCheck(poolName, indexes));
            }

            if (gapCheck) {
                errorsToDisplay.addAll(performGapCheck(poolName, indexes));
            }

            if (oneBaseMismatchToleranceCheck) {
                errorsToDisplay.addAll(performOneBaseMismatchToleranceCheck(poolName, indexes));
            }

            if (balancedBaseCheck) {
                errorsToDisplay.addAll(performBalancedBaseCheck(poolName, indexes));
            }
        }

        // With no findings the submit goes ahead without any dialog.
        if (errorsToDisplay.isEmpty()) {
            return new PluginResult(true);
        }
        else {
            return promptWarningsInTable(errorsToDisplay);
        }
    }

    /**
     * getIndices gives one set per sample. Flattening into one set means an index record shared by
     * several samples is wrapped and checked only once.
     */
    private Collection<IndexBarcodeModel> getIndexForSample(Set<SampleModel> samples) throws RemoteException, ServerException, IoError {
        SampleUtilManager sampleMan = getManager(SampleUtilManager.class);
        List<Set<DataRecord>> indices = sampleMan.getIndices(RecordModelUtils.getDataRecordList(samples));
        Set<DataRecord> indexBarcodeRecs = indices.stream().flatMap(l -> l.stream()).collect(Collectors.toSet());
        return instMan.addExistingRecordsOfType(indexBarcodeRecs, IndexBarcodeModel.class);
    }

    /**
     * At each position a base's count must equal the quarter share exactly or exceed it by this
     * amount; any other count is an imbalance.
     */
    public static final Integer BASE_BALANCE_TOLERANCE = 1;
    /**
     * Walks the positions from 0 up to the longest index. At each position the four base counts
     * are compared with the integer quarter of the non-gap bases. For example, with A,A,C,G,T the
     * quarter is 5/4=1: A=2 is allowed and the others are 1, so it passes. With A,A the quarter is
     * 0 and A=2, so the position is flagged.
     */
    private Collection <? extends Map<String, Object>> performBalancedBaseCheck(String poolName, Collection<String> indexes) {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();

        // A single index cannot be unbalanced against others. An empty collection passes this
        // guard but returns on the first loop pass.
        if (indexes.size() == 1) {
            return ret;
        }

        AtomicInteger i = new AtomicInteger(0);
        Collection<String> filteredIndexes = indexes;
        // Each base is expected in about a quarter of the bases counted at every position
        Integer optimal;

        while (true) {
            // Positions go 0, 1, 2, and so on. Each pass keeps only indexes longer than the
            // current position, so shorter indexes drop out and the loop ends when none remain.
            int index = i.getAndIncrement();
            filteredIndexes = filteredIndexes.stream()
                    .filter(s -> s.length() > index)
                    .collect(Collectors.toList());
            if (filteredIndexes.isEmpty()) {
                return ret;
            }

            // The reducer prepends each character, so the string is in reverse order, which does
            // not change the counts. Gap characters are dropped so they do not count toward the
            // quarter share.
            String charIndexResultsBaseOnly = filteredIndexes.stream()
                    .map(s -> s.charAt(index))
                    .filter(c -> !c.equals('-'))
                    .reduce("", (c, s) -> s + c, (s1, s2) -> s1 + s2);
            optimal = charIndexResultsBaseOnly.length() / 4;

            Map<Character, Integer> countMap = new HashMap<>();
            countMap.put('A', StringUtils.countMatches(charIndexResultsBaseOnly, 'A'));
            countMap.put('C', StringUtils.countMatches(charIndexResultsBaseOnly, 'C'));
            countMap.put('G', StringUtils.countMatches(charIndexResultsBaseOnly, 'G'));
            countMap.put('T', StringUtils.countMatches(charIndexResultsBaseOnly, 'T'));

            // break limits the result to one row per position, whichever base fails first.
            for (Character base : countMap.keySet()) {
                int count = countMap.get(base);
                if (count != optimal && count != optimal + BASE_BALANCE_TOLERANCE) {
                    // The position is passed 0-based; createFieldMapForError turns it into a
                    // 1-based value.
                    ret.add(createFieldMapForError(poolName, ErrorType.BALANCED_BASE, "A, C, G, and T should be equally represented in each index position.", index));
                    break;
                }
            }
        }
    }

    /**
     * Compares every unordered pair once, which is n(n-1)/2 comparisons, and adds one row per
     * offending pair.
     */
    private Collection<? extends Map<String, Object>> performOneBaseMismatchToleranceCheck(String poolName, Collection<String> indexes) {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();

        if (indexes.size() == 1) {
            return ret;
        }

        List<String> filteredIndexes = indexes.stream().collect(Collectors.toList());

        for (int i = 0; i < filteredIndexes.size(); i++) {
            for (int j = i + 1; j < filteredIndexes.size(); j++) {
                String str1 = filteredIndexes.get(i);
                String str2 = filteredIndexes.get(j);

                // Indexes of different lengths are never compared here; the length check reports
                // those instead.
                if (str1.length() == str2.length()) {
                    ScoringMetrics.Hamming hamming = new ScoringMetrics.Hamming(str1, str2);
                    int distance = hamming.getHammingDistance();
                    // A Hamming distance of 0 or 1 is reported. ACGT against ACGA has distance 1
                    // and is flagged; ACGT against ACTA has distance 2 and passes. Identical
                    // equal-length strings also fall under this threshold.
                    if (distance < 2) {
                        ret.add(createFieldMapForError(poolName, ErrorType.ONE_BASE_MISMATCH, "Indices " + str1 + " and " + str2 + " are too similiar - they have only one base difference.", null));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Flags each position where some indexes have '-' and others have a base. For example,
     * ACGT-TTAA against ACGTTTAA gives '-' and 'T' at position 4, which is reported as position 5.
     * A column that is all '-' or has no '-' passes.
     */
    private Collection<? extends Map<String, Object>> performGapCheck(String poolName, Collection<String> indexes) {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();

        if (indexes.size() == 1) {
            return ret;
        }

        AtomicInteger i = new AtomicInteger(0);
        Collection<String> filteredIndexes = indexes;

        while (true) {
            // Uses the same position walk as the balance check, so positions beyond a shorter
            // index only compare the longer indexes.
            int index = i.getAndIncrement();
            filteredIndexes = filteredIndexes.stream()
                    .filter(s -> s.length() > index)
                    .collect(Collectors.toList());
            if (filteredIndexes.isEmpty()) {
                return ret;
            }

            String charIndexResults = filteredIndexes.stream()
                    .map(s -> s.charAt(index))
                    .reduce("", (c, s) -> s + c, (s1, s2) -> s1 + s2);

            if (charIndexResults.contains("-")) {
                String gapsRemoved = StringUtils.remove(charIndexResults, "-");
                // A column with a '-' is a conflict only if something remains after the gaps are
                // removed, which means at least one index has a base there.
                if (!gapsRemoved.isEmpty()) {
                    ret.add(createFieldMapForError(poolName, ErrorType.DUAL_INDEX, "Some indices have a '-' delimiter at this position while others do not.", index));
                }
            }
        }
    }

    /**
     * Produces at most one row per pool and gives no position, because a length difference is not
     * tied to one column.
     */
    private Collection<? extends Map<String, Object>> performLengthDifferenceCheck(String poolName, Collection<String> indexes) {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();

        if (indexes.size() == 1) {
            return ret;
        }

        long numDistinctLengths = indexes.stream().map(s -> s.length()).distinct().count();

        if (numDistinctLengths > 1) {
            ret.add(createFieldMapForError(poolName, ErrorType.LENGTH_MISMATCH, "The lengths of the indices are not all identical in this pool.", null));
        }

        return ret;
    }

    /**
     * A position passes only when it holds at least one of A or C and at least one of G or T. "AG"
     * passes, while "AC" lacks both G and T and is flagged. '-' is not filtered out here, so a
     * column that is all gaps fails.
     */
    private Collection<? extends Map<String, Object>> performACorGTCheck(String poolName, Collection<String> indexes) {
        ArrayList<Map<String, Object>> ret = new ArrayList<>();

        if (indexes.size() == 1) {
            return ret;
        }

        AtomicInteger i = new AtomicInteger(0);
        Collection<String> filteredIndexes = indexes;

        while (true) {
            int index = i.getAndIncrement();
            filteredIndexes = filteredIndexes.stream()
                    .filter(s -> s.length() > index)
                    .collect(Collectors.toList());
            if (filteredIndexes.isEmpty()) {
                return ret;
            }

            String charIndexResults = filteredIndexes.stream()
                    .map(s -> s.charAt(index))
                    .reduce("", (c, s) -> s + c, (s1, s2) -> s1 + s2);

            if ( (!charIndexResults.contains("G") && !charIndexResults.contains("T")) || (!charIndexResults.contains("A") && !charIndexResults.contains("C"))) {
                ret.add(createFieldMapForError(poolName, ErrorType.AC_OR_GT, "This position is missing either one of (A, C) or one of (G, T).", index));
            }
        }
    }

    /**
     * Enumeration representing different error types in validation.
     */
    public enum ErrorType {
        /**
         * Each constant's display name is what createFieldMapForError stores in the Error Type
         * column.
         */
        DUAL_INDEX("Dual Indexes"),
        AC_OR_GT("A/C or G/T Not Present"),
        ONE_BASE_MISMATCH("One-Base-Mismatch"),
        BALANCED_BASE("Imbalanced Base"),
        LENGTH_MISMATCH("Lengths Mismatch");

        public String errorDisplayName;

        private ErrorType(String errorDisplayName) {
            this.errorDisplayName = errorDisplayName;
        }

        /**
         * Returns the display name of the error type.
         *
         * @return the display name of the error type
         */
        @Override
        public String toString() {
            return errorDisplayName;
        }
    }

    /**
     * Each key is used both in the row maps built by createFieldMapForError and in the table
     * definitions in buildDisplayTable; a value appears in a column only when its key matches one
     * defined there.
     */
    public static final String POOL_NAME_FIELD = "TEMP_POOL_NAME";
    public static final String ERROR_TYPE_FIELD = "TEMP_ERROR_TYPE";
    public static final String ERROR_DETAILS_FIELD = "TEMP_ERROR_DETAILS";
    public static final String POSITION_OF_ISSUE = "TEMP_POSITION_OF_ISSUE";
    /**
     * Creates a map representing a field map for an error.
     *
     * @param poolName the name of the pool
     * @param errorType the type of the error
     * @param errorDetails the details of the error
     * @param positionOfIssue the position of the issue (0-based index)
     * @return a map representing the field map for the error
     */
    public Map<String, Object> createFieldMapForError(String poolName, ErrorType errorType, String errorDetails, Integer positionOfIssue ) {
        Map<String, Object> ret = new HashMap<>();
        ret.put(POOL_NAME_FIELD, poolName);
        ret.put(ERROR_TYPE_FIELD, errorType.toString());
        ret.put(ERROR_DETAILS_FIELD, errorDetails);
        // The key is left out entirely when there is no position, as with the length and pairwise
        // checks. Otherwise the 0-based position becomes 1-based, so position 0 is stored as 1.
        if (positionOfIssue != null) {
            ret.put(POSITION_OF_ISSUE, positionOfIssue + 1);
        }
        return ret;
    }

    /**
     * Builds a table of warnings for display.
     *
     * @return the data field definitions for the table
     * @throws RemoteException if a remote exception occurs
     * @throws ServerException if a server exception occurs
     */
    private DataFieldDefinitions buildDisplayTable() throws RemoteException, ServerException {
        FormBuilder fb = new FormBuilder(managerContext);

        Map<String, FormBuilder.FieldDefinitionValues> formMap = new HashMap<>();
        // The form map is keyed by the same constants that the row maps use, which ties each
        // column to its row values.
        FormBuilder.FieldDefinitionValues fv = fb.new FieldDefinitionValues("Pool Name");
        fv.setEditable(false);
        fv.setFieldType("String");
        fv.setFormOrder(0);
        formMap.put(POOL_NAME_FIELD, fv);

        fv = fb.new FieldDefinitionValues("     Error Type     ");
        fv.setEditable(false);
        fv.setFieldType("String");
        fv.setFormOrder(1);
        formMap.put(ERROR_TYPE_FIELD, fv);

        fv = fb.new FieldDefinitionValues("                     Error Details                     ");
        fv.setEditable(false);
        fv.setFieldType("String");
        fv.setFormOrder(2);
        formMap.put(ERROR_DETAILS_FIELD, fv);

        fv = fb.new FieldDefinitionValues("Position of Issue");
        fv.setEditable(false);
        // Declared as Integer to match the Integer that createFieldMapForError stores for the
        // position.
        fv.setFieldType("Integer");
        fv.setFormOrder(3);
        formMap.put(POSITION_OF_ISSUE, fv);

        fb.addFieldDefinitions(formMap, "Pool Validation Warnings");

        return fb.getDataFieldDefinitions();
    }

    /**
     * Prompts the user with a table of warnings and returns the plugin result based on the user's choice.
     *
     * @param errorsToDisplay the list of errors to display
     * @return the plugin result based on the user's choice
     * @throws RemoteException if a remote exception occurs
     * @throws ServerException if a server exception occurs
     */
    private PluginResult promptWarningsInTable(List<Map<String, Object>> errorsToDisplay) throws RemoteException, ServerException {
        DataFieldDefinitions defs = buildDisplayTable();
        String message = "Index Compatibility Issues";
        String prompt = "Please review the outstanding compatibility issues in this table. \n" +
                "To proceed with the configurations as is, press OK. To cancel the submission, press Cancel.";

        // A null result, from cancelling, fails the plugin and so blocks the submit. Any other
        // result lets the submit go ahead, and the content of the returned rows is ignored.
        List<Map<String, Object>> selection = clientCallback.showTableEntryDialog(message, prompt, defs, errorsToDisplay);
        if (selection == null) {
            return new PluginResult(false);
        }
        return new PluginResult(true);
    }

    /**
     * Resolves the destination pool ID field (and, if displayed, the destination plate ID field) from the active task,
     * or from the subsequent pool maker task that creates pools.
     *
     * @throws RemoteException if a remote exception occurs
     * @throws ServerException if a server exception occurs
     * @throws WorkflowException if no displayed destination pool field can be found
     */
    private void getDestinationPoolIdField() throws RemoteException, ServerException, WorkflowException {
        ActiveTask task = activeTask;
        // Field definitions come from the active task's data type and are reused if the subsequent
        // task is consulted; only visibility is checked again against that task.
        DataFieldDefinitions defs = defMan.getDataFieldDefinitions(task.getDataTypeName());
        List<MatchingFieldTag> matchingTags = TagUtilities.getMatchingFields(PoolMakerTag.ALIQUOT_DESTINATION_POOL, defs);
        List<MatchingFieldTag> matchingTagsDisplayed = MatchingFieldTag.filterTagsToVisisble(matchingTags, task);

        if (matchingTagsDisplayed.isEmpty()) {
            // Falls back to the next pool maker task that creates pools. If there is none, task
            // becomes null and the list stays empty, so the throw below fires before task is used
            // again.
            task = taskMan.getSubsequentTaskWithOptionAndValue(PoolMakerTag.POOL_MAKER, PoolMakerTag.CREATE_POOL_TYPE);
            if (task != null) {
                matchingTagsDisplayed = MatchingFieldTag.filterTagsToVisisble(matchingTags, task);
            }
        }

        if (matchingTagsDisplayed.isEmpty()) {
            throw new WorkflowException("Cannot find a displayed field with field tag " + PoolMakerTag.ALIQUOT_DESTINATION_POOL.getPermutations().iterator().next() + " in either the current task or the subsequent task that creates pool in pool maker.");
        }
        // When several tagged fields are visible, the first one returned is used.
        destinationPoolIdField = matchingTagsDisplayed.iterator().next().getDataFieldName();

        List<MatchingFieldTag> plateTags = TagUtilities.getMatchingFields(PoolMakerTag.ALIQUOT_DESTINATION_PLATE_ID, defs);
        // Plate visibility is checked against whichever task supplied the pool field, the active
        // one or the subsequent one.
        plateTags = MatchingFieldTag.filterTagsToVisisble(plateTags, task);

        if (!plateTags.isEmpty()) {
            destinationPlateIdField = plateTags.iterator().next().getDataFieldName();
        }
    }

}
