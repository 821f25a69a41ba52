/* Stand-in for the maker's exemplar library (not the real one): a Process record with its steps. */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.sapio.commons.exemplar.process.impl.ExemplarProcessImpl;

import java.util.List;

public interface ExemplarProcess {
	/** Gives the processes of Process records, one per record in a run; getByIds looks them up by ProcessName. */
	ProcessTrackingLoader<ExemplarProcessImpl> PROCESS = new ProcessTrackingLoader<>("Process", "ProcessName", ExemplarProcessImpl::new);

	String getName();

	/** The steps in step-number order. */
	List<ProcessStep> getProcessSteps();

	/** The step of the branch (when given) or else of the step number; null when there is none. */
	ProcessStep getStep(Long stepNumber, Long branchId);

	/** The step before this one in the process (of the parent branch, on a branch), or null. */
	ProcessStep getPreviousStep(ProcessStep step);
}
