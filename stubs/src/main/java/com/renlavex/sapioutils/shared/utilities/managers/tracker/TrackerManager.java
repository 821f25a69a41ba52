/*
 * Stand-in for the maker's plugin utilities (not the real library): process tracking on the store.
 * A sample's AssignedProcess parents say which step of which Process it is at ("Ready for - X",
 * "In Process - X", "Completed - X", "Failed - X"); the Process's ProcessWorkflow children are its
 * steps, by ProcessStepNumber. Entering a workflow moves the ready processes in process and begins
 * the protocol on the process-tracking event bus; completing moves them to the next step. Also
 * finds the requests a sample came in with.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskProtocolImpl;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackingSystem;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.ReturnPointManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackerManager {
	public static final String READY_FOR = "Ready for - ";
	public static final String IN_PROCESS = "In Process - ";
	public static final String COMPLETED = "Completed - ";
	public static final String FAILED = "Failed - ";

	private final ManagerContext managerContext;
	private final User user;

	public TrackerManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
		this.user = managerContext.getUser();
	}

	// ---- statuses ----

	/**
	 * A sample's status from the statuses of its assigned processes: one in process comes first,
	 * then one ready for a step, then a failed one, then a completed one, else any (by name).
	 */
	public static String getStatus(Collection<String> statuses) {
		List<String> sorted = statuses.stream().filter(s -> s != null && !s.isBlank()).sorted().toList();
		for (String prefix : new String[] { IN_PROCESS, READY_FOR, FAILED, COMPLETED }) {
			for (String status : sorted) {
				if (status.regionMatches(true, 0, prefix, 0, prefix.length())) {
					return status;
				}
			}
		}
		return sorted.isEmpty() ? null : sorted.get(0);
	}

	private List<DataRecord> assignedProcesses(DataRecord sample) throws RemoteException {
		return sample.getParentsOfType("AssignedProcess", user);
	}

	/** Sets the sample's ExemplarSampleStatus from its assigned processes' statuses (see getStatus). */
	void setSampleStatus(DataRecord sample) throws RemoteException {
		List<String> statuses = new ArrayList<>();
		for (DataRecord ap : assignedProcesses(sample)) {
			statuses.add(ap.getStringVal("Status", user));
		}
		String status = getStatus(statuses);
		if (status != null) {
			sample.setDataField("ExemplarSampleStatus", status, user);
		}
	}

	/** The samples of the records: samples themselves, and the sample children of plates and batches. */
	private List<DataRecord> samples(List<DataRecord> records) throws RemoteException {
		Set<DataRecord> samples = new LinkedHashSet<>();
		for (DataRecord record : records) {
			if ("Sample".equalsIgnoreCase(record.getDataTypeName())) {
				samples.add(record);
			} else {
				samples.addAll(List.of(record.getChildrenOfType("Sample", user)));
			}
		}
		return new ArrayList<>(samples);
	}

	// ---- the process definitions ----

	/** The ProcessWorkflow steps of the named process, by step number. */
	private List<DataRecord> steps(String processName) throws RemoteException {
		List<DataRecord> steps = new ArrayList<>();
		for (DataRecord process : managerContext.getDataRecordManager().queryDataRecords("Process", "ProcessName",
				List.of(processName), user)) {
			steps.addAll(List.of(process.getChildrenOfType("ProcessWorkflow", user)));
		}
		steps.sort(Comparator.comparingLong(s -> {
			try {
				return s.getLongVal("ProcessStepNumber", user);
			} catch (RemoteException e) {
				return 0;
			}
		}));
		return steps;
	}

	private DataRecord step(String processName, long stepNumber) throws RemoteException {
		for (DataRecord step : steps(processName)) {
			if (step.getLongVal("ProcessStepNumber", user) == stepNumber) {
				return step;
			}
		}
		return null;
	}

	/** The workflow of the process's first step, or null. */
	public String getFirstWorkflow(String processName) throws RemoteException {
		List<DataRecord> steps = steps(processName);
		return steps.isEmpty() ? null : steps.get(0).getStringVal("WorkflowName", user);
	}

	/** The workflow of the first step of each assigned process's process (given by its fields), in order. */
	public List<String> getFirstWorkflows(List<Map<String, Object>> assignedProcessFields) throws RemoteException {
		List<String> workflows = new ArrayList<>();
		for (Map<String, Object> fields : assignedProcessFields) {
			workflows.add(getFirstWorkflow((String) fields.get("ProcessName")));
		}
		return workflows;
	}

	/** The workflow of the step after the given one, or null when that is the last. */
	public String getNextWorkflow(String processName, Long stepNumber) throws RemoteException {
		DataRecord next = step(processName, stepNumber + 1);
		return next == null ? null : next.getStringVal("WorkflowName", user);
	}

	// ---- entering a workflow ----

	@Deprecated
	public PluginResult updateSamples(List<DataRecord> inputs) throws RemoteException, TrackerException {
		return updateSamples(null, inputs, managerContext.getActiveWorkflow(), true);
	}

	@Deprecated
	public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow) throws RemoteException, TrackerException {
		return updateSamples(null, inputs, activeWorkflow, true);
	}

	public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow, boolean newExperiment)
			throws RemoteException, TrackerException {
		return updateSamples(null, inputs, activeWorkflow, newExperiment);
	}

	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow, boolean newExperiment)
			throws RemoteException, TrackerException {
		return updateSamples(sampleType, inputs, activeWorkflow, newExperiment, false, false);
	}

	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow, boolean newExperiment,
			boolean percolateFields, boolean keepAssignedProcesses) throws RemoteException, TrackerException {
		return enter(sampleType, inputs, new TaskProtocolImpl(activeWorkflow, managerContext.getExemplarContext()));
	}

	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment experiment, boolean newExperiment)
			throws RemoteException, TrackerException {
		return updateSamples(sampleType, inputs, experiment, newExperiment, false, false);
	}

	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment experiment, boolean newExperiment,
			boolean percolateFields, boolean keepAssignedProcesses) throws RemoteException, TrackerException {
		return enter(sampleType, inputs, new NotebookProtocolImpl(experiment, managerContext.getExemplarContext()));
	}

	/**
	 * The samples (of the sample type, when one is given) whose processes are ready for the
	 * workflow go in process for it: the protocol of the workflow begins for them on the
	 * process-tracking event bus. A sample's other processes stay as they are (the stand-in
	 * copies no fields into the experiment's protocols).
	 */
	private PluginResult enter(String sampleType, List<DataRecord> inputs, Protocol protocol)
			throws RemoteException, TrackerException {
		String workflowName = protocol.getTemplateName();
		Map<DataRecord, List<DataRecord>> ready = new LinkedHashMap<>();
		for (DataRecord sample : samples(inputs)) {
			if (sampleType != null && !sampleType.equalsIgnoreCase(sample.getStringVal("ExemplarSampleType", user))) {
				continue;
			}
			for (DataRecord ap : assignedProcesses(sample)) {
				if ((READY_FOR + workflowName).equalsIgnoreCase(ap.getStringVal("Status", user))) {
					ready.computeIfAbsent(sample, s -> new ArrayList<>()).add(ap);
				}
			}
		}
		if (ready.isEmpty()) {
			return new PluginResult(true);
		}
		try {
			ProcessTrackingSystem.beginProtocol(protocol, new ArrayList<>(ready.keySet()), managerContext.getExemplarContext(), () -> {
				for (Map.Entry<DataRecord, List<DataRecord>> e : ready.entrySet()) {
					for (DataRecord ap : e.getValue()) {
						ap.setDataField("Status", IN_PROCESS + workflowName, user);
					}
					setSampleStatus(e.getKey());
				}
			});
		} catch (RemoteException | TrackerException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TrackerException(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return new PluginResult(true);
	}

	// ---- leaving a workflow ----

	/** Completes the samples' steps in the workflow, then the workflow itself. */
	public void completeWorkflow(ActiveWorkflow activeWorkflow, List<DataRecord> samples) throws RemoteException {
		completeSamples(activeWorkflow, samples);
		TaskUtilManager.completeWorkflow(activeWorkflow);
	}

	/**
	 * The samples' processes in process for the workflow move to their next step ("Ready for -
	 * next workflow"), or, after the last step, to "Completed - workflow" with the completed date.
	 */
	public void completeSamples(ActiveWorkflow activeWorkflow, List<DataRecord> samples) throws RemoteException {
		String workflowName = activeWorkflow.getWorkflow().getWorkflowName();
		for (DataRecord sample : samples) {
			for (DataRecord ap : assignedProcesses(sample)) {
				if (!(IN_PROCESS + workflowName).equalsIgnoreCase(ap.getStringVal("Status", user))) {
					continue;
				}
				long stepNumber = ap.getLongVal("ProcessStepNumber", user);
				DataRecord next = step(ap.getStringVal("ProcessName", user), stepNumber + 1);
				if (next != null) {
					ap.setDataField("ProcessStepNumber", stepNumber + 1, user);
					ap.setDataField("Status", READY_FOR + next.getStringVal("WorkflowName", user), user);
				} else {
					ap.setDataField("Status", COMPLETED + workflowName, user);
					ap.setDataField("CompletedDate", System.currentTimeMillis(), user);
				}
			}
			setSampleStatus(sample);
		}
	}

	/**
	 * Ends the samples' open workflow tracking (ProcessWorkflowTracking children of their assigned
	 * processes without an end date, for the active workflow) with the status given for each sample,
	 * and stores them.
	 */
	public void endSampleWorkflowTracking(List<DataRecord> samples, List<String> statuses) throws RemoteException {
		ActiveWorkflow activeWorkflow = managerContext.getActiveWorkflow();
		for (int i = 0; i < samples.size(); i++) {
			for (DataRecord ap : assignedProcesses(samples.get(i))) {
				for (DataRecord tracking : ap.getChildrenOfType("ProcessWorkflowTracking", user)) {
					Object workflowId = tracking.getDataField("ActiveWorkflowId", user);
					if (tracking.getDataField("EndDate", user) == null && activeWorkflow != null
							&& workflowId != null && ((Number) workflowId).longValue() == activeWorkflow.getActiveWorkflowId()) {
						tracking.setDataField("Status", statuses.get(i), user);
						tracking.setDataField("EndDate", System.currentTimeMillis(), user);
						tracking.setDataField("WorkflowEndUserId", user.getUsername(), user);
					}
				}
			}
		}
		managerContext.getDataRecordManager().storeAndCommit("Workflow tracking ended", user);
	}

	// ---- aliquots and shared processes ----

	/**
	 * Aliquots take on the assigned processes of their parent samples (as copies of their own when
	 * the processes are split) and their status; with a return point, return points are made for them.
	 */
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint, String attachPointId,
			boolean splitProcesses) throws RemoteException, TrackerException {
		for (DataRecord aliquot : aliquots) {
			List<DataRecord> parents = aliquot.getParentsOfType(aliquotType, user);
			if (parents.isEmpty()) {
				throw new TrackerException("Aliquot " + aliquot.getDataRecordName() + " has no parent " + aliquotType + ".");
			}
			for (DataRecord parent : parents) {
				for (DataRecord ap : assignedProcesses(parent)) {
					if (splitProcesses) {
						copyOf(ap).addChild(aliquot, user);
					} else {
						ap.addChild(aliquot, user);
					}
				}
				aliquot.setDataField("ExemplarSampleStatus", parent.getDataField("ExemplarSampleStatus", user), user);
			}
		}
		if (returnPoint) {
			new ReturnPointManager(managerContext).createReturnPoints(aliquots, attachPointId);
		}
		return new PluginResult(true);
	}

	/** Each of the samples gets its own copy of an assigned process it shares with other samples. */
	public void splitSharedProcesses(List<DataRecord> samples) throws RemoteException {
		for (DataRecord sample : samples) {
			for (DataRecord ap : assignedProcesses(sample)) {
				if (ap.getChildrenOfType("Sample", user).length > 1) {
					ap.removeChild(sample, user);
					copyOf(ap).addChild(sample, user);
				}
			}
		}
	}

	/** A copy of the assigned process under the same requests. */
	private DataRecord copyOf(DataRecord ap) throws RemoteException {
		DataRecord copy = newAssignedProcessLike(ap);
		for (DataRecord request : ap.getParentsOfType("Request", user)) {
			request.addChild(copy, user);
		}
		return copy;
	}

	/** A new assigned process with the fields of the given one (not its own record id, name or creation). */
	DataRecord newAssignedProcessLike(DataRecord ap) throws RemoteException {
		DataRecord copy = managerContext.getDataRecordManager().addDataRecord("AssignedProcess", user);
		Map<String, Object> fields = ap.getFields(user);
		for (String system : new String[] { "RecordId", "DateCreated", "CreatedBy", "DataRecordName" }) {
			fields.remove(system);
		}
		copy.setFields(fields, user);
		return copy;
	}

	// ---- plates and requests ----

	/** A plate's status is the status of its samples, taken as a sample's is from its processes'. */
	public void updatePlateStatus(List<DataRecord> plates) throws RemoteException {
		for (DataRecord plate : plates) {
			List<String> statuses = new ArrayList<>();
			for (DataRecord sample : plate.getChildrenOfType("Sample", user)) {
				statuses.add(sample.getStringVal("ExemplarSampleStatus", user));
			}
			String status = getStatus(statuses);
			if (status != null) {
				plate.setDataField("ExemplarPlateStatus", status, user);
			}
		}
	}

	/** The requests above the sample: its Request parents, else those of the samples it came from. */
	public List<DataRecord> getRequestsForSample(DataRecord sample) throws RemoteException {
		Set<DataRecord> requests = new LinkedHashSet<>(sample.getParentsOfType("Request", user));
		if (requests.isEmpty()) {
			for (DataRecord parent : sample.getParentsOfType("Sample", user)) {
				requests.addAll(getRequestsForSample(parent));
			}
		}
		return new ArrayList<>(requests);
	}

	/** The requests of each sample, in the samples' order. */
	public List<List<DataRecord>> getRequestsForSamples(List<DataRecord> samples) throws RemoteException {
		List<List<DataRecord>> requests = new ArrayList<>();
		for (DataRecord sample : samples) {
			requests.add(getRequestsForSample(sample));
		}
		return requests;
	}
}
