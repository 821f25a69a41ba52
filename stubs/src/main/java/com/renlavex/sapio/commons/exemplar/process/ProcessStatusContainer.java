/* Stand-in for the maker's exemplar library (not the real one): a tracked record's status at a step of a process, and the assigned process that holds it. */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class ProcessStatusContainer {
	public final ExemplarProcess process;
	public final ProcessStep step;
	public final ProcessStatus status;
	/** The AssignedProcess record. */
	public final RecordModel processTrackingRecord;

	public ProcessStatusContainer(ExemplarProcess process, ProcessStep step, ProcessStatus status, RecordModel processTrackingRecord) {
		this.process = process;
		this.step = step;
		this.status = status;
		this.processTrackingRecord = processTrackingRecord;
	}
}
