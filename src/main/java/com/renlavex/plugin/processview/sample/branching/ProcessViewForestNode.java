/*
 * One node of the process-step forest: a process, a request and a step, plus flags for whether the
 * tracked sample stands at that step and whether it completed there. Nodes are made through the
 * Lombok builder and read through the generated getters. They order by process name, then request
 * name, then step, with nulls first. Equality and hashing use process, step, request and the
 * sample-here flag, but not the completion flag.
 */
package com.renlavex.plugin.processview.sample.branching;

import com.google.common.base.Objects;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.Request;
import lombok.Builder;
import lombok.Getter;

import java.util.Comparator;

@Getter
@Builder
public class ProcessViewForestNode implements Comparator<ProcessViewForestNode>, Comparable<ProcessViewForestNode> {

    private ExemplarProcess process;

    private ProcessStep step;

    private Request requestModel;

    /**
     * True when one of the leaf records' tracked steps for this process and request matches this
     * step, by branch id for branched steps or by step number otherwise.
     */
    private boolean isSampleHere;

    /**
     * True when a tracked record reported a COMPLETED status for this exact step.
     */
    private boolean isSampleHereCompleted;

    @Override
    public int compareTo(ProcessViewForestNode o) {
        return compare(this, o);
    }

    @Override
    public int compare(ProcessViewForestNode o1, ProcessViewForestNode o2) {
        try {
            // Equal nodes, including two nulls, return 0 before any field is read.
            if (Objects.equal(o1, o2)) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            // A null process or request sorts before a non-null one, and differing non-null ones
            // are ordered by their names.
            if (!Objects.equal(o1.process, o2.process)) {
                if (o1.process == null) {
                    return -1;
                }
                if (o2.process == null) {
                    return 1;
                }
                return o1.process.getName().compareTo(o2.process.getName());
            }
            if (!Objects.equal(o1.requestModel, o2.requestModel)) {
                if (o1.requestModel == null) {
                    return -1;
                }
                if (o2.requestModel == null) {
                    return 1;
                }
                return o1.requestModel.getName().compareTo(o2.requestModel.getName());
            }
            return Comparator
                    .comparing(ProcessViewForestNode::getStep)
                    .compare(o1, o2);

        } catch (Exception e) {
            // Any exception thrown while comparing makes the pair compare as equal.
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProcessViewForestNode that = (ProcessViewForestNode) o;
        // Completion is not compared, matching hashCode, so the graph treats two nodes that differ
        // only in completion as the same node.
        return isSampleHere == that.isSampleHere &&
                Objects.equal(process, that.process) &&
                Objects.equal(step, that.step) &&
                Objects.equal(requestModel, that.requestModel);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(process, step, requestModel, isSampleHere);
    }
}
