/* Stand-in for the maker's exemplar library (not the real one): a Process record; its steps are its ProcessWorkflow children. */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ExemplarProcessImpl implements ExemplarProcess {
	private final RecordModel record;
	private final ExemplarContext context;
	private List<ProcessStep> steps;

	public ExemplarProcessImpl(RecordModel record, ExemplarContext context) {
		this.record = record;
		this.context = context;
	}

	public RecordModel getRecord() {
		return record;
	}

	@Override
	public String getName() {
		return (String) record.getField("ProcessName");
	}

	@Override
	public List<ProcessStep> getProcessSteps() {
		if (steps == null) {
			context.getInstance(RecordModelManager.class).getRelationshipManager().loadChildren(List.of(record), "ProcessWorkflow");
			steps = new ArrayList<>();
			for (RecordModel workflow : record.get(Children.ofType("ProcessWorkflow"))) {
				steps.add(new ProcessStepImpl(workflow));
			}
			steps.sort(Comparator.comparingLong(ProcessStep::getStepNumber));
		}
		return steps;
	}

	@Override
	public ProcessStep getStep(Long stepNumber, Long branchId) {
		for (ProcessStep step : getProcessSteps()) {
			if (branchId != null ? branchId.equals(step.getBranchId()) : stepNumber != null && stepNumber == step.getStepNumber()) {
				return step;
			}
		}
		return null;
	}

	@Override
	public ProcessStep getPreviousStep(ProcessStep step) {
		if (step.getBranchId() != null) {
			return step.getBranchParentId() == null ? null : getStep(null, step.getBranchParentId());
		}
		for (ProcessStep other : getProcessSteps()) {
			if (other.getStepNumber() == step.getStepNumber() - 1 && Objects.equals(other.getBranchId(), step.getBranchId())) {
				return other;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}
}
