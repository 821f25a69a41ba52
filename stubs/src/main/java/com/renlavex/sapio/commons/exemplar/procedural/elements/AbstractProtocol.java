/* Stand-in for the maker's exemplar library (not the real one): what workflow and experiment protocols share: finding steps before and after a step. */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractProtocol implements Protocol {
	protected final ExemplarContext exemplarContext;

	protected AbstractProtocol(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	@Override
	public boolean hasOptionKey(ProtocolKey key) {
		return getOptions().keySet().stream().anyMatch(key::matches);
	}

	private static boolean fits(Step s, String dataTypeName, StepType[] types) {
		return (dataTypeName == null || s.hasDataType(dataTypeName)) && (types.length == 0 || Arrays.asList(types).contains(s.getStepType()));
	}

	@Override
	public Step getPreviousStep(Step step) {
		return getPreviousStep(step, (String) null);
	}

	@Override
	public Step getPreviousStep(Step step, StepType... types) {
		return getPreviousStep(step, null, types);
	}

	@Override
	public Step getPreviousStep(Step step, String dataTypeName) {
		return getPreviousStep(step, dataTypeName, new StepType[0]);
	}

	@Override
	public Step getPreviousStep(Step step, String dataTypeName, StepType... types) {
		List<Step> steps = getStepList();
		for (int i = steps.indexOf(step) - 1; i >= 0; i--) {
			if (fits(steps.get(i), dataTypeName, types)) {
				return steps.get(i);
			}
		}
		return null;
	}

	@Override
	public Step getNextStep(Step step, String dataTypeName) {
		List<Step> steps = getStepList();
		int i = steps.indexOf(step);
		for (int j = i + 1; i >= 0 && j < steps.size(); j++) {
			if (fits(steps.get(j), dataTypeName, new StepType[0])) {
				return steps.get(j);
			}
		}
		return null;
	}

	@Override
	public Collection<Step> getStepDependencies(Step step) {
		return step.getStepDependencies();
	}

	@Override
	public Collection<Step> getDependentSteps(Step step) {
		List<Step> list = new ArrayList<>();
		for (Step s : getStepList()) {
			if (s.getStepDependencies().contains(step)) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public void storeChanges() {
		exemplarContext.getInstance(RecordModelManager.class).storeChanges();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Protocol) o).getSource() == getSource();
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(getSource());
	}

	@Override
	public String toString() {
		return getName();
	}
}
