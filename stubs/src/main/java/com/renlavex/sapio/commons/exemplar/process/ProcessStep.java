/* Stand-in for the maker's exemplar library (not the real one): a step of a process: one of its ProcessWorkflow records. */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapiocspshared.processworkflowpro.ProcessWorkflowCondition;

/** Steps order by step number, then branch. */
public interface ProcessStep extends Comparable<ProcessStep> {
	/** The workflow of the step. */
	String getName();

	long getStepNumber();

	/** The step's branch, where the process branches; else null. */
	Long getBranchId();

	Long getBranchParentId();

	/** The condition a record must meet to take this branch, or null. */
	ProcessWorkflowCondition getCondition();

	RecordModel getRecord();
}
