/*
 * Builds the process-view categories for the sample on the plugin context from its branching
 * processes. getProcessViewCategoryList first gathers the tracked records of the leaf samples
 * among that sample and its descendants. constructForest then turns each process and request pair
 * seen on those records into a directed graph of step nodes, marked where a leaf sample stands.
 * traverseAllPaths walks each leaf node back to its root and emits one category per path that
 * holds the sample. A category carries the process, request and branch conditions as its name, the
 * step names plus an end marker as its values, and the index of the current step.
 */
package com.renlavex.plugin.processview.sample.branching;

import com.google.common.annotations.Beta;
import com.google.common.collect.HashMultimap;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.ProcessViewCategory;
import com.renlavex.plugin.processview.sample.SampleProcessViewManager;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarVeloxPluginContext;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatus;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.processworkflowpro.ProcessWorkflowCondition;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * This implementation of a ProcessViewManager supports branching processes.
 * <p>
 * 1. This implementation uses a forest data structure.
 * Each node in the forest maps to a process step associated with a process and request model.
 * The root nodes in the forest correspond to process steps with no incoming edges.
 *
 * 2. A step's parent is the node of its {@link ProcessStep#getBranchParentId()} when the step has a branch id,
 * otherwise the node of the previous step in the process.
 *
 * 3. Given the process step forest, this implementation then constructs paths from the root process steps to
 * leaf process steps.
 *
 */
@Beta
public class SampleProcessViewManagerBranchingImpl extends ManagerBase implements SampleProcessViewManager {

    private final RecordModelInstanceManager instMan;
    private final ExemplarVeloxPluginContext pluginContext;
    private final RecordModelExemplarAncestorManager ancestorMan;
    private final RecordModelRelationshipManager relationshipMan;
    /**
     * The sample the plugin runs on, read from the plugin context's data record, and the root of
     * the descendant search.
     */
    private final SampleModel sampleOnContext;

    @IgnoreAccessRestriction
    private SampleProcessViewManagerBranchingImpl(ExemplarContext context) throws RemoteException {
        setExemplarContext(context);
        RecordModelManager recMan = getInstance(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        pluginContext = context.wrap(ExemplarVeloxPluginContext.class);
        DataRecord dataRecord = pluginContext.getDataRecord();
        this.ancestorMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
        this.relationshipMan = recMan.getRelationshipManager();
        sampleOnContext  = instMan.addExistingRecordOfType(dataRecord, SampleModel.class);
    }

    @Override
    public List<ProcessViewCategory> getProcessViewCategoryList() throws Exception {
        // Either later stage throws IllegalStateException, one when the graph has a cycle and the
        // other when a node has more than one parent.
        List<ProcessTrackedRecord> leafSampleTrackedRecords = getLeafSampleTrackedRecords();
        MutableGraph<ProcessViewForestNode> processViewGraph = constructForest(leafSampleTrackedRecords);

        return traverseAllPaths(processViewGraph);
    }

    /**
     * Each leaf-to-root path becomes one category, so a process that branches into two arms gives
     * two categories that share their leading steps.
     */
    private List<ProcessViewCategory> traverseAllPaths(MutableGraph<ProcessViewForestNode> processViewGraph) throws Exception {
        // Leaves are nodes with no outgoing edge, so a step with no children, including a lone
        // root, ends a path of its own.
        List<ProcessViewForestNode> leaves = processViewGraph.nodes().stream()
                .filter(node -> processViewGraph.outDegree(node) == 0)
                .collect(Collectors.toList());

        List<ProcessViewCategory> ret = new ArrayList<>();
        for (ProcessViewForestNode leaf : leaves) {
            List<ProcessViewForestNode> pathFromLeaf = new ArrayList<>();
            ProcessViewForestNode next = leaf;
            while (next != null) {
                ProcessViewForestNode cur = next;
                pathFromLeaf.add(cur);
                // Parents are the sources of edges ending at cur. constructForest adds an incoming
                // edge only when it first adds a node, so more than one parent aborts the whole
                // view.
                List<ProcessViewForestNode> parents = processViewGraph.incidentEdges(cur).stream()
                        .filter(edge -> Objects.equals(edge.target(), cur))
                        .map(EndpointPair::source)
                        .collect(Collectors.toList());
                if (parents.size() > 1) {
                    throw new IllegalStateException("Process Step Forest Node " + cur + "has more than one parent.");
                } else if (parents.isEmpty()) {
                    next = null;
                } else {
                    next = parents.iterator().next();
                }
            }
            // The walk collects nodes leaf first, so the reversed copy gives the root-first order
            // that the three category builders index into.
            ArrayList<ProcessViewForestNode> pathFromRoot = new ArrayList<>(pathFromLeaf);
            Collections.reverse(pathFromRoot);

            // Paths with no node where the sample stands produce no category.
            if (pathFromRoot.isEmpty()
                    || pathFromLeaf.stream().noneMatch(ProcessViewForestNode::isSampleHere)) {
                continue;
            }
            ProcessViewCategory cat = ProcessViewCategory.builder()
                    .isShowCategoryName(true)
                    .categoryName(getCategoryName(pathFromRoot))
                    .processValues(getProcessValues(pathFromRoot))
                    .currentProcessValueIndex(getCurrentProcessValueIndex(pathFromRoot))
                    .build();
            ret.add(cat);
        }
        return ret;
    }

    /**
     * The first pass collects, for each process and request pair on the leaf records, the branch
     * ids and step numbers of the steps the sample is at and the steps reported as COMPLETED. The
     * second pass builds a node for every step of each such pair and links it to its parent.
     */
    private MutableGraph<ProcessViewForestNode> constructForest(List<ProcessTrackedRecord> leafSampleTrackedRecords) throws Exception {
        Set<ExemplarProcess> processes = new HashSet<>();
        HashMultimap<ExemplarProcess, Request> processToRequest = HashMultimap.create();
        HashMultimap<Pair<ExemplarProcess, Request>, Long> stoppingBranchIdsByProcess = HashMultimap.create();
        HashMultimap<Pair<ExemplarProcess, Request>, Long> stoppingStepNumbersByProcess = HashMultimap.create();
        HashMultimap<Pair<ExemplarProcess, Request>, ProcessStep> stepsCompleted = HashMultimap.create();
        for (ProcessTrackedRecord trackedRecord : leafSampleTrackedRecords) {
            for (ExemplarProcess process : trackedRecord.getProcesses()) {
                Collection<Request> requests = trackedRecord.getRequests(process);
                processToRequest.putAll(process, requests);
                for (Request request : requests) {
                    Pair<ExemplarProcess, Request> key = Pair.of(process, request);
                    processes.add(process);
                    // Steps are fetched per process, not per request, so every request of a
                    // process records the same stopping steps.
                    Collection<ProcessStep> steps = trackedRecord.getProcessStep(process);
                    for (ProcessStep step : steps) {
                        stoppingBranchIdsByProcess.put(key, step.getBranchId());
                        stoppingStepNumbersByProcess.put(key, step.getStepNumber());
                        // A step counts as completed when any of its status entries is COMPLETED.
                        if (trackedRecord.getStatus(step)
                                .stream()
                                .anyMatch(statusContainer ->
                                        statusContainer.status == ProcessStatus.COMPLETED)) {
                            stepsCompleted.put(key, step);
                        }
                    }
                }
            }
        }

        /*
         * Nodes are unique by process, request, step and whether the sample is at the step.
         */
        MutableGraph<ProcessViewForestNode> graph = GraphBuilder
                .directed()
                .allowsSelfLoops(false)
                .build();

        // Steps are visited in ascending step number. A parent looked up in the maps below is
        // found only if its node was built earlier in this order; otherwise the step gets no edge
        // and becomes a root.
        for (ExemplarProcess process: processes) {
            List<ProcessStep> orderedSteps = process.getProcessSteps().stream()
                    .sorted(Comparator.comparing(ProcessStep::getStepNumber))
                    .collect(Collectors.toList());
            for (Request request : processToRequest.get(process)) {
                Pair<ExemplarProcess, Request> key = Pair.of(process, request);
                // The lookup maps are rebuilt for each request, so edges never join nodes of
                // different process and request pairs.
                Map<Long, ProcessViewForestNode> branchIdToNode = new HashMap<>();
                Map<Long, ProcessViewForestNode> stepNumberToNode = new HashMap<>();
                for (ProcessStep step : orderedSteps) {
                    Long branchId = step.getBranchId();
                    long stepNumber = step.getStepNumber();
                    boolean isStoppingHere;
                    // Branched steps match on branch id and the others on step number. For
                    // example, if a leaf record is at step 3 with no branch id, step number 3 is
                    // stored, and the unbranched step numbered 3 gets isSampleHere.
                    if (branchId != null) {
                        Set<Long> stoppingBranchIds = stoppingBranchIdsByProcess.get(key);
                        isStoppingHere = stoppingBranchIds.contains(branchId);
                    } else {
                        Set<Long> stoppingStepNumbers = stoppingStepNumbersByProcess.get(key);
                        isStoppingHere = stoppingStepNumbers.contains(stepNumber);
                    }
                    // Completion is matched by ProcessStep equality against the steps gathered in
                    // the first pass.
                    boolean isCompleted = stepsCompleted.get(key).contains(step);
                    ProcessViewForestNode node = ProcessViewForestNode.builder()
                            .process(process)
                            .step(step)
                            .requestModel(request)
                            .isSampleHere(isStoppingHere)
                            .isSampleHereCompleted(isCompleted)
                            .build();
                    if (branchId != null) {
                        branchIdToNode.put(step.getBranchId(), node);
                    }
                    stepNumberToNode.put(step.getStepNumber(), node);
                    // addNode returns false for a node already in the graph, and then no edge is
                    // added for it.
                    if (graph.addNode(node)) {
                        ProcessViewForestNode parent;
                        // An unbranched step hangs under the node of its previous step, and a
                        // branched step hangs under the node whose branch id equals its branch
                        // parent id. A null or not-yet-seen parent leaves the step as a root.
                        if (branchId == null) {
                            ProcessStep prevStep = process.getPreviousStep(step);
                            if (prevStep != null) {
                                long parentStepNumber = prevStep.getStepNumber();
                                parent = stepNumberToNode.get(parentStepNumber);
                            } else {
                                parent = null;
                            }
                        } else {
                            Long parentBranchId = step.getBranchParentId();
                            parent = branchIdToNode.get(parentBranchId);
                        }
                        if (parent != null) {
                            graph.putEdge(parent, node);
                        }
                    }
                }
            }
        }

        // The check runs once all edges are in, so a cycle anywhere rejects the whole view.
        if (Graphs.hasCycle(graph)) {
            throw new IllegalStateException("Processes should not have cycles.");
        }

        return graph;
    }

    /**
     * Returns the tracked records of samples, among the context sample and its descendants, that
     * have at least one process and no child sample with one. Descendants and children are loaded
     * in bulk first, so the later get calls read relationships that are already loaded.
     */
    public List<ProcessTrackedRecord> getLeafSampleTrackedRecords() throws Exception {
        ancestorMan.loadDescendants(Collections.singletonList(sampleOnContext), SampleModel.class);
        List<SampleModel> descendantSamplesIncludingThis = new ArrayList<>();
        descendantSamplesIncludingThis.add(sampleOnContext);
        descendantSamplesIncludingThis.addAll(sampleOnContext.get(ExemplarDescendants.ofType(SampleModel.class)));
        relationshipMan.loadChildren(descendantSamplesIncludingThis, SampleModel.class);
        Collection<ProcessTrackedSampleRecordImpl> processTrackedRecords = ProcessTrackedRecord.SAMPLE.get(descendantSamplesIncludingThis, exemplarContext);
        // Collectors.toMap throws IllegalStateException if two tracked records share a record id.
        Map<Long, ProcessTrackedSampleRecordImpl> processTrackedRecordByRecordID = processTrackedRecords.stream().collect(Collectors.toMap(rec -> rec.getRecord().getRecordId(), rec -> rec));
        List<SampleModel> leafSamples = new ArrayList<>();
        for (SampleModel descendant : descendantSamplesIncludingThis) {
            ProcessTrackedSampleRecordImpl processTrackedRecord = processTrackedRecordByRecordID.get(descendant.getRecordId());
            // Samples without a tracked record or without processes are never leaves, though they
            // can still sit between tracked samples.
            if (processTrackedRecord == null || processTrackedRecord.getProcesses().isEmpty()) {
                continue;
            }
            Relationships<SampleModel> children = descendant.get(Children.ofType(SampleModel.class));
            if (children.isEmpty()) {
                leafSamples.add(descendant);
            }
            // A sample is a leaf when none of its child samples has a tracked record with a
            // process. For example, a tracked sample whose only children carry no processes still
            // ends a path.
            boolean hasProcessTrackedChild = false;
            for (SampleModel childOfDescendant : children) {
                ProcessTrackedSampleRecordImpl processTrackedChild = processTrackedRecordByRecordID.get(childOfDescendant.getRecordId());
                if (processTrackedChild != null && !processTrackedChild.getProcesses().isEmpty()) {
                    hasProcessTrackedChild = true;
                    break;
                }
            }
            if (!hasProcessTrackedChild) {
                leafSamples.add(descendant);
            }
        }

        List<ProcessTrackedRecord> ret = new ArrayList<>();
        for (SampleModel leafSample : leafSamples) {
            ProcessTrackedRecord trackedRecord = processTrackedRecordByRecordID.get(leafSample.getRecordId());
            if (trackedRecord == null) {
                continue;
            }
            ret.add(trackedRecord);
        }

        return ret;
    }

    /**
     * Scans from the end for the deepest node where the sample stands, and a completed step points
     * one past it. For example, a sample completed at index 2 of a three-step path returns 3, the
     * End of Process entry added by getProcessValues. With no such node the index is 0.
     */
    private int getCurrentProcessValueIndex(ArrayList<ProcessViewForestNode> pathFromRoot) {
        for (int i = pathFromRoot.size() - 1; i >= 0; i--) {
            ProcessViewForestNode node = pathFromRoot.get(i);
            if (node.isSampleHere()) {
                if (node.isSampleHereCompleted()) {
                    return i + 1;
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Values line up with path indexes, plus one trailing entry so that a completed last step has
     * a position to point to.
     */
    private Collection<String> getProcessValues(ArrayList<ProcessViewForestNode> pathFromRoot) throws Exception {
        Collection<String> ret = new ArrayList<>();
        for (ProcessViewForestNode node : pathFromRoot) {
            ret.add(node.getStep().getName());
        }
        ret.add("End of Process");
        return ret;
    }

    /**
     * The name is the process object's string form, then the request name in parentheses, then
     * each condition on the path as field, operator display name and value in brackets. For
     * example, with an operator shown as ">" and value 5 on field Depth, process P and request R
     * give "P(R)[Depth>5]".
     */
    private String getCategoryName(ArrayList<ProcessViewForestNode> pathFromRoot) throws Exception {
        // The path is never empty here, because every walk adds at least its leaf.
        ProcessViewForestNode firstNode = pathFromRoot.iterator().next();
        StringBuilder sb = new StringBuilder();
        sb.append(firstNode.getProcess()).append("(").append(firstNode.getRequestModel().getName()).append(")");
        for (ProcessViewForestNode node : pathFromRoot) {
            ProcessStep step = node.getStep();
            ProcessWorkflowCondition condition = step.getCondition();
            if (condition != null) {
                sb.append("[").
                        append(condition.getDataFieldName())
                        .append(condition.getOperator().getDisplayName())
                        .append(condition.getValue())
                        .append("]");
            }
        }

        return sb.toString();
    }
}
