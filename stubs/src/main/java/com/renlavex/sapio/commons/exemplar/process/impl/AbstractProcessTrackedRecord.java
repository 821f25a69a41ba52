/*
 * Stand-in for the maker's exemplar library (not the real one): a record followed through
 * processes. Its AssignedProcess parents say where it stands: ProcessName and ProcessStepNumber
 * (and BranchLongId) give the process and step, Status ("Ready for - step", ...) the status and
 * RequestRecordId the request.
 */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatus;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatusContainer;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractProcessTrackedRecord implements ProcessTrackedRecord {
	protected final RecordModel record;
	protected final ExemplarContext context;
	private final String statusField;

	protected AbstractProcessTrackedRecord(RecordModel record, ExemplarContext context, String statusField) {
		this.record = record;
		this.context = context;
		this.statusField = statusField;
	}

	@Override
	public RecordModel getRecord() {
		return record;
	}

	private RecordModelManager recordModels() {
		return context.getInstance(RecordModelManager.class);
	}

	/** The record's assigned processes. */
	public Collection<RecordModel> getAssignedProcesses() {
		recordModels().getRelationshipManager().loadParents(List.of(record), "AssignedProcess");
		return new ArrayList<>(record.get(Parents.ofType("AssignedProcess")));
	}

	/** The record's assigned processes of the process. */
	public Collection<RecordModel> getAssignedProcesses(ExemplarProcess process) {
		List<RecordModel> list = new ArrayList<>();
		for (RecordModel ap : getAssignedProcesses()) {
			if (process.getName().equals(ap.getField("ProcessName"))) {
				list.add(ap);
			}
		}
		return list;
	}

	private ExemplarProcess processOf(RecordModel ap) {
		try {
			List<ExemplarProcessImpl> processes = ExemplarProcess.PROCESS.getByIds(List.of((String) ap.getField("ProcessName")), context);
			return processes.isEmpty() ? null : processes.get(0);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Where the assigned process stands: its process, step and status. */
	public ProcessStatusContainer getStatusFromAssignedProcess(RecordModel ap) {
		ExemplarProcess process = processOf(ap);
		Number stepNumber = (Number) ap.getField("ProcessStepNumber");
		ProcessStep step = process == null ? null : process.getStep(stepNumber == null ? null : stepNumber.longValue(),
				(Long) ProcessStepImpl.field(ap, "BranchLongId"));
		return new ProcessStatusContainer(process, step, ProcessStatus.of((String) ap.getField("Status")), ap);
	}

	public RecordModel getAssignedProcessForStatus(ProcessStatusContainer status) {
		return status.processTrackingRecord;
	}

	@Override
	public Collection<ProcessStatusContainer> getStatus() {
		List<ProcessStatusContainer> statuses = new ArrayList<>();
		for (RecordModel ap : getAssignedProcesses()) {
			statuses.add(getStatusFromAssignedProcess(ap));
		}
		return statuses;
	}

	@Override
	public Collection<ProcessStatusContainer> getStatus(ProcessStep step) {
		return getStatus().stream().filter(s -> s.step == step).toList();
	}

	@Override
	public Collection<ProcessStatusContainer> getStatus(Protocol protocol) {
		return getStatus().stream().filter(s -> s.step != null && s.step.getName().equalsIgnoreCase(protocol.getTemplateName())).toList();
	}

	@Override
	public Collection<ExemplarProcess> getProcesses() {
		Set<ExemplarProcess> processes = new LinkedHashSet<>();
		for (ProcessStatusContainer status : getStatus()) {
			if (status.process != null) {
				processes.add(status.process);
			}
		}
		return processes;
	}

	private Collection<Request> requests(ExemplarProcess process) {
		Set<Request> requests = new LinkedHashSet<>();
		for (RecordModel ap : process == null ? getAssignedProcesses() : getAssignedProcesses(process)) {
			Long requestId = (Long) ap.getField("RequestRecordId");
			if (requestId == null) {
				continue;
			}
			try {
				DataRecord request = context.getDataRecordManager().querySystemForRecordId(requestId, context.getUser());
				if (request != null) {
					requests.add(Request.REQUEST.get(recordModels().getInstanceManager().addExistingRecord(request), context));
				}
			} catch (RemoteException e) {
				throw new IllegalStateException(e);
			}
		}
		return requests;
	}

	@Override
	public Collection<Request> getRequests() {
		return requests(null);
	}

	@Override
	public Collection<Request> getRequests(ExemplarProcess process) {
		return requests(process);
	}

	@Override
	public Collection<ProcessStep> getProcessStep(ExemplarProcess process) {
		Set<ProcessStep> steps = new LinkedHashSet<>();
		for (ProcessStatusContainer status : getStatus()) {
			if (status.process == process && status.step != null) {
				steps.add(status.step);
			}
		}
		return steps;
	}

	@Override
	public void setStatus(ProcessStatusContainer status) {
		RecordModel ap = status.processTrackingRecord;
		ap.setField("Status", status.status.text(status.step.getName()));
		ap.setField("ProcessStepNumber", status.step.getStepNumber());
		updateRecordStatus();
	}

	/** The record's status from the statuses of all its assigned processes. */
	protected void updateRecordStatus() {
		List<String> statuses = new ArrayList<>();
		for (RecordModel ap : getAssignedProcesses()) {
			statuses.add((String) ap.getField("Status"));
		}
		String status = TrackerManager.getStatus(statuses);
		if (status != null) {
			record.setField(statusField, status);
		}
	}

	/** Puts the record at the step of the process, ready for it, for the request (or none). */
	public void addToProcess(ExemplarProcess process, ProcessStep step, Request request) {
		RecordModel ap = recordModels().getInstanceManager().addNewRecord("AssignedProcess");
		ap.setField("ProcessName", process.getName());
		ap.setField("ProcessStepNumber", step.getStepNumber());
		ap.setField("Status", ProcessStatus.READY.text(step.getName()));
		ap.setField("SampleRecordId", record.getRecordId());
		if (request != null) {
			ap.setField("RequestRecordId", request.getRecord().getRecordId());
		}
		if (step.getBranchId() != null) {
			ap.setField("BranchLongId", step.getBranchId());
		}
		ap.add(Child.ref(record));
		updateRecordStatus();
	}

	/** The records worked on when this one is: itself. */
	public Collection<ProcessTrackedRecord> getActivelyProcessedRecords() {
		return List.of(this);
	}

	/** The records worked on in the protocol: those of getActivelyProcessedRecords() with a status at one of its steps. */
	public Collection<ProcessTrackedRecord> getActivelyProcessedRecords(Protocol protocol) {
		return getActivelyProcessedRecords().stream().filter(r -> protocol == null || !r.getStatus(protocol).isEmpty()).toList();
	}

	@Override
	public String toString() {
		return record.toString();
	}
}
