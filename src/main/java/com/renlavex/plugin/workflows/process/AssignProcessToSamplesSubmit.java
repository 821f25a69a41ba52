package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.AssignProcessToSamplesTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Task-submit plugin that gives every sample in the task that has no AssignedProcess parent a new
 * AssignedProcess record, then sets the sample's ExemplarSampleStatus to match.
 */
public class AssignProcessToSamplesSubmit extends DefaultGenericPlugin {
    
    private Map<String, String> taskOptions;
    
    /**
     * Field name on the temporary form data type; it is also the key for the process name in the
     * dialog value maps.
     */
    public static final String FIELD_PROCESS_NAME = "dDe5k32krj2929DA3f3fFFSalk9898SDF";
    
    /**
     * Temporary data type used only to build the process selection dialog; joined with
     * FIELD_PROCESS_NAME it forms the preference key written in getProcessFromUser.
     */
    public static final String DT_TEMP_DATA_TYPE = "k3nijKJIjiiuj33ekjIIJkfji3kKIkf";
    /**
     * Holds HTML from logWarningMsg; the last warning set is prepended to the dialog message so
     * the user sees why automatic assignment failed.
     */
    private String warning = "";
    
    public AssignProcessToSamplesSubmit() {
        setTaskSubmit(true);
        setOrder(PluginOrder.MIDDLE.getOrder());
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    /**
     * run() reads taskOptions, so this must set the field before run() is called.
     */
    @Override
    protected boolean shouldRun() throws Throwable {
        //get the task options.
        taskOptions = activeTask.getTask().getTaskOptions();
        
        return TagUtilities.isTaskKeyInTask(AssignProcessToSamplesTag.ASSIGN_PROCESS_TO_SAMPLES, taskOptions);
    }

    @Override
    protected PluginResult run() throws Throwable {
        //get the tag.
        AssignProcessToSamplesTag tag = (AssignProcessToSamplesTag)TagManager.getTagInstance(AssignProcessToSamplesTag.class);
        
        //get the sample records associated with this tak.
        List<DataRecord> sampleRecList = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
        
        // Zero samples is treated as a failure, not a no-op, so the user is told the tag had
        // nothing to act on.
        if(sampleRecList.isEmpty()) {
            String message = "Unable to execute a plugin behind tag " + tag.getTagName() + ". Task does not have attached sample records to process.";
            
            displayError(StringUtil.formatDisplayMessage(message, 70));
            logError(message);
            
            return new PluginResult(false);
        }
        
        //get all the samples that do not have a process attached to them.
        List<DataRecord> sampleRecList_WithoutProcess = getSamplesWithoutProcess(sampleRecList);
        
        //if all records have process defined, then stop.
        if(sampleRecList_WithoutProcess.isEmpty()) return new PluginResult();        
        
        //otherwise, remove samples without process from complete list; the remaining samples are used to derive the process name.
        sampleRecList.removeAll(sampleRecList_WithoutProcess);        
        
        //get process name, if defined in a tag.
        String processName = null;
        
        //get tag option, if any.
        String taskOptionValue = TagUtilities.getTaskOptionValue(tag, taskOptions);
        
        //get mapping between name and workflow/step.
        //we need to know it regardless of whether process is provided as a tag option, because 
        //the process may be assigned by the user, so we need to validate process name assigned by the user.
        Map<String, WorkflowAndStep> processNameToWorkflowAndStep = getProcessNameToWorkflowAndStep(activeWorkflow.getWorkflow().getWorkflowName());
        
        // Null means no active Process records exist. An empty map means active processes exist
        // but none has a Process Workflow record; that case falls through to validation, where no
        // name is accepted.
        if(processNameToWorkflowAndStep == null) {
            displayError(StringUtil.formatDisplayMessage("Unable to assign a process to sample records. System does not contain any Process recors that have an \"Is Active\" status of True.", 70));
            return new PluginResult(false);            
        }
        // An option value that matches none of the three patterns leaves processName null, so the
        // user is prompted.
        if(StringUtils.isNotBlank(taskOptionValue)) {
            String warningLingo = null;
            Matcher optionValueMatcher = null;
            
            //check for auto-assign first.            
            if((optionValueMatcher = AssignProcessToSamplesTag.AUTO_ASSIGN_PROCESS.getRegex().matcher(taskOptionValue)).matches()) {
                processName = optionValueMatcher.group(1).trim();
                warningLingo = "Unable to automatically assign a process to samples.";
            }
            //then check for majority.
            else if((optionValueMatcher = AssignProcessToSamplesTag.USE_MAJORITY_PROCESS.getRegex().matcher(taskOptionValue)).matches()) {
                processName = getProcessFromMajority(sampleRecList, false);
                warningLingo = "Unable to assign samples to a process using majority.";
            }
            //finally, check for concensus.
            else if((optionValueMatcher = AssignProcessToSamplesTag.USE_CONSENSUS_PROCESS.getRegex().matcher(taskOptionValue)).matches()) {
                processName = getProcessByConcensus(sampleRecList);
                warningLingo = "Unable to assign a process to samples by concensus.";
            }
            
            //check that the process name retrieved from the task option is defined in the system.
            if(!processNameToWorkflowAndStep.containsKey(processName)) {
                warning = logWarningMsg(warningLingo + " Process \"" + processName + "\" is not defined in the system.");
                
                processName = null;
            }
        }
        //if no process name is defined, then ask the user to specify it.
        List<String> processNameList = null;
        
        // One list entry is returned per sample in sampleRecList_WithoutProcess, in the same
        // order, so the index loop below can pair them.
        if(StringUtils.isBlank(processName)) {
            //get process majority to suggest to the user.
            //true, because the user is going to choose.
            processNameList = getProcessFromUser(getProcessFromMajority(sampleRecList, true), sampleRecList_WithoutProcess, processNameToWorkflowAndStep.keySet());
            
            //if null, user has cancelled operation, so return a false plugin result.
            if(processNameList == null) return new PluginResult(false);
        }
        //otherwise, plug process name provided as a tag option.
        else processNameList = new ArrayList<>(Collections.nCopies(sampleRecList_WithoutProcess.size(), processName));
        //now we have process names assigned to all sample records; create corresponding assigned process records and associate with appropriate samples.
        
        //for future look up.
        List<Map<String, Object>> sampleMapList_WithoutProcess = dataRecordManager.getFieldsForRecords(sampleRecList_WithoutProcess, user);
        
        //get request record id's.
        List<Long> requestRecIdList = getRequestRecIdListFromSamples(sampleRecList_WithoutProcess);
        
        //create corresponding assigned process records and associate with appropriate samples.
        List<DataRecord> assignedProcessRecList = null;
        
        List<Map<String, Object>> assignedProcessMapList = new ArrayList<>(sampleRecList_WithoutProcess.size());
        List<List<DataRecord>> sampleRecLists_ToAddToAssignedProcesses = new ArrayList<>(sampleRecList_WithoutProcess.size());
        List<Object> sampleStatusList = new ArrayList<>(sampleRecList_WithoutProcess.size());
        
        FieldDefinitions assignedProcessFieldDefs = new FieldDefinitions("AssignedProcess", managerContext);
        
        // processNameList, sampleMapList_WithoutProcess and requestRecIdList are all in the order
        // of sampleRecList_WithoutProcess; index ties them together.
        for(int index = 0; index < processNameList.size(); index++) {
            processName = processNameList.get(index);
            
            String status = processNameToWorkflowAndStep.get(processName).workflowName;
            
            // A process whose first workflow is the one now running gets "In Process -
            // <workflow>". Any other gets "Ready for - <workflow>", e.g. a process mapped to
            // workflow "QC" run from "Extraction" gives "Ready for - QC".
            status = activeWorkflow.getWorkflow().getWorkflowName().equals(status) ? "In Process - " + status : "Ready for - " + status;
            
            sampleStatusList.add(status);
            
            Map<String, Object> assignedProcessMap = new HashMap<>();
            assignedProcessMapList.add(assignedProcessMap);
            
            assignedProcessMap.put("SampleId", sampleMapList_WithoutProcess.get(index).get("SampleId"));
            assignedProcessMap.put("SampleRecordId", sampleMapList_WithoutProcess.get(index).get("RecordId"));
            assignedProcessMap.put("ProcessName", processName);
            assignedProcessMap.put("ProcessStepNumber", processNameToWorkflowAndStep.get(processName).stepNumber);
            assignedProcessMap.put("Status", status);
            assignedProcessMap.put("Reprocessing", false);
            
            // These fields are optional on AssignedProcess, so they are written only when the data
            // type defines them.
            if(assignedProcessFieldDefs.isFieldExist("RequestRecordId")) assignedProcessMap.put("RequestRecordId", requestRecIdList.get(index));
            
            if(assignedProcessFieldDefs.isFieldExist("OtherSampleId")) assignedProcessMap.put("OtherSampleId", sampleMapList_WithoutProcess.get(index).get("OtherSampleId"));
            
            // Each new AssignedProcess gets exactly one child: the sample at the same index.
            sampleRecLists_ToAddToAssignedProcesses.add(Arrays.asList(sampleRecList_WithoutProcess.get(index)));
        }
        
        //set statuses for samples.
        new DataRecordUtilManager(managerContext).setValuesForRecords(sampleRecList_WithoutProcess, 
                                                              "ExemplarSampleStatus", 
                                                              sampleStatusList);
        
        //add assigned process records.
        assignedProcessRecList = dataRecordManager.addDataRecords("AssignedProcess", assignedProcessMapList, user);
        
        // addChildren pairs parents with child lists by position, so both lists must keep the same
        // order and length.
        dataRecordManager.addChildren(assignedProcessRecList, sampleRecLists_ToAddToAssignedProcesses, user);

        return new PluginResult(true);
    }
    
    //populates a list of records that do not have processes assigned to them.
    private List<DataRecord> getSamplesWithoutProcess(List<DataRecord> sampleRecList) throws Exception {
        List<DataRecord> sampleRecList_WithoutProcess = new ArrayList<>();
        
        //get parent assigned processes
        List<List<DataRecord>> assignedProcessRecords = dataRecordManager.getParentsOfType(sampleRecList, "AssignedProcess", user);
        
        // getParentsOfType returns one list per input record, so index matches sampleRecList.
        for(int index = 0; index < sampleRecList.size(); index ++) {
            // Null entries are dropped first, so a list holding only nulls still counts as having
            // no process.
            if(ListUtils.removeNullValues(assignedProcessRecords.get(index)).isEmpty()) sampleRecList_WithoutProcess.add(sampleRecList.get(index));
        }
        
        return sampleRecList_WithoutProcess;
    }
    
    /**
     * Counts process names across the distinct AssignedProcess parents of the given samples.
     * Example: counts {A:3, B:3, C:1} give the tied list [A, B]. With handleAmbiguity false, a tie
     * returns null and sets a warning. With it true, the first tied name is returned; which one
     * that is depends on HashMap iteration order. The result is used only as the dialog's
     * suggested value.
     */
    private String getProcessFromMajority(List<DataRecord> sampleRecList, boolean handleAmbiguity) throws Exception {
        if(sampleRecList.isEmpty()) return null;
        
        Map<String, Integer> processNameToCounter = new HashMap<>();
        
        //get process records.
        List<List<DataRecord>> assignedProcessRecords = dataRecordManager.getParentsOfType(sampleRecList, "AssignedProcess", user);
        
        //get process names off of process records.
        List<Object> processNames = dataRecordManager.getValueList(ListUtils.flattenListRemoveDuplicates(assignedProcessRecords), "ProcessName", user);
        
        //calculate counter for processes in sample records.
        for(Object processName : processNames) {
            // A process name counts once per distinct AssignedProcess record, not once per sample.
            if(!processNameToCounter.containsKey(processName)) processNameToCounter.put((String)processName, 0);
            
            processNameToCounter.put((String)processName, processNameToCounter.get(processName) + 1);
        }
        
        //identify the process with the highest number of occurences.
        List<String> processNamesWithHighestOccurrence = new ArrayList<>();
        
        // Any count of at least 1 beats this starting value, so the first key seen always starts
        // the list.
        int highestOccurence = 0;
        
        for(String processName : processNameToCounter.keySet()) {
            if(processNameToCounter.get(processName) > highestOccurence) {
                processNamesWithHighestOccurrence = new ArrayList<>(Arrays.asList(processName));
                
                highestOccurence = processNameToCounter.get(processName);
            }
            //got a tie.
            else if(processNameToCounter.get(processName).equals(highestOccurence)) processNamesWithHighestOccurrence.add(processName);
        }
        
        //found a duplicate, which means that two processes are tied for the largest number of occurences.
        if(processNamesWithHighestOccurrence.size() != 1 && !handleAmbiguity) {
            //log a warning.
            warning = logWarningMsg(handleAmbiguity ?
                                      "Unable to obtain a process name from attached sample records." :                                      
                                      "Unable to assign samples to a process using majority. Ambiguity was detected between following processes: " + StringUtils.join(processNamesWithHighestOccurrence, ", "));

            return null;            
        }
        
        return processNamesWithHighestOccurrence.get(0);
    }
    
    /**
     * Succeeds only when every AssignedProcess parent of the samples carries the same single name.
     * Zero names or several distinct names both return null with a warning.
     */
    private String getProcessByConcensus(List<DataRecord> sampleRecList) throws Exception {
        if(sampleRecList.isEmpty()) return null;
        
        List<List<DataRecord>> assignedProcessRecords = dataRecordManager.getParentsOfType(sampleRecList, "AssignedProcess", user);
        
        //get process names off of process records.
        List<Object> processNames = ListUtils.removeDuplicates(
                dataRecordManager.getValueList(
                    ListUtils.flattenListRemoveDuplicates(assignedProcessRecords), 
                    "ProcessName",
                    user));
        
        //check the size of collection, since it should only consist of one name.
        if(processNames.size() == 1) return (String)processNames.get(0);
        
        //otherwise
        //log a warning and return null.
        warning = logWarningMsg("Unable to assign a process to samples by concensus. Sample records within this task are associated with " + processNames.size() + " processes.");
        
        return null;
    }
    
    /**
     * Shows a form for one sample or a table for several, repeating until every row names a
     * process in processNameSet, and returns names in the order of sampleRecList_WithoutProcess.
     * Returns null when the user cancels or closes the dialog.
     */
    private List<String> getProcessFromUser(String defaultProcess, List<DataRecord> sampleRecList_WithoutProcess, Set<String> processNameSet) throws Exception {
        //store the workflow name in the user's system preferences so that it can be looked up.
        Map<String, String> systemPrefs = dataMgmtServer.getSystemManager(user).getPreferences(0, user.getUsername());

        // Stores the current workflow name under the temporary type:field key in the user's
        // preferences so the selection field can look it up while the dialog is open. It is
        // removed at the end of this method.
        systemPrefs.put(DT_TEMP_DATA_TYPE + ":" + FIELD_PROCESS_NAME, activeWorkflow.getWorkflow().getWorkflowName());

        dataMgmtServer.getSystemManager(user).setPreferences(0, user.getUsername(), systemPrefs);
        //now, systemPrefs will have following entry: <DT_TEMP_DATA_TYPE:FIELD_PROCESS_NAME, [WF_NAME]>
        
        DataFieldDefinitions fieldDefs = getDefinitionsForDisplay();
        
        //create a list of proces names to return.
        List<String> processes = new ArrayList<>();
        
        //only one sample.
        if(sampleRecList_WithoutProcess.size() == 1) {
            Map<String, Object> sampleMap = sampleRecList_WithoutProcess.get(0).getFields(user);
            
            Map<String, Object> displayMap = new HashMap<>();
            displayMap.put("SampleId", sampleMap.get("SampleId"));
            displayMap.put("OtherSampleId", sampleMap.get("OtherSampleId"));
            displayMap.put(FIELD_PROCESS_NAME, defaultProcess);
            
            boolean accepted = false;
            String message = warning + "Please specify a process name to be applied to a sample record using a form displayed below.";
            String errorMsg = "";
            //show the dialog until the input is valid.
            while(!accepted) {
                // Refills the form with the last entered values, so a rejected entry is shown
                // again with the error above it.
                fieldDefs = new FormBuilder(managerContext).getFieldsWithValues(fieldDefs, displayMap);
                
                displayMap = clientCallback.showFieldEntryDialog("Process Selection Details", errorMsg + message, fieldDefs);
                
                //cancel was clicked.
                if(displayMap == null || displayMap.isEmpty()) return null;

                // Set true first and cleared by any failed check, so one pass decides whether the
                // dialog repeats.
                accepted = true;
                
                //dialog returned some value(s); validate.
                //check if process is defined.
                if(StringUtils.isBlank((String)displayMap.get(FIELD_PROCESS_NAME))) {
                    accepted = false;
                    errorMsg = logErrorMsg("Missing process name!");
                }
                
                //check that process name corresponds to a process name defined in the system.
                if(!processNameSet.contains(displayMap.get(FIELD_PROCESS_NAME))) {
                    accepted = false;
                    errorMsg = logErrorMsg("Process \"" + displayMap.get(FIELD_PROCESS_NAME) + "\" is not defined in the system!");
                }
            }
            
            processes.add((String)displayMap.get(FIELD_PROCESS_NAME));
        }
        //multiple samples.
        else {
            // Builds one table row per sample, in sample order; each row is prefilled with the
            // suggested default process.
            List<Map<String, Object>> sampleMapList = dataRecordManager.getFieldsForRecords(sampleRecList_WithoutProcess, user);
            
            List<Map<String, Object>> displayMapList = new ArrayList<>();
            
            for(Map<String, Object> sampleMap : sampleMapList) {            
                Map<String, Object> displayMap = new HashMap<>();     
                displayMapList.add(displayMap);
                
                displayMap.put("SampleId", sampleMap.get("SampleId"));
                displayMap.put("OtherSampleId", sampleMap.get("OtherSampleId"));
                displayMap.put(FIELD_PROCESS_NAME, defaultProcess);
            }
            
            boolean accepted = false;
            String message = warning + "Please specify a process name to be applied to sample records displayed below.";
            String errorMsg = "";
            //show the dialog until the input is valid.
            while(!accepted) {                
                // errorMsg is empty on the first showing and holds the previous failure on later
                // ones.
                displayMapList = clientCallback.showTableEntryDialog("Process Selection Details", errorMsg + message, fieldDefs, displayMapList);
                
                //cancel was clicked.
                if(displayMapList == null || displayMapList.isEmpty()) return null;

                accepted = true;
                
                //dialog returned some value(s); validate.
                for(Map<String, Object> displayMap : displayMapList) {
                    //check if process is defined.
                    if(StringUtils.isBlank((String)displayMap.get(FIELD_PROCESS_NAME))) {
                        accepted = false;
                        errorMsg = logErrorMsg("One or more sample records did not have a process assigned!");
                        
                        // Stops at the first invalid row, so only one error is reported per round.
                        break;
                    }

                    //check that process name corresponds to a process name defined in the system.
                    if(!processNameSet.contains(displayMap.get(FIELD_PROCESS_NAME))) {
                        accepted = false;
                        
                        errorMsg = logErrorMsg("Process \"" + displayMap.get(FIELD_PROCESS_NAME) + "\" is not defined in the system!");
                        
                        break;
                    }
                }
            }
            
            //populate the list of process names from the dialog.
            Map<String, String> sampleIdToProcess = new HashMap<>();
            
            // The table result is mapped back by SampleId rather than by row position. If two rows
            // share a SampleId, the last row's choice applies to both.
            for(Map<String, Object> displayMap : displayMapList) {
                sampleIdToProcess.put((String)displayMap.get("SampleId"), (String)displayMap.get(FIELD_PROCESS_NAME));
            }
            
            for(Map<String, Object> sampleMap : sampleMapList) {
                processes.add(sampleIdToProcess.get(sampleMap.get("SampleId")));
            }
        }
        
        //remove the temporary preference entry.
        systemPrefs = dataMgmtServer.getSystemManager(user).getPreferences(0, user.getUsername());
        // Preferences are read again before removal so that only this key is dropped from the
        // current set.
        systemPrefs.remove(DT_TEMP_DATA_TYPE + ":" + FIELD_PROCESS_NAME);
        dataMgmtServer.getSystemManager(user).setPreferences(0, user.getUsername(), systemPrefs);

        return processes;
    }
    
    /**
     * Maps each active process name to one workflow and step. The workflow matching workflowName
     * is chosen if any; otherwise the one with the lowest step number. Example: workflows (B, step
     * 2) and (C, step 1) with current workflow A give C/1, while a current workflow of B gives
     * B/2. Processes with no workflow records are left out, so they can never be chosen or
     * validated.
     */
    private Map<String, WorkflowAndStep> getProcessNameToWorkflowAndStep(String workflowName) throws Exception {
        Map<String, WorkflowAndStep> processNametoWorkflowAndStep = new HashMap<>();
        
        boolean isBlankWfName = StringUtils.isBlank(workflowName);
        
        //get all active process records.
        List<DataRecord> processRecList = dataRecordManager.queryDataRecords("Process", "PROCESS.ISACTIVE = 1", user);
        
        if(processRecList.isEmpty()) {
            logError("Unable to assign a process to sample records. System does not contain any Process recors that have an \"Is Active\" status of True.");
            
            return null;
        }
        
        // getValueList and getChildrenOfType both follow processRecList order, so index pairs a
        // name with its workflow list.
        List<Object> processNameList_FromRecs = dataRecordManager.getValueList(processRecList, "ProcessName", user);
        
        //get process workflow records.
        List<List<DataRecord>> processWorkflowListList = dataRecordManager.getChildrenOfType(processRecList, "ProcessWorkflow", user);
        
        //get the fields of process workflow records.
        List<List<Map<String, Object>>> processWorkflowMapListList = new DataRecordUtilManager(managerContext).getFieldsForRecords(processWorkflowListList);
        
        //iterate through process workflow records and extract the information from them.
        for(int index = 0; index < processNameList_FromRecs.size(); index++) {
            String workflowName_Found = null;
            Long stepNumber_Found = null;
            
            //iterate through process workflow records for current process.
            for(Map<String, Object> processWorkflowMap : processWorkflowMapListList.get(index)) {
                //get the workflow name (key) and step number (tie-breaker) from the record.
                String workflowName_Current = (String)processWorkflowMap.get("WorkflowName");
                Long stepNumber_Current = (Long)processWorkflowMap.get("ProcessStepNumber");
                
                //need to find the workflow for the current process with the lowest step number.
                //exception to this rule is when workflow name matches, in which case we immediately flag it and move on to the next process.
                if(!isBlankWfName && workflowName.equals(workflowName_Current)) {
                    workflowName_Found = workflowName;
                    stepNumber_Found = stepNumber_Current;
                    
                    break;
                }
                
                // A record with a null step number is taken only while nothing has been found yet,
                // and any later non-null step replaces it.
                if(stepNumber_Found == null ||
                   (stepNumber_Current != null && stepNumber_Found > stepNumber_Current)) {
                    workflowName_Found = workflowName_Current;
                    stepNumber_Found = stepNumber_Current;
                }
            }
            
            // A process with no workflow records is logged and left out of the map.
            if(workflowName_Found == null) logError("Process \"" + processNameList_FromRecs.get(index)+ "\" does not contain any Process Workflow records.");
            else if(stepNumber_Found == null) logError("Process \"" + processNameList_FromRecs.get(index)+ "\" has a Process Workflow record without a step number.");
            else {
                WorkflowAndStep workflowAndStep = new WorkflowAndStep();
                workflowAndStep.workflowName = workflowName_Found;
                workflowAndStep.stepNumber = stepNumber_Found;
                
                processNametoWorkflowAndStep.put((String)processNameList_FromRecs.get(index), workflowAndStep);
            }
        }

        return processNametoWorkflowAndStep;
    }
    
    /**
     * Returns one entry per sample in the same order; null when the sample has no request,
     * otherwise the record id of the first request returned.
     */
    private List<Long> getRequestRecIdListFromSamples(List<DataRecord> sampleRecList) throws Exception {
        TrackerManager trackerManager = new TrackerManager(managerContext);
        
        List<List<DataRecord>> requestRecListList = trackerManager.getRequestsForSamples(sampleRecList);
        
        List<Long> requestRecIdList = new ArrayList<>();
        
        for(List<DataRecord> requestRecList : requestRecListList) {
            if(requestRecList.isEmpty()) requestRecIdList.add(null);
            else requestRecIdList.add(requestRecList.get(0).getRecordId());
        }
        
        return requestRecIdList;
    }
    
    /**
     * Builds the dialog fields on the temporary data type. SampleId and OtherSampleId are
     * read-only and labelled from the Sample definitions, and the process name uses the Process
     * definition's label.
     */
    private DataFieldDefinitions getDefinitionsForDisplay() throws Exception {
        FieldDefinitions sampleDefinitions = new FieldDefinitions("Sample", managerContext);
        
        FormBuilder formBuilder = new FormBuilder(managerContext, DT_TEMP_DATA_TYPE);
        
        Map<String, FormBuilder.FieldDefinitionValues> fields = new HashMap<>();
        
        //sample ID field
        FormBuilder.FieldDefinitionValues sampleIdField = formBuilder.new FieldDefinitionValues(sampleDefinitions.getDefinition("SampleId").displayName + "       ");
        sampleIdField.setDataType(DT_TEMP_DATA_TYPE);
        sampleIdField.setDescription(sampleDefinitions.getDefinition("SampleId").description);
        sampleIdField.setEditable(false);
        sampleIdField.setFieldType("String");
        sampleIdField.setFormCol(0);
        sampleIdField.setFormColSpan(2);
        sampleIdField.setFormOrder(0);
        
        fields.put("SampleId", sampleIdField);
        
        //other sample ID field
        FormBuilder.FieldDefinitionValues sampleNameField = formBuilder.new FieldDefinitionValues(sampleDefinitions.getDefinition("OtherSampleId").displayName + "        ");
        sampleNameField.setDataType(DT_TEMP_DATA_TYPE);
        sampleNameField.setDescription(sampleDefinitions.getDefinition("OtherSampleId").description);
        sampleNameField.setEditable(false);
        sampleNameField.setFieldType("String");
        sampleNameField.setFormCol(2);
        sampleNameField.setFormColSpan(2);
        sampleNameField.setFormOrder(1);
        
        fields.put("OtherSampleId", sampleNameField);
        
        FieldDefinitions processDefinitions = new FieldDefinitions("Process", managerContext);
        
        //process name
        FormBuilder.FieldDefinitionValues processNameField = formBuilder.new FieldDefinitionValues(processDefinitions.getDefinition("ProcessName").displayName + "                               ");
        processNameField.setDataType(DT_TEMP_DATA_TYPE);
        processNameField.setDescription(processDefinitions.getDefinition("ProcessName").description);
        processNameField.setEditable(true);
        // A Selection with direct entry off makes the user pick from a list rather than type free
        // text.
        processNameField.setFieldType("Selection");
        processNameField.setDirectEntry(false);
        processNameField.setFormCol(0);
        processNameField.setFormColSpan(4);
        processNameField.setFormOrder(2);
        
        fields.put(FIELD_PROCESS_NAME, processNameField);
        
        formBuilder.addFieldDefinitions(fields, "Process Selection Details");

        DataFieldDefinitions dataFieldDefs = formBuilder.getDataFieldDefinitions();
        
        return dataFieldDefs;
    }
    
    /**
     * Logs msg and returns it as red HTML with two line breaks, ready to put in front of a dialog
     * message.
     */
    private String logErrorMsg(String msg){
        logError(msg);
        return "<font style=\"color:red;\"><b>ERROR:</b></font> " + msg + "<br><br>";
    }
    
    /**
     * Logs msg at info level and returns it as blue HTML with two line breaks for the same use.
     */
    private String logWarningMsg(String msg){
        logInfo(msg);
        return "<font style=\"color:blue;\"><b>WARNING:</b></font> " + msg + "<br><br>";
    }

    //workflow name and step number resolved for a process.
    private class WorkflowAndStep {
        /**
         * Name of the workflow chosen for the process by getProcessNameToWorkflowAndStep.
         */
        String workflowName;
        
        /**
         * A primitive, so a null step number from the record cannot be stored here.
         */
        long stepNumber;
    }
}
