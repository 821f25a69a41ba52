package com.renlavex.plugin.workflows.sampleroutingtask;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.workflow.Task;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;
import com.renlavex.gwt.client.csp.data.manager.CspDataCacheManager;
import com.renlavex.sapio.commons.collection.set.SetUtil;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskTypeImpl;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatusContainer;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedPlateRecordImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioclientpluginutils.customcolumns.CustomColumnConfigurationHelper;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.AdditionalColumnDataTag;
import com.renlavex.sapioclientpluginutils.tags.workflowcontrol.DefaultColumnDataTag;
import com.renlavex.sapioclientpluginutils.utilities.PluginTaskToolbarButtonUtils;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;
import com.renlavex.veloxclientpluginutils.utilities.DataRecordSortUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin that builds the data set for the sample routing view: the attached samples or plates with
 * their assigned processes and request IDs, the active process workflow lookups, and client cache
 * data, returned as one positional list.
 */
public class RetrieveData extends ExemplarGenericPlugin {

    public RetrieveData() {
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    @Override
    protected PluginResult run() throws Exception {

        // Resolution order for the view's data type: the client's request (first element of
        // userObject), then the option stored on the step, then whichever entry types exist;
        // "Sample" is the fallback.
        String selectedDataType;
        if (userObject == null) {
            selectedDataType = "Sample";
        } else {
            List<Object> objs = (List<Object>) userObject;
            if (objs.isEmpty()) {
                selectedDataType = "Sample";
            } else {
                selectedDataType = (String) objs.get(0);
            }

        }
        RecordModelExemplarAncestorManager rmeam = new RecordModelExemplarAncestorManager(recMan);
        ManagerContext managerContext= ServerManagerContext.from(exemplarContext);
        logInfo("Retrieving data for sample routing task...");
        Protocol activeProtocol = (Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
        activeStep = (Step) exemplarContext.get(Step.ACTIVE_STEP);
        String storedDataType = activeStep.getOption("DATATYPE TO DISPLAY");
        boolean containsPlateEntry = !getPlates().isEmpty();
        boolean containsSampleEntry = notebookExperiment != null ? !notebookExperiment.getExperimentEntryList("Sample", user).isEmpty() : !activeStep.getRecords("Sample").isEmpty();
        // DATATYPE TO DISPLAY - the selected dropdown option if sample view.
        // The stored is the default
        if (containsPlateEntry && containsSampleEntry) {
            // With both plate and sample entries present the user may toggle, so a client choice
            // overrides the stored option. With no stored option the result is "Sample" whatever
            // was requested.
            if (storedDataType == null) {
                selectedDataType = "Sample";
            } else if (selectedDataType == null) {
                selectedDataType = storedDataType;
            }
        } else {
            // With only one kind of entry the stored option wins over the client's request, and
            // without one the view follows the entry type that exists, plates first.
            if (storedDataType == null) {
                if (containsPlateEntry) {
                    selectedDataType = "Plate";
                } else {
                    selectedDataType = "Sample";
                }
            } else {
                selectedDataType = storedDataType;
            }
        }
        // ----- Get list of all 'active' processes -----------
        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        DataTypeDefinition processDataTypeDef = dataTypeManager.getDataTypeDefinition("Process");
        DataTypeDefinition processWorkflowDataTypeDef = dataTypeManager.getDataTypeDefinition("ProcessWorkflow");
        // Fails only when both types are absent; if just one is missing the queries below still
        // run against it.
        if (processDataTypeDef == null && processWorkflowDataTypeDef == null) {
            resultList.add("The Process and/or Process Workflow data type is not in the system.");
            throw new Exception("The Process and/or Process Workflow data type is not in the system.");
        }
        List<DataRecord> processesAvailable = dataRecordManager.queryDataRecords("Process",
                "Process".toUpperCase() + ".ISACTIVE = 1", user);
        // Get the list of fields needed
        List<Map<String, Object>> processesAvailableFieldMaps = dataRecordManager.getFieldsForRecords(processesAvailable, user);
        // Get the list of all Process Workflows for all active Processes -------------
        // A list of lists of FieldMaps, where each inner list is the Process Workflow
        // Field Maps for one of the processesAvailableFieldMaps records
        List<List<Map<String, Object>>> processWorkflowsUnderProcessesAvailable = dataRecordManager
                .getFieldsForChildrenOfType(processesAvailable, "ProcessWorkflow", user);
        // getFieldsForChildrenOfType returns one inner list per parent in the same order as
        // processesAvailable, so this index pairs each process with its workflows.
        int processIndex = 0;
        // Keys: the input sample types from a ProcessWorkflow in a given Process OR the empty string (if the ProcessWorkflows don't have a specified input sample type).
        // Values: the ProcessWorkflow record IDs that have the input sample type.
        Map<String, List<Long>> processWorkflowRecordIdsBySampleType = new HashMap<>();
        // Keys: the ProcessWorkflow record IDs
        // Values: the field maps for the given ProcessWorkflow record ID.
        Map<Long, Map<String, Object>> processWorkflowFieldMapByRecordId = new HashMap<>();
        // Keys: process names
        // Values: Maps of Keys: Step numbers and Values: record IDs of ProcessWorkflows
        Map<String, Map<Long, Long>> processWorkflowFieldMapByProcessNameAndStepNumber = new HashMap<>();
        // For each Process fieldMap
        for (Map<String, Object> processFieldMap : processesAvailableFieldMaps) {
            // Get the process name
            String processName = (String) processFieldMap.get("ProcessName");
            // Using the current process index, get the list of fieldMaps for each of the related
            //   processWorkflowRecordFieldsMap.
            List<Map<String, Object>> processWorkflowsUnderProcess = processWorkflowsUnderProcessesAvailable.get(processIndex);
            // Sort the ProcessWorkflows by ProcessStepNumber
            Collections.sort(processWorkflowsUnderProcess, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(final Map<String, Object> o1, final Map<String, Object> o2) {
                    // A missing step number sorts as 0, ahead of numbered steps.
                    Long processStepNumber1 = (Long) o1.get("ProcessStepNumber");
                    if (processStepNumber1 == null) {
                        processStepNumber1 = 0L;
                    }
                    Long processStepNumber2 = (Long) o2.get("ProcessStepNumber");
                    if (processStepNumber2 == null) {
                        processStepNumber2 = 0L;
                    }
                    return processStepNumber1.compareTo(processStepNumber2);
                }
            });
            // Get the process workflow lineage
            List<String> processWfLineage = new ArrayList<>();
            for (Map<String, Object> processWorkflowFieldMap : processWorkflowsUnderProcess) {
                String workflowName = (String) processWorkflowFieldMap.get("WorkflowName");
                processWfLineage.add(workflowName);
            }
            int processWfIndex = 0;
            int numProcessWfs = processWfLineage.size();
            // For each field map for each related ProcessWorkflow
            for (Map<String, Object> processWorkflowFieldMap : processWorkflowsUnderProcess) {
                // This will be a comma-delimited list of sample types, either multiple or just one
                String sampleTypesCommaDelimited = (String) processWorkflowFieldMap.get("InputSampleType");
                // Workflows without an InputSampleType field are left out of every lookup map but
                // still advance processWfIndex, so lineage and next-workflow links stay
                // positional.
                if (sampleTypesCommaDelimited != null) {
                    sampleTypesCommaDelimited = sampleTypesCommaDelimited.trim();
                    // Get the field map record ID of the current related ProcessWorkflow
                    Long recordId = (Long) processWorkflowFieldMap.get("RecordId");
                    Long stepNumber = (Long) processWorkflowFieldMap.get("ProcessStepNumber");
                    // Add process name and sub-workflow-list to each ProcessWorkflow record
                    List<String> processWorkflowLineage = new ArrayList<>(processWfLineage.subList(processWfIndex, numProcessWfs));
                    processWorkflowFieldMap.put("ProcessName", processName);
                    processWorkflowFieldMap.put("LineageList", processWorkflowLineage);
                    // Do not add the next-Process Workflow record ID field if there is no next-workflow
                    //   like for the last one
                    if (processWfIndex < (numProcessWfs - 1)) {
                        // Add the next-workflow record ID field into the field map
                        Long nextProcessWorkflowRecId = (Long) processWorkflowsUnderProcess.get(processWfIndex + 1).get("RecordId");
                        processWorkflowFieldMap.put("NextProcessWorkflowRecordId", nextProcessWorkflowRecId);
                    }
                    if (processWorkflowFieldMapByProcessNameAndStepNumber.containsKey(processName)) {
                        // Two workflows of one process with the same step number collide here; the
                        // later in sort order wins.
                        processWorkflowFieldMapByProcessNameAndStepNumber.get(processName).put(stepNumber, recordId);
                    } else {
                        Map<Long, Long> processWfRecIdsByStepNumber = new HashMap<>();
                        processWfRecIdsByStepNumber.put(stepNumber, recordId);
                        processWorkflowFieldMapByProcessNameAndStepNumber.put(processName, processWfRecIdsByStepNumber);
                    }
                    // Map the ProcessWorkflow's field map by record ID
                    processWorkflowFieldMapByRecordId.put(recordId, processWorkflowFieldMap);
                    // A list containing the indiv. sample types from the 'comma delimited' sample type field
                    //   (Ex: the sampleTypes ["sample1, sample2"] will be split into an ArrayList of ["sample1", " sample2"].)
                    List<String> sampleTypes;
                    // An empty input type is stored under the "" key, so those workflows are
                    // listed for any sample type the client maps to "".
                    if (!(sampleTypesCommaDelimited.equals(""))) {
                        sampleTypes = Arrays.asList(sampleTypesCommaDelimited.split(","));
                    } else {
                        sampleTypes = Arrays.asList("");
                    }
                    for (String sampleType : sampleTypes) {
                        // Each processWorkflowFieldMap's sample type value
                        sampleType = sampleType.trim();
                        // Associate the sample types with Process Workflow IDs. Using this map, a user can choose a sample from a list of retrieved records. Upon choosing a sample,
                        //   the system can display a list of all ProcessWorkflows (record IDs) to the user that can accept the samples.
                        // If there is already an entry in the HashMap for this sampleType in processWorkflowRecordIdsBySampleType
                        if (processWorkflowRecordIdsBySampleType.containsKey(sampleType)) {
                            // Add the ProcessWorkflow record ID to the list associated with this sampleType
                            if (!(processWorkflowRecordIdsBySampleType.get(sampleType).contains(recordId))) {
                                processWorkflowRecordIdsBySampleType.get(sampleType).add(recordId);
                            }
                        } else {
                            List<Long> processRecordIds = new ArrayList<>();
                            processRecordIds.add(recordId);
                            processWorkflowRecordIdsBySampleType.put(sampleType, processRecordIds);
                        }
                    }
                }
                processWfIndex++;
            }
            processIndex++;
        }

        Task task = null;
        Map<String, String> taskOptions = activeStep.getOptions();
        String inputDataType = "";
        String outputDataType = "";
        // Without an active workflow task, as in a notebook entry, the input and output types
        // default to the index assignment types.
        if (activeTask != null) {
            task = activeTask.getTask();
            inputDataType = task.getInputDataTypeName();
            outputDataType = task.getDataTypeName();
        } else {
            inputDataType = "IndexAssignment";
            outputDataType = "IndexBarcode";
        }
        Collection<RecordModel> attachedSamplesOrPlates = new ArrayList<>();
        ExperimentEntry relatedEntry = null;
        if (activeStep != null && activeStep.getSource() instanceof ExperimentEntry) {
            ExperimentEntry experimentEntry = (ExperimentEntry) activeStep.getSource();
            List<Long> relatedEntryIdList = experimentEntry.getRelatedEntryIdList();
            // Uses the first related Sample or Plate form or table entry; other related entries
            // are ignored.
            if (!relatedEntryIdList.isEmpty()) {
                for (Long relatedEntryId : relatedEntryIdList) {
                    ExperimentEntry e = notebookExperiment.getExperimentEntry(relatedEntryId, user);

                    if ((e.getDataTypeName().equals("Sample") || e.getDataTypeName().equals("Plate"))
                            && (e.getEnbEntryType().equals(EnbEntry.EnbEntryType.Form) || e.getEnbEntryType().equals(EnbEntry.EnbEntryType.Table))) {
                        relatedEntry = e;
                        break;
                    }
                }
            }
        }
        if (relatedEntry != null) {
            List<DataRecord> dataRecordsForExperimentEntry = notebookExperiment.getDataRecordsForExperimentEntry(relatedEntry, user);
            attachedSamplesOrPlates = instMan.addExistingRecords(dataRecordsForExperimentEntry);
            // Converts between the entry's type and the type being shown: samples map to their
            // parent plates, plates to their child samples, with duplicates removed by the set
            // copy.
            if ("Sample".equalsIgnoreCase(relatedEntry.getDataTypeName()) && "Plate".equalsIgnoreCase(selectedDataType)) {
                relationshipMan.loadParents(attachedSamplesOrPlates, PlateModel.class);
                attachedSamplesOrPlates = SetUtil.concatCopy(RecordModelUtil.getFromAll(attachedSamplesOrPlates,
                        Parents.ofType(PlateModel.class)));
            } else if ("Plate".equalsIgnoreCase(relatedEntry.getDataTypeName()) && "Sample".equalsIgnoreCase(selectedDataType)) {
                relationshipMan.loadChildren(attachedSamplesOrPlates, SampleModel.class);
                attachedSamplesOrPlates = SetUtil.concatCopy(RecordModelUtil.getFromAll(attachedSamplesOrPlates,
                        Children.ofType(SampleModel.class)));
            }
        } else {
            // retrieve samples from previous step

            // ----- get samples ----
            if ("Sample".equals(selectedDataType)) {
                attachedSamplesOrPlates = activeStep.getRecords(selectedDataType);
                // Walks back through earlier data-bearing steps until one holds samples or the
                // protocol start is reached, in which case the list stays empty.
                if (attachedSamplesOrPlates.isEmpty()) {
                    Step nextStep = activeStep;
                    do {
                        nextStep = activeProtocol.getPreviousStep(nextStep,selectedDataType,
                                new StepType[]{EntryTypeImpl.FORM, EntryTypeImpl.TABLE, EntryTypeImpl.TEMPLATE_FORM,
                                        EntryTypeImpl.TEMPLATE_TABLE, TaskTypeImpl.ACTION,
                                        TaskTypeImpl.DATA_COLLECTION, TaskTypeImpl.INFORMATION, TaskTypeImpl.INPUT_SELECTION});
                        if (nextStep != null) {
                            attachedSamplesOrPlates = nextStep.getRecords(selectedDataType);
                        }
                    } while (nextStep != null && attachedSamplesOrPlates.isEmpty());
                }
            } else {
                attachedSamplesOrPlates = getPlates();
            }
        }

        boolean useCustomColumnConfiguration =
                TagUtilities.isTaskKeyInTask(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA, taskOptions);
        boolean useDefaultColumnConfiguration =
                TagUtilities.isTaskKeyInTask(DefaultColumnDataTag.DEFAULT_COLUMN_DATA, taskOptions);

        // Create a list to store the fields from the appropriate sample data types definitions for the samples
        // We need to store the non-retrieved fields from all samples - not just from the first, like the extra columns
        List<Map<String, Object>> sampleDataTypeDataRecords_fields = new ArrayList<>();
        CustomColumnConfigurationHelper customColumnConfigHelper = new CustomColumnConfigurationHelper(managerContext);
        // Without column tags, the field list is a clone of each record's own fields; with tags,
        // the helper builds it and also records the custom field order and display data used
        // further down.
        if (!useCustomColumnConfiguration && !useDefaultColumnConfiguration) {
            // Get the fields for sample records so we can get all of the fields for the RecordModels
            sampleDataTypeDataRecords_fields =
                    RecordModelUtil.getClonedFieldsList(attachedSamplesOrPlates);
        } else {
            String customColumnConfigString = taskOptions
                    .get(useCustomColumnConfiguration
                            ? TagUtilities.getTaskOptionKey(AdditionalColumnDataTag.ADDITIONAL_COLUMN_DATA,
                            taskOptions)
                            : TagUtilities.getTaskOptionKey(DefaultColumnDataTag.DEFAULT_COLUMN_DATA,
                            taskOptions));
            sampleDataTypeDataRecords_fields = customColumnConfigHelper
                    .getCustomColumnFieldsFromAnyRecords(
                            customColumnConfigString,
                            RecordModelUtil.getDataRecordList(attachedSamplesOrPlates),
                            selectedDataType, useDefaultColumnConfiguration);
        }

        // Process tracking must be loaded for the chosen type before the get calls below; the
        // casts to the sample or plate implementation depend on this matching selectedDataType.
        if ("Sample".equals(selectedDataType)) {
            ProcessTrackedRecord.SAMPLE.load(attachedSamplesOrPlates, exemplarContext);
        } else {
            ProcessTrackedRecord.PLATE.load(attachedSamplesOrPlates, exemplarContext);
        }
        relationshipMan.loadParents(attachedSamplesOrPlates, "AssignedProcess");
        rmeam.loadAncestors(attachedSamplesOrPlates, "Request");


        ArrayList<HashMap<String, Object>> attachedSampleFieldMaps = new ArrayList<>();
        int i = 0;
        for (RecordModel sampleModel : attachedSamplesOrPlates) {
            // Get the assigned processes from the ProcessTrackedSample relationship
            List<RecordModel> assignedProcesses = new ArrayList<>();

            Collection<ProcessTrackedRecord> actualProcessTrackedRecords = null;
            if ("Sample".equals(selectedDataType)) {
                actualProcessTrackedRecords = ((ProcessTrackedSampleRecordImpl) ProcessTrackedRecord.SAMPLE.get(sampleModel, exemplarContext)).getActivelyProcessedRecords();
            } else {
                actualProcessTrackedRecords = ((ProcessTrackedPlateRecordImpl) ProcessTrackedRecord.PLATE.get(sampleModel, exemplarContext)).getActivelyProcessedRecords();
            }
            for (ProcessTrackedRecord actualRecord : actualProcessTrackedRecords) {
                Collection<ProcessStatusContainer> statuses = actualRecord.getStatus();
                for (ProcessStatusContainer status : statuses) {
                    if (status.processTrackingRecord != null) {
                        assignedProcesses.add(status.processTrackingRecord);
                    }
                }
            }

            // Now remove any cancelled processes
            Iterator<RecordModel> assignedProcessesIt = assignedProcesses.iterator();
            // Status values beginning with "Cancel" in any case, such as "Cancelled", are removed
            // before the list reaches the client.
            while (assignedProcessesIt.hasNext()) {
                if (StringUtils.startsWithIgnoreCase(
                        (CharSequence) assignedProcessesIt.next().getField("Status"), "Cancel")) {
                    assignedProcessesIt.remove();
                }
            }

            // Get the Request ID's from ancestors
            List<String> requestIds =
                    RecordModelUtil.getValueList(
                            rmeam.getKnownAncestors(sampleModel, "Request"), "RequestId");
            // Sorted so the request IDs show in a stable order whatever order the ancestors load
            // in.
            Collections.sort(requestIds);

            // Add the list of Request ID's to the Sample's field map, copying so that we do not modify the
            // samples' data
            HashMap<String, Object> sampleFieldMap = new HashMap(sampleModel.getExemplarFields());
            sampleFieldMap.put("RequestIdList", requestIds);
            List<Map<String, Object>> assignedProcessList = RecordModelUtil.getClonedFieldsList(assignedProcesses);

            // Add the record ID of the appropriate ProcessWorkflow for any assigned
            // Process string that has "Ready for" in its status
            for (Map<String, Object> assignedProcessMap : assignedProcessList) {
                String name = (String) assignedProcessMap.get("ProcessName");
                Long stepNumber = (Long) assignedProcessMap.get("ProcessStepNumber");
                String status = (String) assignedProcessMap.get("Status");

                // Only "Ready for " statuses, which are case-sensitive, get the matching workflow
                // ID. A process with no step at that number gets an explicit null.
                if (StringUtils.isNotBlank(name) && stepNumber != null &&
                        StringUtils.isNotBlank(status) && status.startsWith("Ready for ")) {
                    Map<Long, Long> recordIdsByStepNumber = processWorkflowFieldMapByProcessNameAndStepNumber.get(name);
                    Long recordId = recordIdsByStepNumber != null ? recordIdsByStepNumber.get(stepNumber) : null;
                    assignedProcessMap.put("NewProcessWorkflowRecordId", recordId);
                }
            }

            sampleFieldMap.put("AssignedProcessesList", assignedProcessList);

            attachedSampleFieldMaps.add(sampleFieldMap);
        }

        // Iterate through each sample and compare its fields to an appropriate sample data type definition
        // If the sample is missing a field, add it
        if (useCustomColumnConfiguration || useDefaultColumnConfiguration) {
            for (int x = 0; x < attachedSampleFieldMaps.size(); x++) {
                // Assumes the custom column field list lines up with the attached records, one
                // entry per record in the same iteration order; a shorter list throws
                // IndexOutOfBoundsException.
                for (Map.Entry<String, Object> field : sampleDataTypeDataRecords_fields.get(x).entrySet()) {
                    // Only fills fields the record's own map lacks, so exemplar values always take
                    // precedence over the custom column values.
                    if (!attachedSampleFieldMaps.get(x).containsKey(field.getKey())) {
                        attachedSampleFieldMaps.get(x).put(field.getKey(), field.getValue());
                    }
                }
            }
        }

        // The client reads this list by position: records, data field map, workflow IDs by sample
        // type, workflow field maps by record ID, workflow IDs by process name and step, request
        // IDs, toolbar buttons, sort map, step availability, custom field order, default-column
        // flag, custom column fields, selected data type. Adding or reordering entries breaks the
        // reader.
        List<Object> returnSet = new ArrayList<>();
        returnSet.add(attachedSampleFieldMaps);
        List<String> dataTypeInfoToGet =
                new ArrayList<>(Arrays.asList(inputDataType));
        // Plate and Sample are added to the cache only when such entries exist; the input type is
        // always included and may repeat one of them.
        if (containsPlateEntry) {
            dataTypeInfoToGet.add("Plate");
        }
        if (containsSampleEntry) {
            dataTypeInfoToGet.add("Sample");
        }

        // Get the client-side data cache for the needed data types
        CspDataCacheManager clientSideDataTypeManager = CspDataCacheUtils
                .getDataCacheManager(dataTypeInfoToGet, dataMgmtServer, user);


        List<String> orderedCustomFieldList = new ArrayList<>();
        if (useCustomColumnConfiguration || useDefaultColumnConfiguration) {
            orderedCustomFieldList = customColumnConfigHelper
                    .getCustomFieldsInOrder();
            Map<String, Map<String, String>> colorCodeMap = customColumnConfigHelper
                    .getColorCodesForAddedCustomFields();
            HashMap<String, HashMap<String, String>> colorCodeHashMap =
                    colorCodeMap.keySet().stream()
                            .collect(Collectors.toMap(key -> key, key -> new HashMap(colorCodeMap.get(key)),
                                    (map1, map2) -> map1, HashMap::new));
            // The custom columns go into the user's current Sample layout, and the table column
            // definitions are cleared afterward.
            String layoutId = user.getDataTypeLayout("Sample").getLayoutName();
            clientSideDataTypeManager.getDataTypeCacheManager().addDataFieldsToLayout("Sample",
                    new ArrayList<>(orderedCustomFieldList),
                    new HashMap<>(customColumnConfigHelper.getDisplayNamesForAddedCustomFields()),
                    new HashMap<>(customColumnConfigHelper.getFieldTypesForAddedCustomFields()),
                    colorCodeHashMap, new ArrayList<>(), user.getDataTypeLayout("Sample").getLayoutName());

            if (clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout("Sample", layoutId) != null) {
                ((CspDataTypeLayout) clientSideDataTypeManager.getDataTypeCacheManager().getDataTypeLayout("Sample", layoutId)).setTableColumnDefinitionList(new ArrayList<>());
            }
        }

        HashMap<String, Object> dataFields = clientSideDataTypeManager.getFieldMap();

        returnSet.add(dataFields);
        returnSet.add(processWorkflowRecordIdsBySampleType);
        returnSet.add(processWorkflowFieldMapByRecordId);
        returnSet.add(processWorkflowFieldMapByProcessNameAndStepNumber);

        // Get the list of all Request IDs in the system
        List<DataRecord> allRequestRecs =
                dataRecordManager.queryDataRecords("Request",
                        "Request".toUpperCase() + "." + "RecordId".toUpperCase() + " > 0", user);
        List<String> requestIdList = new ArrayList<>(dataRecordManager.getValueList(allRequestRecs, "RequestId", user));
        returnSet.add(requestIdList);

        // Get the button info for any button tasks
        List<Map<String, Object>> pluginTaskToolbarButtonPluginDescriptorFieldMaps = new ArrayList<>();
        if (activeWorkflow != null && activeTask != null) {
            pluginTaskToolbarButtonPluginDescriptorFieldMaps = PluginTaskToolbarButtonUtils.getPluginTaskToolbarButtonDescriptorFieldMaps(managerContext);
        }
        returnSet.add(pluginTaskToolbarButtonPluginDescriptorFieldMaps);

        // Create the sort map for the attached records
        List<Long> recIdList = new ArrayList<>();
        if (attachedSampleFieldMaps != null) {
            for (Map<String, Object> fieldMap : attachedSampleFieldMaps) {
                Long recId = ((Long) fieldMap.get("RecordId"));
                if (recId != null) {
                    recIdList.add(recId);
                }
            }
        }
        // The sort map is always built against the Sample type, even when plates are shown.
        Map<Long, Integer> sortMap = DataRecordSortUtil.createSortMapForRecords("Sample", recIdList, dataMgmtServer, user);
        returnSet.add(sortMap);

        // Add whether the active step is available
        returnSet.add(activeStep.isAvailable());

        // Add the ordered list of custom fields
        returnSet.add(orderedCustomFieldList);

        // Add the boolean for using default columns as well
        returnSet.add(useDefaultColumnConfiguration);

        // Add sampleDataTypeDataRecord_fields ArrayList as well
        returnSet.add(sampleDataTypeDataRecords_fields);

        // Add dataType choice
        returnSet.add(selectedDataType);

        logInfo("Returning...");

        // Saves the resolved view type as the step's new default only when the step is available,
        // so a later call without a client choice reopens the same view.
        if (activeStep.isAvailable()) {
            activeStep.setOption("DATATYPE TO DISPLAY", selectedDataType);
            activeStep.storeChanges();
        }
        if (notebookExperiment != null && activeStep.isAvailable()) {
            dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords(notebookExperiment,
                    "Updating Sample Routing data type view", clientCallback.getClientCallbackRMI(), user);
        }

        return new PluginResult(true, returnSet);
    }

    /**
     * Walks back from the active step to the nearest earlier data step that yields plates, taken
     * directly or as parents of its samples. Returns an empty list when there is no active step or
     * no such step.
     */
    private Collection<RecordModel> getPlates() throws Exception {
        boolean usePlateEntry = false;
        Protocol activeProtocol = (Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
        Step nextStep = activeStep;
        if (nextStep == null) {
            return new ArrayList<>();
        }

        Collection<RecordModel> plateModels = new ArrayList<>();
        do {
            nextStep = activeProtocol.getPreviousStep(nextStep,
                    new StepType[]{EntryTypeImpl.FORM, EntryTypeImpl.TABLE, EntryTypeImpl.TEMPLATE_FORM,
                            EntryTypeImpl.TEMPLATE_TABLE, TaskTypeImpl.ACTION, TaskTypeImpl.DATA_COLLECTION,
                            TaskTypeImpl.INFORMATION, TaskTypeImpl.INPUT_SELECTION});
            if (nextStep != null) {
                if (nextStep.getDataTypeNames().contains("Plate")) {
                    plateModels = (Collection<RecordModel>) nextStep.getRecords("Plate");
                } else if (nextStep.getDataTypeNames().contains("Sample")){
                    Collection<RecordModel> sampleModels = nextStep.getRecords("Sample");
                    if (!sampleModels.isEmpty()) {
                        relationshipMan.loadParents(sampleModels, "Plate");
                        plateModels = sampleModels.stream().map(
                                        sample -> ((Relationships<RecordModel>) sample.get(Parents.ofType("Plate"))))
                                .flatMap(Collection::stream)
                                .collect(Collectors.toList());
                    }
                }
            }
        } while (nextStep != null && (plateModels == null || plateModels.isEmpty()));
        return plateModels;
    }
}
