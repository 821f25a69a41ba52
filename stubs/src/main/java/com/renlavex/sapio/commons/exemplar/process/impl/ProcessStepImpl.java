/* Stand-in for the maker's exemplar library (not the real one): a step of a process, read from its ProcessWorkflow record. */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapiocspshared.processworkflowpro.ProcessWorkflowCondition;

public class ProcessStepImpl implements ProcessStep {
	private final RecordModel record;

	public ProcessStepImpl(RecordModel record) {
		this.record = record;
	}

	/** The field's value, or null where the data type has no such field. */
	static Object field(RecordModel record, String fieldName) {
		return record.getFields().get(fieldName);
	}

	@Override
	public String getName() {
		return (String) record.getField("WorkflowName");
	}

	@Override
	public long getStepNumber() {
		Object number = record.getField("ProcessStepNumber");
		return number == null ? 0 : ((Number) number).longValue();
	}

	@Override
	public Long getBranchId() {
		return (Long) field(record, "BranchLongId");
	}

	@Override
	public Long getBranchParentId() {
		return (Long) field(record, "ParentBranchLongId");
	}

	@Override
	public ProcessWorkflowCondition getCondition() {
		return ProcessWorkflowCondition.of(record.getFields());
	}

	@Override
	public RecordModel getRecord() {
		return record;
	}

	@Override
	public int compareTo(ProcessStep other) {
		int c = Long.compare(getStepNumber(), other.getStepNumber());
		return c != 0 ? c : java.util.Comparator.nullsFirst(Long::compare).compare(getBranchId(), other.getBranchId());
	}

	@Override
	public String toString() {
		return getStepNumber() + " " + getName();
	}
}
