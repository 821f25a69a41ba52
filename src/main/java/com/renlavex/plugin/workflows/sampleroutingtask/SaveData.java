/*
 * Routes the records of a workflow step into process workflows and saves the result. The plugin
 * reads six inputs from the user object: the mapping of assigned processes to new workflows, extra
 * destination workflows, assigned processes to cancel, request choices, and workflows to add. It
 * looks up the referenced workflows, their parent processes, the assigned processes and the
 * requests, and creates any new requests. These are loaded into the exemplar context before any
 * tracker is read from it. Then, for each record on the step, it adds new process assignments,
 * moves existing ones, cancels the listed ones, and stores and commits once at the end.
 */
package com.renlavex.plugin.workflows.sampleroutingtask;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskTypeImpl;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatus;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatusContainer;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.process.impl.AbstractProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.impl.ExemplarProcessImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedPlateRecordImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SaveData extends DefaultGenericPlugin {

	/**
	 * Set at the start of run and read by the helper methods, so those helpers only work once run
	 * has set these fields.
	 */
	private RecordModelManager recMan;
	private RecordModelInstanceManager instanceMan;
	private RecordModelRelationshipManager relationMan;

	/**
	 * Tags the plugin with the process-tracking license feature.
	 */
	public SaveData() {
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	protected PluginResult run() throws Throwable {
		DataTypeManager dataTypeMan = dataMgmtServer.getDataTypeManager(user);
		recMan = getManager(RecordModelManager.class);
		instanceMan = recMan.getInstanceManager();
		relationMan = recMan.getRelationshipManager();

		@SuppressWarnings("unchecked")
		List<Object> inputSet = (List<Object>) userObject;
		// An empty or null input list is reported in the result list and then thrown, so nothing
		// is routed or saved.
		if (IterableUtil.isBlank(inputSet)) {
			resultList.add("The input data was null.");
			throw new Exception("The input data was null.");
		}

		logInfo("Saving data and selection of custom data selection task...");

		// The active step's option picks the data type; only the exact value "Sample" takes the
		// sample paths, and any other value is handled as plates.
		String selectedDataType = (((Step) exemplarContext.get(Step.ACTIVE_STEP)).getOption("DATATYPE TO DISPLAY"));

		@SuppressWarnings("unchecked")
		Map<Long, Long> newProcessWorkflowRecIdsByAssignedProcRecId = (Map<Long, Long>) inputSet.get(0);

		@SuppressWarnings("unchecked")
		Map<Long, List<Long>> additionalDestinationProcessWorkflowRecIdsBySampleRecId = (Map<Long, List<Long>>) inputSet
				.get(1);

		@SuppressWarnings("unchecked")
		List<Long> cancelledAssignedProcRecIds = (List<Long>) inputSet.get(2);

		@SuppressWarnings("unchecked")
		Map<Long, Boolean> useExistingRequestBySampleRecId = (Map<Long, Boolean>) inputSet.get(3);

		@SuppressWarnings("unchecked")
		Map<Long, String> requestIdBySampleRecId = (Map<Long, String>) inputSet.get(4);

		@SuppressWarnings("unchecked")
		Map<Long, List<Long>> processWorkflowsToAddBySampleId = (Map<Long, List<Long>>) inputSet.get(5);

		// Get a mapping of new request ids to sample ids
		Multimap<String, Long> sampleRecIdsByNewRequestIds = HashMultimap.create();
		for (Map.Entry<Long, String> requestIdBySampleEntry : requestIdBySampleRecId.entrySet()) {
			Long sampleRecId = requestIdBySampleEntry.getKey();
			String requestId = requestIdBySampleEntry.getValue();

			// Only an explicit false counts as a new request; a missing or true entry means the
			// request id names an existing request.
			if (Boolean.FALSE.equals(useExistingRequestBySampleRecId.get(sampleRecId))) {
				sampleRecIdsByNewRequestIds.put(requestId, sampleRecId);
			}
		}

		// Needed process workflows to be added to samples and those used for
		// assigned processes
		Set<Object> procWorkflowRecIdsToFetch = new HashSet<Object>(newProcessWorkflowRecIdsByAssignedProcRecId.values());
		// Both the move targets and the extra destinations are fetched in one query, so the
		// lookups in the loop below find either kind.
		for (List<Long> processWorkflowRecIds : additionalDestinationProcessWorkflowRecIdsBySampleRecId.values()) {
			procWorkflowRecIdsToFetch.addAll(processWorkflowRecIds);
		}

		Set<Object> assignedProcRecIdsToFetch = new HashSet<Object>(newProcessWorkflowRecIdsByAssignedProcRecId.keySet());
		// Cancelled ids join the fetch set so the cancel loop near the end can find them in
		// assignedProcsByRecId.
		assignedProcRecIdsToFetch.addAll(cancelledAssignedProcRecIds);

		Map<Long, RecordModel> processWorkflowsByRecId = getRecModelByRecIds("ProcessWorkflow",
				new ArrayList<Object>(procWorkflowRecIdsToFetch));

		// Get process that the process workflows are attached to
		Map<Long, RecordModel> processFieldsByProcessWorkflowRecId = mapParentProcessFieldsByProcessWorkflow(
				new ArrayList<RecordModel>(new HashSet<RecordModel>(processWorkflowsByRecId.values())));

		Map<Long, RecordModel> assignedProcsByRecId = getRecModelByRecIds("AssignedProcess",
				new ArrayList<Object>(assignedProcRecIdsToFetch));
		// Loads each assigned process's Sample children now, so the cancel loop can read the child
		// sample from the relationship.
		relationMan.loadChildren(assignedProcsByRecId.values(), "Sample");

		// Grab the records of the selected data type by record id
		Map<Long, RecordModel> samplesByRecId = new HashMap<>();
		if ("Sample".equals(selectedDataType)) {
			samplesByRecId = getRecModelByRecIds("Sample",
					new ArrayList<Object>(requestIdBySampleRecId.keySet()));
		} else {
			samplesByRecId = getRecModelByRecIds("Plate",
					new ArrayList<Object>(requestIdBySampleRecId.keySet()));
		}
		// The tracked records come from the step's attachments, or an earlier step's, not from the
		// input maps.
		List<RecordModel> samples = getSamples(selectedDataType);

		if ("Sample".equals(selectedDataType)) {
			// The records and processes must be loaded into the exemplar context before the get
			// calls below, which look up their trackers there.
			ProcessTrackedRecord.SAMPLE.load(samples, exemplarContext);
		} else {
			ProcessTrackedRecord.PLATE.load(samples, exemplarContext);
		}
		ExemplarProcess.PROCESS.load(processFieldsByProcessWorkflowRecId.values(), exemplarContext);

		Map<String, RecordModel> requestsByRequestId = getRequestsByRequestId(
				new ArrayList<Object>(new HashSet<Object>(requestIdBySampleRecId.values())));
		// New requests are keyed by RequestName, which holds the request id, so they merge into
		// the same map as existing requests; a new request replaces an existing one with the same
		// key.
		requestsByRequestId.putAll(createNewRequests(sampleRecIdsByNewRequestIds, samplesByRecId));
		Request.REQUEST.load(requestsByRequestId.values(), exemplarContext);

		// PlateWell records are only queried when that data type is defined on the server.
		if (dataTypeMan.getDataTypeDefinition("PlateWell") != null) {
			samplesByRecId.putAll(getRecModelByRecIds("PlateWell",
					new ArrayList<Object>(additionalDestinationProcessWorkflowRecIdsBySampleRecId.keySet())));
		}

		Protocol activeProtocol = ((Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL));

		// Track the samples into the new processes
		for (RecordModel sample : samples) {
			// Get an existing process tracking model if it already exists

			AbstractProcessTrackedRecord trackedRecord = null;
			// This tracker supplies the actively processed records after the new assignments are
			// made.
			if ("Sample".equals(selectedDataType)) {
				trackedRecord = ProcessTrackedRecord.SAMPLE.get(sample, exemplarContext);
			} else {
				trackedRecord = ProcessTrackedRecord.PLATE.get(sample, exemplarContext);
			}

			// Assign samples to this new process if there are any processes in
			// this step
			List<Long> newAssignedProcessWorkflowRecordIds = new ArrayList<Long>();
			// Extra destinations and workflows to add are combined into one list; a workflow id
			// that appears in both is processed twice.
			if (additionalDestinationProcessWorkflowRecIdsBySampleRecId.containsKey((Long) sample.getRecordId())) {
				newAssignedProcessWorkflowRecordIds
						.addAll(additionalDestinationProcessWorkflowRecIdsBySampleRecId.get((Long) sample.getRecordId()));
			}
			if (processWorkflowsToAddBySampleId.containsKey((Long) sample.getRecordId())) {
				newAssignedProcessWorkflowRecordIds.addAll(processWorkflowsToAddBySampleId.get((Long) sample.getRecordId()));
			}
			if (!IterableUtil.isBlank(newAssignedProcessWorkflowRecordIds)) {
				// A sample without a request id, or whose id matched no request, has a null
				// request here and is added to processes without one.
				String requestId = requestIdBySampleRecId.get((Long) sample.getRecordId());
				RecordModel request = requestsByRequestId.get(requestId);

				// Create assigned process records
				for (Long processWorkflowRecId : newAssignedProcessWorkflowRecordIds) {
					RecordModel processWorkflow = processWorkflowsByRecId.get(processWorkflowRecId);
					RecordModel processFields = processFieldsByProcessWorkflowRecId.get(processWorkflowRecId);
					// Workflow ids that were not found, or whose process was not found, are
					// skipped without an error.
					if (processWorkflow != null && processFields != null) {
						ExemplarProcessImpl processImpl = ExemplarProcess.PROCESS.get(processFields, exemplarContext);

						List<ProcessStep> processSteps = processImpl.getProcessSteps();
						for (ProcessStep processStep : processSteps) {
							// A step matches when its number equals the workflow's
							// ProcessStepNumber and its name equals WorkflowName ignoring case,
							// for example step 2 named "extraction" matches a workflow with 2 and
							// "Extraction".
							if ((processStep.getStepNumber() == ((Number) processWorkflow.getField("ProcessStepNumber")).longValue())
									&& StringUtils.equalsIgnoreCase(processStep.getName(),
											(CharSequence) processWorkflow.getField("WorkflowName"))) {
								if (request != null) {
									if ("Sample".equals(selectedDataType)) {
										((ProcessTrackedSampleRecordImpl) ProcessTrackedRecord.SAMPLE.get(sample, exemplarContext))
												.addToProcess(processImpl, processStep,
														Request.REQUEST.get(request, exemplarContext));
									} else {
										((ProcessTrackedPlateRecordImpl) ProcessTrackedRecord.PLATE.get(sample, exemplarContext))
												.addToProcess(processImpl, processStep,
														Request.REQUEST.get(request, exemplarContext));
									}
								} else {
									if ("Sample".equals(selectedDataType)) {
										((ProcessTrackedSampleRecordImpl) ProcessTrackedRecord.SAMPLE.get(sample, exemplarContext))
												.addToProcess(processImpl, processStep, null);
									} else {
										((ProcessTrackedPlateRecordImpl) ProcessTrackedRecord.PLATE.get(sample, exemplarContext))
												.addToProcess(processImpl, processStep, null);
									}
								}
								// Only the first matching step is used, so the record joins a
								// given process at most once per workflow id.
								break;
							}
						}
					}
				}
			}

			// For plates this yields the plate's samples, which is why the loop below casts to the
			// common tracked-record type.
			Collection<ProcessTrackedRecord> trackedRecords = trackedRecord.getActivelyProcessedRecords(activeProtocol);

			// Move assigned processes over to their new process workflows
			for (ProcessTrackedRecord processTrackedRecord : trackedRecords) {
				List<RecordModel> assignedProcesses = new ArrayList<>();
				if ("Sample".equals(selectedDataType)) {
					assignedProcesses
							.addAll(((ProcessTrackedSampleRecordImpl) processTrackedRecord).getAssignedProcesses());
				} else {
					assignedProcesses
							.addAll(((AbstractProcessTrackedRecord) processTrackedRecord).getAssignedProcesses());
				}
				for (RecordModel assignedProcess : assignedProcesses) {
					Long processWorkflowRecId = newProcessWorkflowRecIdsByAssignedProcRecId
							.get((Long) assignedProcess.getRecordId());
					// Only assigned processes listed in the first input map are moved; the others
					// are left alone.
					if (processWorkflowRecId != null) {
						RecordModel processWorkflow = processWorkflowsByRecId.get(processWorkflowRecId);
						RecordModel processFields = processFieldsByProcessWorkflowRecId.get(processWorkflowRecId);
						ExemplarProcessImpl processImpl = ExemplarProcess.PROCESS.get(processFields, exemplarContext);

						List<ProcessStep> processSteps = processImpl.getProcessSteps();

						// A plate's actively processed records are its samples, so the common impl is used.
						ProcessStatusContainer apStatus = ((AbstractProcessTrackedRecord) processTrackedRecord)
								.getStatusFromAssignedProcess(assignedProcess);
						// Finds the highest step number of the target process, for example steps
						// 1, 3, 2 give 3; the continue skips any number not above the best seen so
						// far.
						boolean seen = false;
						long best = 0;
						for (ProcessStep step : processImpl.getProcessSteps()) {
							long stepNumber = step.getStepNumber();
							if (seen && stepNumber <= best) {
								continue;
							}
							seen = true;
							best = stepNumber;
						}
						// With no steps the bound is Long.MAX_VALUE, so any assigned process that
						// has a step number gets cancelled.
						final long lastStep = seen ? best : Long.MAX_VALUE;

						// Move sample status back so that it reflects that it
						// no longer completed this assigned process
						if (Optional.ofNullable((Long) assignedProcess.getField("ProcessStepNumber"))
								.map(processStep -> processStep < lastStep).orElse(true)) {
							processTrackedRecord.setStatus(new ProcessStatusContainer(apStatus.process, apStatus.step,
									ProcessStatus.CANCELLED, assignedProcess));
						}

						// Takes any one of the record's requests, or null, and passes it on to the
						// new assignment.
						Request requestImpl = processTrackedRecord.getRequests().stream().findAny().orElse(null);

						// Update the status to the one for the new process we
						// are moving to
						for (ProcessStep processStep : processSteps) {
							// Uses the same number and name match as the new assignments above and
							// stops at the first hit.
							if ((processStep.getStepNumber() == ((Number) processWorkflow.getField("ProcessStepNumber")).longValue())
									&& StringUtils.equalsIgnoreCase(processStep.getName(),
											(CharSequence) processWorkflow.getField("WorkflowName"))) {
								((AbstractProcessTrackedRecord) processTrackedRecord).addToProcess(processImpl, processStep, requestImpl);
								break;
							}
						}
					}
				}
			}
		}

		// Update assigned processes for cancelled processes assigned
		for (Long assignedProcRecId : cancelledAssignedProcRecIds) {
			// A listed id that was not fetched stops the run with an exception, before any changes
			// are stored or committed.
			RecordModel assignedProc = assignedProcsByRecId.get(assignedProcRecId);
			if (assignedProc == null) {
				throw new IllegalStateException("Assigned Proc doesn't exist for recordId: " + assignedProcRecId);
			}
			// Uses any one of the Sample children loaded earlier; an assigned process with no
			// child sample also stops the run.
			RecordModel sample = (RecordModel) ((Relationships) assignedProc.get(Children.ofType("Sample"))).stream()
					.findAny().orElse(null);
			if (sample == null) {
				throw new IllegalStateException("Sample doesn't exist for recordId: " + assignedProcRecId);
			}

			if ("Sample".equals(selectedDataType)) {
				// The status keeps the assigned process's current process and step, and only the
				// state changes to cancelled.
				ProcessTrackedSampleRecordImpl sampleImpl = ProcessTrackedRecord.SAMPLE.get(sample, exemplarContext);

				ProcessStatusContainer apStatus = sampleImpl.getStatusFromAssignedProcess(assignedProc);
				sampleImpl.setStatus(new ProcessStatusContainer(apStatus.process, apStatus.step,
						ProcessStatus.CANCELLED, assignedProc));
			} else {
				// The cancelled assigned process is one of a plate's samples, so the sample tracker is used.
				ProcessTrackedSampleRecordImpl plateImpl = ProcessTrackedRecord.SAMPLE.get(sample, exemplarContext);

				ProcessStatusContainer apStatus = plateImpl.getStatusFromAssignedProcess(assignedProc);
				plateImpl.setStatus(new ProcessStatusContainer(apStatus.process, apStatus.step,
						ProcessStatus.CANCELLED, assignedProc));
			}

		}

		// Record-model changes are stored first, then the data record manager commits everything
		// with a message naming the routed data type.
		recMan.storeChanges();
		dataRecordManager.storeAndCommit("Routed " + selectedDataType,
				(clientCallback == null) ? null : clientCallback.getClientCallbackRMI(), user);

		logInfo("Returning...");
		return new PluginResult(true);
	}

	/**
	 * Returns values in the order of the keys, with null for any key the map lacks, so the list
	 * stays aligned with the keys.
	 */
	private <K, V> List<V> getValuesFromMap(Map<K, V> map, Collection<K> keys) {
		List<V> retValues = new ArrayList<V>(keys.size());
		for (K key : keys) {
			retValues.add(map.get(key));
		}
		return retValues;
	}

	/**
	 * Creates one Request per distinct request id, with NumberOfSamples set to the number of
	 * record ids grouped under it. The field list and the children list are built in the same
	 * order, so each new request gets the records of its own id as children.
	 */
	private Map<String, RecordModel> createNewRequests(Multimap<String, Long> sampleRecIdsBySampleId,
			Map<Long, RecordModel> sampleByRecId) throws Throwable {
		List<Map<String, Object>> newRequestFieldsList = new ArrayList<>();
		List<List<RecordModel>> requestSampleChildrenList = new ArrayList<>();
		for (Map.Entry<String, Collection<Long>> newRequestEntry : sampleRecIdsBySampleId.asMap().entrySet()) {
			String requestId = newRequestEntry.getKey();
			Collection<Long> sampleRecIds = newRequestEntry.getValue();

			List<RecordModel> samples = getValuesFromMap(sampleByRecId, sampleRecIds);
			requestSampleChildrenList.add(samples);

			Map<String, Object> requestFields = new HashMap<>();
			requestFields.put("RequestName", requestId);
			requestFields.put("NumberOfSamples", samples.size());
			newRequestFieldsList.add(requestFields);
		}
		List<DataRecord> newRequestRecords = dataRecordManager.addDataRecords("Request",
				newRequestFieldsList, user);
		dataRecordManager.addChildren(newRequestRecords, RecordModelUtil.getDataRecordListList(requestSampleChildrenList),
				user);
		// Wraps the new data records as record models and keys them by RequestName for merging
		// with existing requests.
		return RecordModelUtil.mapRecordsByFieldValue(instanceMan.addExistingRecords(newRequestRecords), "RequestName");
	}

	/**
	 * Maps each workflow's record id to its parent Process model. This relies on the parent lists
	 * coming back in the same order as the workflows passed in, since index i pairs them.
	 */
	private Map<Long, RecordModel> mapParentProcessFieldsByProcessWorkflow(List<RecordModel> processWorkflows)
			throws Throwable {
		List<List<RecordModel>> parentProcessRecords = instanceMan
				.addExistingRecordsList(dataRecordManager.getParentsOfType(
						RecordModelUtil.getDataRecordList(processWorkflows), "Process", user));
		Map<Long, RecordModel> retFields = new HashMap<Long, RecordModel>();
		for (int i = 0; i < processWorkflows.size(); i++) {
			retFields.put((Long) processWorkflows.get(i).getDataRecord().getRecordId(),
					ListUtils.getOne(parentProcessRecords.get(i), true));
		}
		return retFields;
	}

	/**
	 * An empty id list returns an empty map without a query; otherwise requests are matched on
	 * RequestId and keyed by that field.
	 */
	private Map<String, RecordModel> getRequestsByRequestId(List<Object> requestIds) throws Throwable {
		if (requestIds.isEmpty()) {
			return new HashMap<>();
		}
		List<DataRecord> processWorkflowRecs = dataRecordManager.queryDataRecords(
				"Request", "RequestId", requestIds, user);
		return RecordModelUtil.mapRecordsByFieldValue(instanceMan.addExistingRecords(processWorkflowRecs), "RequestId");
	}

	/**
	 * Shared lookup for all record types in this plugin, keyed by RecordId; ids with no record are
	 * simply absent from the map.
	 */
	private Map<Long, RecordModel> getRecModelByRecIds(String dataTypeName, List<Object> recIds) throws Throwable {
		if (IterableUtil.isBlank(recIds)) {
			return new HashMap<Long, RecordModel>();
		}
		List<DataRecord> processWorkflowRecs = dataRecordManager.queryDataRecords(dataTypeName, "RecordId", recIds,
				user);
		return RecordModelUtil.mapRecordsByFieldValue(instanceMan.addExistingRecords(processWorkflowRecs), "RecordId");
	}

	private List<RecordModel> getSamples(String selectedDataType) throws Exception {
		Step activeStep = ((Step) exemplarContext.get(Step.ACTIVE_STEP));
		Protocol activeProtocol = ((Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL));
		Collection<RecordModel> attachedSamples = activeStep.getRecords(selectedDataType);

		// Go to previous step if requested record on current step is empty
		if (attachedSamples.isEmpty()) {
			Step nextStep = activeStep;
			do {
				nextStep = activeProtocol.getPreviousStep(nextStep, selectedDataType, new StepType[] { EntryTypeImpl.FORM,
						EntryTypeImpl.TABLE, EntryTypeImpl.TEMPLATE_FORM, EntryTypeImpl.TEMPLATE_TABLE,
						TaskTypeImpl.ACTION, TaskTypeImpl.DATA_COLLECTION, TaskTypeImpl.INFORMATION,
						TaskTypeImpl.INPUT_SELECTION });
				if (nextStep != null) {
					attachedSamples = nextStep.getRecords(selectedDataType);
				}
			} while (nextStep != null && attachedSamples.isEmpty());
		}
		return new ArrayList<RecordModel>(attachedSamples);
	}
}
