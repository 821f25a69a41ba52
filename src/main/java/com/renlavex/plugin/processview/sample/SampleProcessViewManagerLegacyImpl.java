/*
 * Builds process-view categories for the sample record the plugin runs on, from two sources whose
 * results are joined. The first path gathers passed workflow-tracking records. It reaches them
 * through the assigned-process parents of the sample and of its sample ancestors and descendants,
 * and keeps those tied to notebook experiments the sample belongs to. It then groups them by
 * request, sample and process name, and labels each group with its request ID and the ordered step
 * names of its process. The second path asks the sample's process-tracking wrapper for its
 * processes and assigned-process records, and makes one category per assigned process. Both paths
 * turn one-based step numbers into zero-based indexes into the step name list.
 */
package com.renlavex.plugin.processview.sample;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.plugin.ProcessViewCategory;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarVeloxPluginContext;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.process.impl.ExemplarProcessImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.sapio.commons.recordmodels.ngs.RequestModel;
import com.renlavex.generic.recordmodels.SampleModel;
import lombok.Data;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SampleProcessViewManagerLegacyImpl extends ManagerBase implements SampleProcessViewManager {

    private final RecordModelInstanceManager instMan;
    private final ExemplarVeloxPluginContext pluginContext;
    /**
     * The record the plugin was invoked on; both category paths wrap it as a sample model.
     */
    private final DataRecord dataRecord;
    private final RecordModelExemplarAncestorManager ancestorMan;
    private final RecordModelRelationshipManager relationshipMan;

    /**
     * The context is set first so that getInstance and the managers resolved below are obtained
     * against it.
     */
    @IgnoreAccessRestriction
    private SampleProcessViewManagerLegacyImpl(ExemplarContext context) {
        setExemplarContext(context);
        RecordModelManager recMan = getInstance(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        pluginContext = context.wrap(ExemplarVeloxPluginContext.class);
        dataRecord = pluginContext.getDataRecord();
        ancestorMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
        relationshipMan = recMan.getRelationshipManager();
    }

    /**
     * The tracking-based categories come first, then those from the assigned-process path; the two
     * lists are joined without removing overlaps.
     */
    @Override public List<ProcessViewCategory> getProcessViewCategoryList() throws Exception {
        final List<ProcessViewCategory> cats = createCategories();
        cats.addAll(createCategoriesForAssignedProcesses());
        return cats;
    }

    private List<ProcessViewCategory> createCategories() throws Exception {
        final SampleModel sample = instMan.addExistingRecordOfType(dataRecord, SampleModel.class);

        final List<ProcessWorkflowTrackingModel> allTrackingModels = getProcessWorkflowTrackingModels(sample);

        // Grouping relies on the Lombok-generated equals and hashCode of the key, so trackings
        // sharing request, sample and process name form one group. A tracking with no
        // assigned-process parent gets an all-null key.
        final Map<UniqueProcessAssignmentPojo, List<ProcessWorkflowTrackingModel>> groupedTrackings = allTrackingModels.stream()
                .collect(Collectors.groupingBy(UniqueProcessAssignmentPojo::new));

        // One query loads every referenced request and maps record ID to request ID. A request
        // that is not found leaves a null here, which the label below prints as "null".
        final Map<Long, String> requestIdByRecordId = instMan.addExistingRecordsOfType(dataRecordManager.queryDataRecords("Request",
                                "RecordId",
                                groupedTrackings.keySet().stream().map(UniqueProcessAssignmentPojo::getRequestRecordId).distinct().collect(Collectors.toList()),
                                user),
                        RequestModel.class).stream()
                .collect(Collectors.toMap(AbstractRecordModelWrapper::getRecordId, RequestModel::getRequestId));

        // Holds the ordered step names per process name; a name with no matching Process record
        // maps to null, leaving that category without step values.
        final Map<String, List<String>> processNameToProcessSteps = getProcessNameToProcessSteps(groupedTrackings.keySet());

        final List<ProcessViewCategory> categories = new ArrayList<>(groupedTrackings.size());
        for (Map.Entry<UniqueProcessAssignmentPojo, List<ProcessWorkflowTrackingModel>> groupedTracking : groupedTrackings.entrySet()) {
            final UniqueProcessAssignmentPojo processAssignment = groupedTracking.getKey();
            // The label is process name plus request ID, e.g. "DNA Prep (REQ-7)". The current
            // index is the highest step number in the group minus one, so trackings at steps 1 and
            // 3 give index 2, the third step name.
            categories.add(ProcessViewCategory.builder().categoryName(processAssignment.getProcessName() + " ("
                            + requestIdByRecordId.get(processAssignment.getRequestRecordId()) + ")").isShowCategoryName(true)
                    .currentProcessValueIndex(groupedTracking.getValue().stream().map(ProcessWorkflowTrackingModel::getProcessStepNumber).mapToInt(x -> (int) (x - 1)).max()
                            .orElse(0))
                    .processValues(processNameToProcessSteps.get(processAssignment.getProcessName())).build());
        }

        return categories;
    }

    private List<ProcessViewCategory> createCategoriesForAssignedProcesses() throws Exception {
        final SampleModel sample = instMan.addExistingRecordOfType(dataRecord, SampleModel.class);

        ProcessTrackedSampleRecordImpl ptSample = ProcessTrackedSampleRecordImpl.SAMPLE.get(sample, getExemplarContext());
        Collection<ExemplarProcess> sampleProcesses = ptSample.getProcesses();

        // Each process is stored with its current steps, with room for two per key; only the
        // distinct keys are read below.
        Multimap<ExemplarProcess, ProcessStep> processToStep = ArrayListMultimap.create(sampleProcesses.size(), 2);
        sampleProcesses.forEach(IterableUtil.throwingConsumerWrapper(proc -> processToStep.putAll(proc, ptSample.getProcessStep(proc))));

        // The capacity uses the entry count of the multimap, not the number of processes; it is
        // only a sizing hint.
        List<ProcessViewCategory> categories = new ArrayList<>(processToStep.size());

        for (ExemplarProcess proc : processToStep.keySet()) {

            Collection<Request> requests = ptSample.getRequests(proc);
            // Maps request record ID to its RequestId field. A field that fails to read becomes an
            // empty string, giving a label such as "DNA Prep ()". Collectors.toMap throws if two
            // requests share a record ID.
            Map<Long, String> requestIdByRecordId = requests.stream().collect(Collectors.toMap(
                    x -> x.getRecord().getRecordId(),
                    x -> {
                        try {
                            return (String) x.getRecord().getField("RequestId");
                        } catch (Exception e) {
                            return "";
                        }
                    }));

            Collection<RecordModel> assignedProcesses = ptSample.getAssignedProcesses(proc);
            for (RecordModel assignedProcess : assignedProcesses) {
                // An assigned process whose request record is not among the requests of this
                // process gets "null" in its label.
                String requestId = requestIdByRecordId.get(assignedProcess.getField("RequestRecordId"));

                // The index is ProcessStepNumber minus one, and the cast to long unboxes, so a
                // null step number throws. A step whose number cannot be read sorts as 0, ahead of
                // step 1.
                categories.add(ProcessViewCategory.builder().categoryName(assignedProcess.getField("ProcessName") + " (" + requestId + ")")
                        .isShowCategoryName(true).currentProcessValueIndex((int) ((long) assignedProcess.getField("ProcessStepNumber") - 1))
                        .processValues(proc.getProcessSteps().stream()
                                .sorted(Comparator.comparingLong(ps -> {
                                    try {
                                        return ps.getStepNumber();
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }))
                                .map(IterableUtil.throwingFunctionWrapper(ProcessStep::getName)).collect(Collectors.toList())).build());
            }

        }

        return categories;
    }

    /**
     * Loads Process records by name and maps each name to its step names ordered by step number.
     * Collectors.toMap throws if two loaded processes share a name.
     */
    private Map<String, List<String>> getProcessNameToProcessSteps(final Set<UniqueProcessAssignmentPojo> uniqueProcessAssignmentPojos) throws Exception {
        return ExemplarProcess.PROCESS.get(instMan.addExistingRecords(dataRecordManager.queryDataRecords("Process",
                                "ProcessName",
                                uniqueProcessAssignmentPojos.stream().map(UniqueProcessAssignmentPojo::getProcessName).collect(Collectors.toList()),
                                user)),
                        exemplarContext).stream()
                .collect(Collectors.toMap(ExemplarProcessImpl::getName,
                        IterableUtil.throwingFunctionWrapper(process -> ((ExemplarProcessImpl) process).getProcessSteps()
                                .stream()
                                .sorted(Comparator.comparingLong(ps -> {
                                    try {
                                        return ps.getStepNumber();
                                    } catch (Exception e) {
                                        return 0;
                                    }
                                }))
                                .map(IterableUtil.throwingFunctionWrapper(ProcessStep::getName))
                                .collect(Collectors.toList()))));
    }

    private List<ProcessWorkflowTrackingModel> getProcessWorkflowTrackingModels(final SampleModel sample) throws RemoteException, ServerException {
        // Descendants and ancestors are loaded first so that the get calls below read cached
        // relationships instead of returning empty results.
        ancestorMan.loadDescendants(Collections.singleton(sample), SampleModel.class);
        ancestorMan.loadAncestors(Collections.singleton(sample), SampleModel.class);

        List<SampleModel> allHierarchySamples = new ArrayList<>(sample.get(ExemplarDescendants.ofType(SampleModel.class)));
        allHierarchySamples.addAll(sample.get(ExemplarAncestors.ofType(SampleModel.class)));
        // The sample itself is included so that its own assigned processes count alongside those
        // of its relatives.
        allHierarchySamples.add(sample);
        // Loads sample to assigned process to tracking and back to assigned process in bulk. The
        // final parent hop is what UniqueProcessAssignmentPojo reads when grouping.
        relationshipMan.loadPath(allHierarchySamples, RelationshipPath.parent(AssignedProcessModel.class).child(ProcessWorkflowTrackingModel.class).parent(AssignedProcessModel.class));
        // Experiment IDs come only from the sample's own experiment parents, so a relative's
        // tracking counts only when its active workflow ID matches one of them.
        Set<Long> parentNotebookExperimentIds = getRelatedNotebookExperimentIds(sample);

        // Only passed trackings that belong to an experiment the sample is attached to
        return allHierarchySamples.stream()
                .flatMap(smpl -> smpl.get(Parents.ofType(AssignedProcessModel.class)).stream())
                .distinct()
                .flatMap(ap -> ap.get(Children.ofType(ProcessWorkflowTrackingModel.class)).stream())
                .distinct()
                .filter(pwt -> "Passed".equalsIgnoreCase(pwt.getStatus()))
                .filter(pwt -> parentNotebookExperimentIds.contains(pwt.getActiveWorkflowId()))
                .collect(Collectors.toList());
    }

    /**
     * Reads the RecordId field of each ELNExperiment parent of the sample and resolves it to a
     * notebook experiment, collecting the experiment IDs. Parents lacking a RecordId and
     * unresolved experiments are dropped.
     */
    private Set<Long> getRelatedNotebookExperimentIds(final SampleModel sample) throws ServerException, RemoteException {
        List<List<Map<String, Object>>> fieldsForParentsOfType = dataRecordManager.getFieldsForParentsOfType(new SortedImmutableList(Collections.singleton(sample.getDataRecord())),
                "ELNExperiment",
                user);
        NotebookExperimentManager notebookExperimentManager = dataMgmtServer.getNotebookExperimentManager(user);
        return fieldsForParentsOfType.stream()
                .flatMap(Collection::stream)
                .map(map -> map.get("RecordId"))
                .filter(Objects::nonNull)
                .map(IterableUtil.throwingFunctionWrapper(recordId -> notebookExperimentManager.getNotebookExperimentByRecordId((Long) recordId, user)))
                .filter(Objects::nonNull)
                .map(IterableUtil.throwingFunctionWrapper(NotebookExperiment::getNotebookExperimentId))
                .collect(Collectors.toSet());
    }

    @Data
    private static class UniqueProcessAssignmentPojo {

        private Long requestRecordId;
        private Long sampleRecordId;
        private String processName;

        public UniqueProcessAssignmentPojo(ProcessWorkflowTrackingModel pwt) {
            // Only the first assigned-process parent is read. If there is none, all three fields
            // stay null.
            AssignedProcessModel assignedProcess = IterableUtil.getFirstOrNull(pwt.get(Parents.ofType(AssignedProcessModel.class)));
            if (assignedProcess != null) {
                requestRecordId = assignedProcess.getRequestRecordId();
                sampleRecordId = assignedProcess.getSampleRecordId();
                processName = assignedProcess.getProcessName();

            }
        }
    }

}
