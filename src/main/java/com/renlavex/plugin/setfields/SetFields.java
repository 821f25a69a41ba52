/*
 * Sets field values on the records attached to the active step, driven by the step's option tags.
 * shouldRun scans the step options for the next unhandled key that matches the set-field key tag
 * and this plugin's execution order, and stores it in key. run then loops with shouldRun,
 * splitting each key into a data type and each tag value into field/value pairs. setFields writes
 * those pairs to every attached record of that type. Values may contain bracketed context
 * variables, which VariableEvaluator resolves through the manager context, and all changes are
 * stored once after every key passes.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataFieldHelper;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.tags.fieldsetting.SetFieldTag;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SetFields extends ExemplarGenericPlugin {
    
    /**
     * Keys this instance has already handled, kept for its whole life, so each shouldRun call
     * moves on to the next matching key and no key is processed twice.
     */
    private Set<String> evaluatedKeys = new HashSet<String>();
    private Map<String, String> stepOptions;
    /**
     * The current option key, chosen by shouldRun and read by run and setFields.
     */
    private String key;
    /**
     * Built at the start of run; getFieldDefs and the variable evaluators read it, so neither
     * works before run has set it.
     */
    protected ManagerContext managerContext;
    
    
    /**
     * True when a notebook experiment is present or no task is active.
     */
    protected boolean isELN(){
        return notebookExperiment != null || activeTask == null;
    }

    
    /**
     * Selects the next option key to process and returns false once none remain.
     */
    @Override
    protected boolean shouldRun() throws Throwable{
        stepOptions = activeStep.getOptions();
        for (String key : stepOptions.keySet()){
            if (evaluatedKeys.contains(key)) continue;
            if (!SetFieldTag.SET_FIELD_KEY.matches(key)) continue;
            // Keys must also satisfy the tag execution order computed for this plugin instance.
            if (!TagExecutionOrder.getExecutionOrder(this).tagMatches(key)) continue;
            
            // A completed step whose tag value matches the skip-if-submitted tag ends the search
            // with false at once, so later keys are not tried in this call and this key is not
            // marked as handled.
            if (activeStep.getStatus().toString().contains("COMPLETE") && SetFieldTag.SKIP_IF_TASK_SUBMITTED.matches(stepOptions.get(key))){
                // Only set on started tasks
                return false;
            }
            
            // Both must be set before returning true: run reads key, and the set makes the next
            // call skip this key.
            this.key = key;
            evaluatedKeys.add(key);
            return true;
        }
        
        return false;
    }

    
    /**
     * Expects key to be set by an earlier shouldRun call that returned true; each pass handles one
     * key, and the loop condition fetches the next key until none remain.
     */
    @Override
    protected PluginResult run() throws Throwable{
        managerContext = ServerManagerContext.from(exemplarContext);
        
        do{
            Matcher keyMatcher = SetFieldTag.SET_FIELD_KEY.getRegex().matcher(key);
            // matches() must run before group() can be read; it is expected to succeed because
            // shouldRun already checked the key against the same tag.
            keyMatcher.matches();
            String dataType = keyMatcher.group(1).trim();
            // A data type with no lower-case letters, such as "SAMPLE", is left to another tag; a
            // continue in a do-while jumps to the shouldRun condition, so later keys are still
            // processed.
            if (dataType.equals(dataType.toUpperCase())){
                logInfo("Skipping field setting on data type '" + dataType + "' because it is detected to be as part of a different tag.");
                continue;
            }
                
            // An unknown data type aborts the whole run with an exception, before any changes are
            // stored.
            if (!dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains(dataType)){
                throw new WorkflowException("Failed to process task option key '" + key + "'! Data type '" + dataType + "' is not defined in the system.");
            }

            String tagValue = stepOptions.get(key);
            Map<String, String> valuesToSet = new HashMap<String, String>();
            // A blank tag value is logged and skipped without failing the run.
            if (StringUtils.isBlank(tagValue)){
                logError("Failed to process task option key '" + key + "'! The task option key is missing a tag value.");
                continue;
            } 
            
            Matcher valuesMatcher = SetFieldTag.SET_FIELDS_VALUE.getRegex().matcher(tagValue);
            // Each find yields one field/value pair; a field named twice keeps its last value.
            while (valuesMatcher.find()){
                valuesToSet.put(valuesMatcher.group(1).trim(), valuesMatcher.group(2).trim());
            }
            
            if (valuesToSet.isEmpty()){
                logError("Failed to process task option key '" + key + "'! The task option key is missing field values.");
                continue;
            }
            
            // Overwriting is on unless the tag value matches the do-not-overwrite tag.
            PluginResult result = setFields(dataType, valuesToSet, !SetFieldTag.DO_NOT_OVERWRITE_EXISTING.matches(tagValue));
            // A failed result returns at once, so storeChanges is skipped for every key.
            if (!result.isPassed()){
                return result;
            }
            
        } while (shouldRun());
        
        // Changes from all keys are stored together, only after the loop ends.
        transMan.storeChanges();
        return new PluginResult(true);
    }


    /**
     * Applies every pair to each record of the data type on the active step; when shouldOverride
     * is false, non-blank existing values are kept.
     */
    private PluginResult setFields(String dataType, Map<String, String> valuesToSet, boolean shouldOverride) throws Throwable{
        List<RecordModel> recordModels = new ArrayList<>(activeStep.getRecords(dataType));
        
        // Having no attached records is not an error: it logs and passes, so the remaining keys
        // still run.
        if (recordModels.isEmpty()){
            logInfo("Failed to process task option key '" + key + "'! Step '" + activeStep.getName() + "' does not have any records of type '" + dataType + "' attached.");
            return new PluginResult(true);
        }
            
        FieldDefinitions fieldDefs = getFieldDefs(dataType);
        for (RecordModel record : recordModels){
            for (Map.Entry<String, String> entry : valuesToSet.entrySet()){
                String fieldName = entry.getKey();
                // An undefined field name throws partway through the loop, after earlier records
                // or fields may already have been set in memory; storeChanges is then never
                // reached.
                if (!fieldDefs.isFieldExist(fieldName)){
                    throw new WorkflowException("Field '" + fieldName + "' is not defined for data type '" + dataType + "'!");
                }
                
                if (!shouldOverride){
                    Object value = record.getField(fieldName);
                    // A value counts as existing only when its string form is non-blank, so an
                    // empty string is overwritten.
                    if (value != null && StringUtils.isNotBlank(value.toString())) {
                        continue;
                    }
                }
                
                record.setField(fieldName, evaluateAndProcessValue(fieldDefs.getDefinition(fieldName), entry.getValue()));
            }
        }
        
        return new PluginResult(true);
    }

    
    /**
     * Field definitions cached per data type for this instance, so several keys on one type load
     * them only once.
     */
    private Map<String, FieldDefinitions> dataTypeToFieldDefs = new HashMap<String, FieldDefinitions>();
    private FieldDefinitions getFieldDefs(String dataType) throws RemoteException, ServerException {
        if (!dataTypeToFieldDefs.containsKey(dataType)){
            dataTypeToFieldDefs.put(dataType, new FieldDefinitions(dataType, managerContext));
        }
        
        return dataTypeToFieldDefs.get(dataType);
    }

    
    /**
     * Finds bracketed text with no brackets inside; group 1 is the variable name, for example
     * "TaskName" in "[TaskName]".
     */
    private Pattern variablePattern = Pattern.compile("\\[([^\\[\\]]+)\\]");
    /**
     * Returns null for blank input. Otherwise each recognised variable is replaced by the string
     * form of its value, with null becoming empty, and the result is parsed for the field's type.
     * For example, "Batch-[TaskName]" with the task template name "Lysis" gives "Batch-Lysis".
     * Unrecognised bracketed text stays as written.
     */
    private Object evaluateAndProcessValue(DataFieldDefinition field, String value) throws Throwable {
        if (StringUtils.isBlank(value)) return null;
        
        String evaluatedValue = new String(value.trim());
        // Matching runs on the untrimmed input while replacements go into the trimmed copy;
        // replace swaps every occurrence of the same bracketed text in one step.
        Matcher variableMatcher = variablePattern.matcher(value);
        
        while (variableMatcher.find()){
            String variable = variableMatcher.group(1);
            VariableEvaluator variableEvaluator = VariableEvaluator.getEvaluator(variable);
            if (variableEvaluator == null) continue;
            
            Object evaluatedVariable = variableEvaluator.processVariable(variable, field, managerContext);
            // A value consisting of a single variable keeps the variable's own type
            if (evaluatedValue.trim().equals(variableMatcher.group(0).trim())){
                // For example, "[Date]" alone on a numeric field returns the millisecond timestamp
                // converted for that field, not a formatted string.
                return FieldDefinitions.getConvertedValueForFieldType(field, evaluatedVariable);
            }
            
            evaluatedValue = evaluatedValue.replace(variableMatcher.group(0), evaluatedVariable == null ? "" : evaluatedVariable.toString());
        }
        
        return DataFieldHelper.fromHumanReadableString(field, evaluatedValue);
    }
    
    
    /**
     * Context variables usable in tag values. Each constant's name string is compiled as a regex
     * and must match the whole variable text, case-sensitively. Pairs such as NotebookName and
     * WorkflowName resolve to the same value.
     */
    private enum VariableEvaluator{
        NOTEBOOK_NAME("NotebookName"),
        WORKFLOW_NAME("WorkflowName"),
        DATE("Date"),
        TIME("Time"),
        USER("User"),
        USER_GROUP("UserGroup"),
        ENTRY_NAME("EntryName"),
        TASK_NAME("TaskName"),
        NOTEBOOK_ID("NotebookId"),
        ACTIVE_WORKFLOW_ID("ActiveWorkflowId"),
        ENTRY_ID("EntryId"),
        ACTIVE_TASK_ID("ActiveTaskId"),
        EXPERIMENT_ID("ExperimentId"),
        ;
        
        private Pattern variablePattern;
        VariableEvaluator(String variablePattern){
            this.variablePattern = Pattern.compile(variablePattern);
        }
        
        /**
         * Returns the first constant whose pattern matches the whole text, or null for blank or
         * unknown names, which the caller leaves unreplaced.
         */
        static VariableEvaluator getEvaluator(String variable){
            if(StringUtils.isBlank(variable)) return null;
            for (VariableEvaluator option : VariableEvaluator.values()){
                if (option.variablePattern.matcher(variable).matches()){
                    return option;
                }
            }

            return null;
        }
        
        /**
         * Dispatches to the resolver for this constant; the default branch is reached only by a
         * constant that has no case.
         */
        Object processVariable(String variable, DataFieldDefinition field, ManagerContext managerContext) throws Exception{
            switch(this){
                case DATE:
                    return this.processDate(field, managerContext);
                case ENTRY_ID:
                case ACTIVE_TASK_ID:
                    return this.processActiveStepId(managerContext);
                case NOTEBOOK_ID:
                case ACTIVE_WORKFLOW_ID:
                    return this.processProtocolId(managerContext);
                case ENTRY_NAME:
                case TASK_NAME:
                    return this.processStepName(managerContext);
                case NOTEBOOK_NAME:
                case WORKFLOW_NAME:
                    return this.processWorkflowName(managerContext);
                case TIME:
                    return this.processTime(field, managerContext);
                case USER:
                    return this.processUser(managerContext);
                case USER_GROUP:
                    return this.processUserGroup(managerContext);
                case EXPERIMENT_ID:
                    return this.processExperimentId(managerContext);
                default:
                    throw new WorkflowException("Variable '" + variable + "' is not implemented / supported.");
            }
        }

        /**
         * Any failure while finding the experiment is logged and yields null rather than an
         * exception; null is also returned when the experiment's type has no ExperimentId field.
         */
        private Object processExperimentId(ManagerContext managerContext) throws RemoteException, ServerException, NotFound, IoError {
            DataRecord experiment = null;
            try {
                experiment = (new DataRecordUtilManager(managerContext)).getExperiment();
            } catch (Throwable e){
                managerContext.getPluginLogger().logError(e);
            }
            
            if (experiment == null){
                managerContext.getPluginLogger().logError("Unable to set an 'ExperimentId' context variable! Experiment cannot be found.");
                return null;
            }
            
            // Checks the field list of the experiment's data type before reading the value.
            if (!managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser()).getDataFieldDefinitions(experiment.getDataTypeName()).getDataFieldNameList().contains("ExperimentId")){
                managerContext.getPluginLogger().logError("Unable to set an 'ExperimentId' context variable! Experiment '" + experiment.getDataTypeName() + "' does not have an 'ExperimentId' field.");
                return null;
            }
            
            return experiment.getDataField("ExperimentId", managerContext.getUser());
        }

        private Object processActiveStepId(ManagerContext managerContext) throws Exception {
            // Entry and task IDs both come from the active step read out of the exemplar context.
            return ((Step) Step.ACTIVE_STEP.get(managerContext.getExemplarContext())).getActiveId();
        }

        private Object processProtocolId(ManagerContext managerContext) throws Exception {
            // Notebook and workflow IDs both come from the active protocol.
            return ((Protocol) Protocol.ACTIVE_PROTOCOL.get(managerContext.getExemplarContext())).getActiveId();
        }
        
        private Object processStepName(ManagerContext managerContext) throws Exception {
            // Entry and task names both return the active step's template name.
            return ((Step) Step.ACTIVE_STEP.get(managerContext.getExemplarContext())).getTemplateName();
        }
        

        private String processWorkflowName(ManagerContext managerContext) throws Exception {
            return ((Protocol) Protocol.ACTIVE_PROTOCOL.get(managerContext.getExemplarContext())).getTemplateName();
        }

        /**
         * Field types outside the listed codes throw, which aborts the run.
         */
        private Object processDate(DataFieldDefinition field, ManagerContext managerContext) throws WorkflowException{
            // Numeric field types get the current timestamp, text-like ones a formatted string
            switch (field.dataFieldType){
            case 3:
            case 7:
                return System.currentTimeMillis();
            case 6:
            case 10:
            case 13:
                // Text-like fields get year/month/day separated by slashes, in the default time
                // zone.
                return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis()));
            default:
                throw new WorkflowException("Failed to set a Date value on field '" + field.dataFieldName + "'! Field is not in the appropriate format. Expected formats are: Date, Long, Pick List, Selection, Text");
            
            }
        }
        
        private Object processTime(DataFieldDefinition field, ManagerContext managerContext) throws WorkflowException{
            // Numeric field types get the current timestamp, text-like ones a formatted string
            switch (field.dataFieldType){
            case 3:
            case 7:
                return System.currentTimeMillis();
            case 6:
            case 10:
            case 13:
                // Uses a 24-hour clock and appends the default time zone's abbreviation.
                return new SimpleDateFormat("HH:mm:ss z").format(new Date(System.currentTimeMillis()));
            default:
                throw new WorkflowException("Failed to set a Time value on field '" + field.dataFieldName + "'! Field is not in the appropriate format. Expected formats are: Date, Long, Pick List, Selection, Text");
            
            }
        }
        
        /**
         * Builds "Last, First M." from the non-blank name parts, keeping only the middle name's
         * first letter; when every part is blank it falls back to the username.
         */
        private String processUser(ManagerContext managerContext) throws RemoteException{
            String firstName = managerContext.getUser().getFirstName();
            String lastName = managerContext.getUser().getLastName();
            String middleName = managerContext.getUser().getMiddleName();
        
            StringBuilder name = new StringBuilder();
            if (StringUtils.isNotBlank(lastName)){
                name.append(lastName);
            }
            if (StringUtils.isNotBlank(firstName)){
                if (name.length() > 0) name.append(", ");
                name.append(firstName);
            }
            if (StringUtils.isNotBlank(middleName)){
                if (name.length() > 0) name.append(" ");
                name.append(middleName.charAt(0) + ".");
            }
            
            if (name.length() == 0){
                name.append(managerContext.getUser().getUsername());
            }
            
            return name.toString();
        }
            
            
        private String processUserGroup(ManagerContext managerContext) throws RemoteException, ServerException{
            // A user with no group yields null, which becomes an empty string when embedded in a
            // longer value.
            if (managerContext.getUser().getUserGroup() == null) return null;
            return managerContext.getUser().getUserGroup().getGroupName();
        }
        
    }
    

}
