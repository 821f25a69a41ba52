/*
 * Shows a table dialog with one row per Sample or Plate record, listing that record's sample types
 * and the process workflows that accept all of them, then turns the user's picks into process,
 * step and workflow values. The constructor fixes the data type from the first record, loads field
 * definitions and, for plates, their child samples. display() builds the table type and starting
 * rows, shows the dialog, and maps each returned row back to its record through the hidden record
 * id column. getInitialFieldsList() gets its workflow options from
 * getSampleTypeToProcessSelections(), whose option labels SelectionInfo later parses back apart.
 * recordToSelectionInfo keeps the result of the most recent display() call and is null after a
 * cancel.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.TemporaryDataType;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.definition.form.FormBuilder;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator.RecordModelFieldComparator;
import com.renlavex.sapio.commons.recordmodels.ngs.ProcessModel;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.generic.recordmodels.ProcessWorkflowModel;
import com.renlavex.generic.recordmodels.SampleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok adds getters for every field, setters for the non-final ones, and equals/hashCode over
 * this class's own fields only, because callSuper is false.
 */
@Data
@EqualsAndHashCode(callSuper=false)
public class ProcessAssignmentTable<T extends RecordModel> extends ManagerBase {
    
    /**
     * Field names of the temporary table shown in the dialog; each row map passed to and returned
     * from the dialog is keyed by these strings.
     */
    public interface TableCols {
        
        String REQUEST_ID = "_AP_REQUEST_ID";
        String SAMPLE_REC_ID = "_AP_SAMPLE_REC_ID";
        String SAMPLE_ID = "_AP_SAMPLE_ID";
        String SAMPLE_TYPE = "_AP_SAMPLE_TYPE";
        String SELECTED_WORKFLOW = "_AP_SELECTED_WORKFLOW";
        String POSSIBLE_WORKFLOWS = "_AP_POSSIBLE WORKFLOWS";
        String CURRENT_REQUEST_IDS = "_AP_CURRENT_REQUEST_IDS";
    }
    
    /**
     * Splits a label built in getSampleTypeToProcessSelections: "Extraction: Process Step #2: DNA
     * Prep" gives process "Extraction", step "2" and workflow "DNA Prep". Group 1 is greedy, so if
     * a name itself contains ": Process Step #n: ", the split falls on the last such marker.
     */
    private static final Pattern ASSIGNMENT_PATTERN = Pattern.compile("(.+): Process Step #(\\d+): (.+)");

    /**
     * The requests by the name a user knows them by: the record name, else the request id, else
     * the record id.
     */
    public static Map<String, DataRecordMapPair> mapRequestsByName(List<DataRecordMapPair> requests) {
        // Names can collide; when two requests share a name, the one later in the list replaces
        // the earlier one.
        Map<String, DataRecordMapPair> byName = new HashMap<>();
        for (DataRecordMapPair request : requests) {
            // firstNonBlank skips null, empty and whitespace-only values, so a request whose name
            // is blank is keyed by its RequestId, and failing that by its record id.
            byName.put(StringUtils.firstNonBlank((String) request.get("DataRecordName"), (String) request.get("RequestId"),
                    String.valueOf(request.getDataRecord().getRecordId())), request);
        }
        return byName;
    }
    
    /**
     * Own copy of the input records, so the caller's Iterable is read only here and in the id map
     * below.
     */
    private final List<T> records;
    /**
     * Used by display() to find the record for each returned row from its hidden SAMPLE_REC_ID
     * value.
     */
    private final Map<Long, T> recordIdToRecord;
    /**
     * Field definitions of the records' own type (Sample or Plate), used for the identifier
     * column's display name.
     */
    private final Map<String, VeloxFieldDefinition<?>> fieldDefs;
    private Map<T, SelectionInfo> recordToSelectionInfo = null;
    
    private RecordModelManager recMan;
    private RecordModelInstanceManager instMan;
    private RecordModelRelationshipManager relMan;
    
    private final String dataTypeName;
    private String mainIdentifierFieldName;
    /**
     * Field definitions of Sample; for Sample records this is the same map as fieldDefs.
     */
    private final Map<String, VeloxFieldDefinition<?>> sampleDefs;
    
    public ProcessAssignmentTable(ExemplarContext exemplarContext, Iterable<T> records) throws Throwable {
        
        setExemplarContext(exemplarContext);
        DataTypeManager dtMan = getInstance(DataTypeManager.class);
        
        // records must hold at least one record; the first one's type is taken as the type of all
        // of them.
        dataTypeName = IterableUtil.getFirstOrNull(records).getDataTypeName();
        DataTypeDefinition dtDef = dtMan.getDataTypeDefinition(dataTypeName);
        if (dtDef == null) {
            throw new IllegalStateException(dataTypeName + " data type is not found is the system.");
        }
        fieldDefs = dtDef.getVeloxFieldDefinitionMap(user);
        
        this.records = new ArrayList<>();
        Iterables.addAll(this.records, records);
        // Keyed by each record's RecordId field; the record ids written into the table rows must
        // match these keys.
        recordIdToRecord = RecordModelUtil.mapRecordsByFieldValue(records, "RecordId");
        
        recMan = getInstance(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        relMan = recMan.getRelationshipManager();
        
        // Load all required information:
        if ("Sample".equals(dataTypeName)) {
            mainIdentifierFieldName = "SampleId";
            sampleDefs = fieldDefs;
        } else if ("Plate".equals(dataTypeName)) {
            // Child samples are loaded up front so that getSampleType can read them from each
            // plate later without a further load.
            relMan.loadChildren(this.records, SampleModel.class);
            mainIdentifierFieldName = "PlateId";
            dtDef = dtMan.getDataTypeDefinition("Sample");
            if (dtDef == null) {
                throw new IllegalStateException("Sample data type is not found is the system.");
            }
            sampleDefs = dtDef.getVeloxFieldDefinitionMap(user);
        } else {
            throw new IllegalArgumentException("Only Sample and Plate data types are supported.");
        }
    }
    
    /**
     * Displays process assignment table for relevant samples and returns processing info when accepted.
     */
    public Map<T, SelectionInfo> display() throws Throwable {
        
        // Shows an editable table built from the temporary type and one starting row per record;
        // the result is the edited rows, and a blank result is treated as a cancel.
        List<Map<String, Object>> returnedFieldsList = clientCallback.showTableEntryDialog("Assign To Process", "",
                getTemporaryDataType(), getInitialFieldsList());

        // Return immediately if dialog was cancelled
        if (IterableUtil.isBlank(returnedFieldsList)) {
            // The null is both stored and returned, so a cancel also clears any result from an
            // earlier display() call.
            recordToSelectionInfo = null;
            return recordToSelectionInfo;
        }

        // Parse assignments
        Matcher workflowSelectionMatcher = ASSIGNMENT_PATTERN.matcher("");
        recordToSelectionInfo = new HashMap<>();
        Long sampleRecId;
        T sample;
        for (Map<String, Object> fields : returnedFieldsList) {
            sampleRecId = (Long) fields.get(TableCols.SAMPLE_REC_ID);
            sample = recordIdToRecord.get(sampleRecId);
            SelectionInfo selectionInfo = new SelectionInfo(fields, workflowSelectionMatcher);
            // A row whose record id is not in recordIdToRecord ends up under a null key.
            recordToSelectionInfo.put(sample, selectionInfo);
        }
        return recordToSelectionInfo;
    }
    
    /**
     * Builds the dialog's columns: the identifier and sample type columns are read-only, the
     * workflow selection is required and single-select, and two hidden columns carry the record id
     * and the options joined in getInitialFieldsList.
     */
    public TemporaryDataType getTemporaryDataType() throws Throwable {
        FormBuilder fb = new FormBuilder("Assign To Process", "Assign To Process");

        fb.addField(VeloxFieldDefinition.stringFieldBuilder()
                .defaultTableColumnWidth(200)
                .dataFieldName(TableCols.SAMPLE_ID)
                .displayName(getDisplayName(mainIdentifierFieldName, "Sample ID", fieldDefs))
                .editable(false)
                .build());

        fb.addField(VeloxFieldDefinition.stringFieldBuilder()
                .dataFieldName(TableCols.SAMPLE_TYPE)
                .displayName(getDisplayName("ExemplarSampleType", "Sample Type", sampleDefs))
                .editable(false)
                .defaultTableColumnWidth(200)
                .build());

        fb.addField(VeloxFieldDefinition.selectionFieldBuilder()
                .dataFieldName(TableCols.SELECTED_WORKFLOW)
                .displayName("New Process Workflow")
                .directEdit(false)
                .multiSelect(false)
                .required(true)
                .defaultTableColumnWidth(500)
                .isForPluginUseOnly(true)
                .listMode("[Plugin]")
                .build());

        // Hidden column that links each returned row back to its record in display().
        fb.addField(VeloxFieldDefinition.longFieldBuilder()
                .dataFieldName(TableCols.SAMPLE_REC_ID)
                .visible(false)
                .build());

        // No length limit, because the joined option list grows with the number of workflows.
        fb.addField(VeloxFieldDefinition.stringFieldBuilder()
                .dataFieldName(TableCols.POSSIBLE_WORKFLOWS)
                .visible(false)
                .maxLength(Integer.MAX_VALUE)
                .build());
        
        return fb.getTemporaryDataType();
    }
    
    /**
     * Uses the field's configured display name where the field exists in defs; otherwise the given
     * default label.
     */
    private String getDisplayName(String fieldName, String defaultDisplayName, Map<String, VeloxFieldDefinition<?>> defs) {
        VeloxFieldDefinition<?> def = defs.get(fieldName);
        if (def == null) {
            return defaultDisplayName;
        } else {
            return def.getDisplayName();
        }
    }
    
    /**
     * Runs a single workflow query for the distinct sample types of all records, then uses the
     * result to build each record's starting row.
     */
    public List<Map<String, Object>> getInitialFieldsList() throws Throwable {
        List<Map<String, Object>> initialFieldsList = new ArrayList<>();
        
        // Go through all samples and get sample type for each (or per each sample included in each plate)
        Multimap<String, String> sampleTypeToProcessSelections = getSampleTypeToProcessSelections(records.stream()
                .map(this::getSampleType)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toSet()));
        
        // Rows are ordered by the SampleId field, comparing digit runs numerically, so "S2" comes
        // before "S10".
        for (T record : records.stream()
                .sorted(new RecordModelFieldComparator("SampleId", AlphaIntegerStringComparator.ALPHA_INTEGER))
                .collect(Collectors.toList())) {
            
            Map<String, Object> initialFields = new HashMap<>();
            initialFields.put(TableCols.SAMPLE_REC_ID, record.getRecordId());
            initialFields.put(TableCols.SAMPLE_ID, record.getField(mainIdentifierFieldName));
            
            List<String> sampleTypes = getSampleType(record);
            // A plate whose samples are "DNA" and "RNA" shows "DNA, RNA".
            initialFields.put(TableCols.SAMPLE_TYPE, StringUtils.join(sampleTypes, ", "));
            
            /*
             * Get set of workflows for all sample types of current sample. Only workflows common across all of them will
             * be displayed, so intersection of all sets of workflows for internal samples will be illustrated
             */
            Collection<String> processSelections = sampleTypes.stream()
                    .map(sampleTypeToProcessSelections::get) // Collection<String> of names of possible workflows
                    .map(HashSet::new) // convert each to a set
                    .reduce((o1, o2) -> new HashSet<>(SetUtils.intersection(o1, o2)))
                    .orElseGet(HashSet::new); // pool them all together only leaving workflows common for all sample types
            
            // When no workflow fits, POSSIBLE_WORKFLOWS is left out of the row map altogether.
            if (!processSelections.isEmpty()) {
                // Blank labels are dropped, and the rest are joined with "|||" into one hidden
                // string, e.g. "P: Process Step #1: W|||Q: Process Step #3: V".
                initialFields.put(TableCols.POSSIBLE_WORKFLOWS, processSelections.stream()
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.joining("|||")));
            }
            
            initialFieldsList.add(initialFields);
        }
        return initialFieldsList;
    }
    
    /**
     * Get sample type of the given sample or all samples (if it is a plate) associated with it.
     * @throws UnsupportedOperationException if given record is neither of the supported types (Sample or Plate)
     * @return sample types
     */
    private List<String> getSampleType(T record) {
        // A Sample gives a one-item list, which may hold null. A Plate gives its loaded child
        // samples' distinct types, and an empty list when it has no samples.
        if ("Sample".equals(dataTypeName))
            return Collections.singletonList((String) record.getField("ExemplarSampleType"));
        else if ("Plate".equals(dataTypeName))
            return record.get(Children.ofType(SampleModel.class)).stream()
                    .map(SampleModel::getExemplarSampleType)
                    .distinct()
                    .collect(Collectors.toList());
        else
            throw new UnsupportedOperationException();
    }
    
    /**
     * Get sample type to processes mapping for the given sample types.
     * @param sampleTypes List of sample types
     * @return Multi-map where key is sample type and values are list of processes compatible with that sample type.
     */
    public Multimap<String, String> getSampleTypeToProcessSelections(Iterable<String> sampleTypes) throws Throwable {
        // Get all workflows and related processes
        // Look for processes that are linked to the given sample type
        Set<String> processedSampleTypes = new HashSet<>();
        // For types "DNA" and "RNA" the clause becomes "InputSampleType LIKE '%DNA%' OR ... LIKE
        // '%RNA%' OR ... IS NULL OR ... = ''", where each column is qualified by ProcessWorkflow.
        StringBuilder sampleTypeWhereClause = new StringBuilder();
        for (String sampleType : sampleTypes) {
            // Blank and repeated types add no condition; the Set add returns false for a repeat.
            if (!StringUtils.isBlank(sampleType) && processedSampleTypes.add(sampleType)) {
                if (sampleTypeWhereClause.length() != 0) {
                    sampleTypeWhereClause.append(" OR ");
                }
                sampleTypeWhereClause.append("ProcessWorkflow.InputSampleType LIKE '%");
                // Quotes are doubled so the value stays inside the SQL string literal
                sampleTypeWhereClause.append(sampleType.replace("'", "''"));
                sampleTypeWhereClause.append("%'");
            }
        }
        // Workflows with no input type are always queried, so with no usable types the clause
        // holds only the null-or-empty test.
        if (sampleTypeWhereClause.length() != 0) {
            sampleTypeWhereClause.append(" OR ");
        }
        sampleTypeWhereClause.append(
                "ProcessWorkflow.InputSampleType IS NULL OR ProcessWorkflow.InputSampleType = ''");
        
        List<DataRecord> _processWorkflows 
                = dataRecordManager.queryDataRecords("ProcessWorkflow", sampleTypeWhereClause.toString(), user);
        // The query results are wrapped as record models so their parent processes can be loaded
        // through the relationship manager.
        List<ProcessWorkflowModel> processWorkflows 
                = instMan.addExistingRecordsOfType(_processWorkflows, ProcessWorkflowModel.class);
        
        if (IterableUtil.isBlank(processWorkflows)) {
            return HashMultimap.create();
        }
        
        // Loads every workflow's parent processes in one call before the loop reads them.
        relMan.loadParents(processWorkflows, ProcessModel.class);
        
        Multimap<String, String> sampleTypeToProcessSelections = HashMultimap.create();
        String inputSampleTypeString;
        List<String> inputSampleTypes;
        for (ProcessWorkflowModel processWF : processWorkflows) {
            // Get a list of sample types for this workflow selection
            inputSampleTypeString = processWF.getInputSampleType();
            inputSampleTypes = new ArrayList<>();
            
            // The LIKE match is a substring test, so a workflow listing "DNA Library" is also
            // returned for "DNA"; keys come from the exact split values, and lookups by exact type
            // skip such near matches.
            if (StringUtils.isNotBlank(inputSampleTypeString)) {
                // Sample type is listed for the workflow
                inputSampleTypes = Arrays.asList(inputSampleTypeString.split("\\s*,\\s*"));
            } else {
                // No sample type associated with the workflow - make current sample type an option
                for (String sampleType : sampleTypes) {
                    inputSampleTypes.add(sampleType);
                }
                inputSampleTypes.add("");
            }
            
            for (ProcessModel process : processWF.get(Parents.ofType(ProcessModel.class))) {
                // Only active processes with a name yield options; a workflow with several such
                // parent processes yields one label per process.
                if (!StringUtils.isBlank(process.getProcessName())
                        && Boolean.TRUE.equals(process.getIsActive())) {
                    for (String sampleType : inputSampleTypes) {
                        // The label format must stay in step with ASSIGNMENT_PATTERN, which
                        // SelectionInfo uses to read it back; HashMultimap drops repeated
                        // type/label pairs.
                        sampleTypeToProcessSelections.put(sampleType, process.getProcessName() + ": "
                                + "Process Step #" + processWF.getProcessStepNumber() + ": " 
                                + processWF.getWorkflowName());
                    }
                }
            }
        }
        
        return sampleTypeToProcessSelections;
    }
    
    @Data
    public static class SelectionInfo {
        
        /**
         * All three fields are null when the row's selection was blank.
         */
        private final String processName;
        private final String workflowName;
        private final Long workflowStep;
        
        private SelectionInfo(Map<String, Object> row, Matcher workflowSelectionMatcher) {
            String selectedWorkflow = (String) row.get(TableCols.SELECTED_WORKFLOW);
            if (StringUtils.isNotBlank(selectedWorkflow)) {
                // Every non-blank selection must match the pattern; reset() points the shared
                // matcher at this row's value before find().
                if (!workflowSelectionMatcher.reset(selectedWorkflow).find()) { 
                    throw new IllegalStateException("Failure to match selection: \"" + selectedWorkflow + "\"");
                }
                this.processName = workflowSelectionMatcher.group(1);
                // Group 2 contains digits only, so it decodes to the step number, e.g. "2" → 2.
                this.workflowStep = Long.decode(workflowSelectionMatcher.group(2));
                this.workflowName = workflowSelectionMatcher.group(3);
            } else {
                this.processName = null;
                this.workflowName = null;
                this.workflowStep = null;
            }
        }
    }
}
