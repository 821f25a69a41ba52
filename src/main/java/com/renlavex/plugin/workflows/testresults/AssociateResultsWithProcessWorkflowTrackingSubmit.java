package com.renlavex.plugin.workflows.testresults;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.plugin.workflows.process.ProcessWorkflowTATTracker;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.AssociateResultwithAssignedProcessTag;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This plugin associates the result records attached to the active task with the process workflow tracking (PWT)
 * record of the sample's assigned process that is "In Process" with the active workflow. So the link between the
 * sample, assigned process step and workflow is established. {@see ProcessWorkflowTATTracker}
 *
 * The result data types are taken from the task option as a comma separated list. If the task option has no value,
 * they are taken from the Result Types of the process workflow definition of the sample's assigned process step
 * that is "In Process" with this workflow.
 */
public class AssociateResultsWithProcessWorkflowTrackingSubmit extends DefaultGenericPlugin {

    private RecordModelManager recModelMan;
    private RecordModelInstanceManager instanceMan;
    private RecordModelRelationshipManager relationMan;
    private RecordModelTransactionManager transacMan;

    public AssociateResultsWithProcessWorkflowTrackingSubmit() {

        super();

        setTaskSubmit(true);
        // Runs last among submit plugins so result records made by earlier plugins are attached
        // when associating.
        setOrder(PluginOrder.LAST.getOrder());
        // Tied to the process tracking license feature.
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    @Override
    protected boolean shouldRun() throws Throwable {
        Map<String, String> taskOptions = this.activeTask.getTask().getTaskOptions();

        // run if the tag is present and the task is not completed
        return TagUtilities.isTaskKeyInTask(AssociateResultwithAssignedProcessTag.ASSOCIATE_RESULT_WITH_ASSIGNED_PROCESS, taskOptions) && activeTask.getStatus() != 2;
    }

    @Override
    protected PluginResult run() throws Throwable {
        if (!isResultTrackingSupported()) {
            // Without the ProcessWorkflow type or its ResultTypes field nothing is done and the
            // submit is not blocked.
            return new PluginResult();
        }

        recModelMan = getManager(RecordModelManager.class);
        instanceMan = recModelMan.getInstanceManager();
        relationMan = recModelMan.getRelationshipManager();
        transacMan = recModelMan.getTransactionManager();

        Multimap<String, RecordModel> allAttachedRecordsByDataType = RecordModelUtil
                .multimapByDataTypeName(instanceMan.addExistingRecords(activeTask.getAllAttachedDataRecords(user)));

        if (!allAttachedRecordsByDataType.containsKey("Sample")) {
            logInfo("Found no Samples attached to this task. Skip generating process result records.");
            // No samples means nothing to link, so the submit succeeds untouched.
            return new PluginResult(true);
        }

        List<SampleModel> samples = instanceMan.wrapList(allAttachedRecordsByDataType.get("Sample"), SampleModel.class);

        // load all assigned process and pwt for these samples
        relationMan.loadPath(samples, RelationshipPath.parent(AssignedProcessModel.class).child(ProcessWorkflowTrackingModel.class));

        // load all results and pwts for values evaluation
        relationMan.loadAllChildren(samples);
        // Children of the tracking records are loaded so existing result links can be excluded
        // later.
        relationMan.loadAllChildren(Lists.newArrayList(instanceMan.getKnownRecordsOfTypeIterable("ProcessWorkflowTracking")));

        String specifiedResultDataType = TagUtilities.getTaskOptionValue(AssociateResultwithAssignedProcessTag.ASSOCIATE_RESULT_WITH_ASSIGNED_PROCESS, activeTask.getTask().getTaskOptions());

        Set<String> resultDataTypesPerTaskConfig = null;
        // A null option value means result types come from each sample's process definition; a
        // present but blank or empty list is invalid and ends the plugin.
        if (specifiedResultDataType != null) {
            logInfo("Task option value indicates the result type(s) are" + specifiedResultDataType);

            if (StringUtils.isNotBlank(specifiedResultDataType)) {
                resultDataTypesPerTaskConfig = new HashSet<>();
                for (String dataType : specifiedResultDataType.split(",")) {
                    resultDataTypesPerTaskConfig.add(dataType.trim());
                }
            }
            if (resultDataTypesPerTaskConfig == null || resultDataTypesPerTaskConfig.isEmpty()) {
                logInfo("Invalid task option value.");
                return new PluginResult();
            }
        }

        // Status text to match, for example "In Process - Library Prep" for a workflow named
        // "Library Prep"; compared ignoring case.
        String assignedProcStatusOfInterest = "In Process - " + activeWorkflow.getWorkflow().getWorkflowName();
        ProcessWorkflowTATTracker procWorkflowTracker = new ProcessWorkflowTATTracker(managerContext);

        for (SampleModel sample : samples) {
            AssignedProcessModel apOfInterest = null;

            //Obtain the result type
            Set<String> resultDataTypes = resultDataTypesPerTaskConfig;
            if (resultDataTypes == null) {// Loop for the upstream assigned process, find out the one with "in process" status and associate from that

                for (AssignedProcessModel ap : sample.get(Parents.ofType(AssignedProcessModel.class))) {
                    if (!assignedProcStatusOfInterest.equalsIgnoreCase(ap.getStatus())) {
                        continue;
                    }

                    Map<String, Object> procWorkflowDefs = null;
                    try {
                        // A missing process name in the definitions map throws here; it is logged
                        // and that assigned process is skipped. A missing step number gives null.
                        procWorkflowDefs = procWorkflowTracker.getProcessWorkflowDefinitions().get(ap.getProcessName())
                                .get(ap.getProcessStepNumber());
                    } catch (Exception e) {
                        logError(e);
                        continue;
                    }
                    if (procWorkflowDefs == null) {
                        continue;
                    }

                    // Only the first in-process assigned process whose step lists result types is
                    // used; the rest are ignored.
                    if (StringUtils.isNotBlank((String) procWorkflowDefs.get("ResultTypes"))) {
                        resultDataTypes = new HashSet<>();
                        for (String dataType : ((String) procWorkflowDefs.get("ResultTypes")).split(",")) {
                            resultDataTypes.add(dataType.trim());
                        }
                        apOfInterest = ap;
                        break;
                    }
                }
            } else {
                // result types come from the task option; still find the assigned process in process with this workflow
                for (AssignedProcessModel ap : sample.get(Parents.ofType(AssignedProcessModel.class))) {
                    if (assignedProcStatusOfInterest.equalsIgnoreCase(ap.getStatus())) {
                        apOfInterest = ap;
                        break;
                    }
                }
            }

            // Samples with no known result types are skipped silently.
            if (resultDataTypes == null || resultDataTypes.isEmpty()) {
                continue;
            }

            // Get tracking record for this workflow
            ProcessWorkflowTrackingModel pwtForCurrentWorkflow = getWorkflowfTrackingRecord(apOfInterest);

            // no pwt record found for the workflow
            if (pwtForCurrentWorkflow == null) {
                continue;
            }

            for (String resultType : resultDataTypes) {
                Collection<RecordModel> results = sample.get(Children.ofType(resultType));
                logInfo("Sample " + sample.getSampleId() + " "
                        + " has in total " + results.size() + " " + resultType);

                if (results.isEmpty()) {
                    continue;
                }

                // Look for result generated in this workflow
                List<Long> resultRecIdsInThisWorkflow = RecordModelUtil.getValueList(allAttachedRecordsByDataType.get(resultType), "RecordId");

                Map<Long, RecordModel> resultByRecId = RecordModelUtil.mapRecordsByFieldValue(results, "RecordId");

                // intersect the two record id list
                resultByRecId.keySet().retainAll(resultRecIdsInThisWorkflow);

                logInfo("Sample " + sample.getSampleId() + " "
                        + " has " + resultByRecId.keySet().size() + " " + resultType + " generated in this workflow.");

                if (resultByRecId.keySet().isEmpty()) {
                    continue;
                }

                Set<RecordModel> existingChildren = new HashSet<>(relationMan.getKnownChildren(pwtForCurrentWorkflow, resultType));

                // exclude existing children
                resultByRecId.values().removeAll(existingChildren);

                pwtForCurrentWorkflow.add(Children.refs(resultByRecId.values()));
            }
        }

        // Record model changes are stored before the data record manager commits them in one save.
        transacMan.storeChanges();
        dataRecordManager.storeAndCommit("Associated Result records with Process Workflow Tracking records.", clientCallback.getClientCallbackRMI(), user);
        return new PluginResult(true);
    }

    private boolean isResultTrackingSupported() throws RemoteException, ServerException {
        DataFieldDefinitions procWorkflowDefs = getManager(DataFieldDefinitionManager.class).getDataFieldDefinitions("ProcessWorkflow");
        if (procWorkflowDefs == null) {
            logInfo("[Process Result Tracking] is not supported. Could not find Process Workflow data type");
            return false;
        }

        DataFieldDefinition resultTypeFieldDefs = procWorkflowDefs.get("ResultTypes");
        if (resultTypeFieldDefs == null) {
            logInfo("[Process Result Tracking] is not supported. Missing data field definition: ProcessWorkflow.ResultTypes");
            return false;
        }

        logInfo("[Process Result Tracking] is supported.");
        return true;
    }

    /**
     * Method to retrieve the open ProcessWorkflowTrackingModel child of the assigned process for its current step.
     *
     * @param assignedProc {@link AssignedProcessModel}
     * @return ProcessWorkflowTrackingModel
     */
    private ProcessWorkflowTrackingModel getWorkflowfTrackingRecord(AssignedProcessModel assignedProc) {
        if (assignedProc == null) {
            return null;
        }
        // A step number is required to pick the tracking record; without it nothing is linked for
        // that sample.
        Long stepNumber = assignedProc.getProcessStepNumber();
        if (stepNumber == null) {
            logError("Found no Process Step Number for Assigned Process " + assignedProc.getDataRecordName());
            return null;
        }
        for (ProcessWorkflowTrackingModel pwt: assignedProc.get(Children.ofType(ProcessWorkflowTrackingModel.class))) {
            // The open record is the one for the current step with no end date; the first such
            // record is returned.
            if (stepNumber.equals(pwt.getProcessStepNumber()) && pwt.getEndDate() == null) {
                return pwt;
            }
        }
        return null;
    }


}
