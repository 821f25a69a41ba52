/*
 * Stand-in for the maker's exemplar library (not the real one): a sample or plate followed through
 * processes. Its AssignedProcess parents hold where it stands: at which step of which process (for
 * which request) and with which status.
 */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedPlateRecordImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.util.Collection;

public interface ProcessTrackedRecord {
	ProcessTrackingLoader<ProcessTrackedSampleRecordImpl> SAMPLE = new ProcessTrackingLoader<>("Sample", "SampleId", ProcessTrackedSampleRecordImpl::new);
	ProcessTrackingLoader<ProcessTrackedPlateRecordImpl> PLATE = new ProcessTrackingLoader<>("Plate", "PlateId", ProcessTrackedPlateRecordImpl::new);

	RecordModel getRecord();

	Collection<ExemplarProcess> getProcesses();

	Collection<Request> getRequests();

	Collection<Request> getRequests(ExemplarProcess process);

	/** The steps of the process the record is at. */
	Collection<ProcessStep> getProcessStep(ExemplarProcess process);

	Collection<ProcessStatusContainer> getStatus();

	Collection<ProcessStatusContainer> getStatus(ProcessStep step);

	/** The statuses at the steps the protocol runs (those named as its workflow). */
	Collection<ProcessStatusContainer> getStatus(Protocol protocol);

	/** Sets the assigned process's status and step, and the record's status from all of its processes. */
	void setStatus(ProcessStatusContainer status);
}
