package com.renlavex.plugin.workflows.process;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.servermanager.PickListManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.plugin.workflows.process.tatprogress.CheckProcessTATProgressScheduled;
import com.renlavex.plugin.workflows.process.tatprogress.CheckTATProgressBase;
import com.renlavex.sapio.commons.exemplar.config.ExemplarConfig;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackingSystem;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * For every Assigned Process, create a Process Workflow Tracking record for each of its process steps, and track the TAT of those steps.
 */
public class ProcessWorkflowTATTracker extends ManagerBase {

	private RecordModelManager recMan;
	private RecordModelInstanceManager instanceMan;
	private RecordModelRelationshipManager relationMan;
	private RecordModelTransactionManager transacMan;

	private Long currentDate;
	private Long currentHour;
	private Long currentMinute;
	private String userId;

	private PluginLogger pluginLogger;

	private Protocol activeProtocol;

	// DataType definitions
	private DataTypeDefinition processTrackingDTDef;

	// validation flag
	private boolean isProcessTrackingSupported;

	private String tatProgressFieldName;

	// records cache
	private Map<String, TreeMap<Long, Map<String, Object>>> processNameToProcessWorkflowByStepNumber;
	private Map<String, HashMap<Long, Map<String, Object>>> processNameToProcessWorkflowByBranchId;

	/**
	 * Constructor
	 * 
	 * @param managerContext
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public ProcessWorkflowTATTracker(ManagerContext managerContext) throws RemoteException, ServerException {
		setManagerContext(managerContext);

		// getting the current user
		this.userId = user.getUsername();
		this.pluginLogger = managerContext.getPluginLogger();

		// record model managers
		this.recMan = (RecordModelManager) getManager(RecordModelManager.class);
		this.instanceMan = this.recMan.getInstanceManager();
		this.relationMan = this.recMan.getRelationshipManager();
		this.transacMan = this.recMan.getTransactionManager();

		// Time is captured once at construction, so every record this instance touches gets the
		// same date, hour and minute, however long the work runs.
		Calendar currentTimeCalendar = Calendar.getInstance();
		this.currentDate = currentTimeCalendar.getTimeInMillis();
		this.currentHour = (long) currentTimeCalendar.get(Calendar.HOUR_OF_DAY);
		this.currentMinute = (long) currentTimeCalendar.get(Calendar.MINUTE);

		// check to see if the required data fields exist
		initProcessTrackingSupportedVariable();

		if (this.isProcessTrackingSupported) {
			DataTypeManager dataTypeManager = this.dataMgmtServer.getDataTypeManager(this.user);
			this.processTrackingDTDef = dataTypeManager.getDataTypeDefinition("ProcessWorkflowTracking");
		}
	}

	/**
	 * 
	 * @throws ServerException
	 * @throws RemoteException
	 */
	private void initProcessTrackingSupportedVariable() throws RemoteException, ServerException {
		// checking the DataTypeDefinitions of ProcessWorkflowTracking and
		// AssignedProcess
		if (!((DataTypeManager) getManager(DataTypeManager.class)).getDataTypeNameList()
				.contains("ProcessWorkflowTracking")) {
			logInfo("[Process Workflow Tracking] not supported. Could not find data type 'ProcessWorkflowTracking'");
			this.isProcessTrackingSupported = false;
			return;
		}

		// checking the DataFieldDefinitions in AssignedProcess and
		// ProcessWorkflow
		DataFieldDefinitionManager dfdm = (DataFieldDefinitionManager) getManager(DataFieldDefinitionManager.class);
		DataFieldDefinitions assignedProcessDefinitions = dfdm.getDataFieldDefinitions("AssignedProcess");
		DataFieldDefinitions procWorkflowTrackingDefs = dfdm.getDataFieldDefinitions("ProcessWorkflow");
		if (assignedProcessDefinitions == null) {
			logInfo("[Process Workflow Tracking] not supported. Could not find data type 'AssignedProcess'");
			this.isProcessTrackingSupported = false;
			return;
		}
		if (assignedProcessDefinitions.get("ProcessTAT") == null
				|| assignedProcessDefinitions.get("CompletedDate") == null
				|| assignedProcessDefinitions.get("TurnAroundHours") == null
				|| assignedProcessDefinitions.get("TurnAroundMinutes") == null
				|| procWorkflowTrackingDefs.get("ProcessStepNumber") == null) {
			logInfo("[Process Workflow Tracking] not supported. Missing one of the following data field definitions:\n"
					+ "AssignedProcess.ProcessTAT, AssignedProcess.CompletedDate, "
					+ "AssignedProcess.TurnAroundHours, AssignedProcess.TurnAroundMinutes, "
					+ "ProcessWorkflowTracking.ProcessStepNumber");
			this.isProcessTrackingSupported = false;
			return;
		}

		// checking ExemplarConfig
		Map<String, Object> configFields = (user.hasAccess("ExemplarConfig", 0)) ? ((ExemplarConfig) getManager(ExemplarConfig.class)).getExemplarConfigFields() : null;
		// With no readable ExemplarConfig, the option cannot be checked and tracking stays
		// enabled.
		if (configFields == null) {
			// Since we can't determine if the EnableProcessTatTracking option is on or not,
			// we will default to just logging the info.
		} else if (configFields.containsKey("EnableProcessTatTracking")
				&& configFields.get("EnableProcessTatTracking") != null
				&& !Boolean.TRUE.equals(configFields.get("EnableProcessTatTracking"))) {
			logInfo("[Process Workflow Tracking] is turned off on the ExemplarConfig record.");
			this.isProcessTrackingSupported = false;
			return;
		}

		logInfo("[Process Workflow Tracking] is supported.");
		this.isProcessTrackingSupported = true;

	}

	/**
	 * 
	 * @param assignedProcessRecords
	 * @throws Exception
	 */
	public void processAssignedProcesses(List<DataRecord> assignedProcessRecords) throws Exception {
		// When support is off, the managers are still set up, but nothing is loaded or changed.
		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		logInfo("[Process Workflow Tracking] checking Assigned Process with status change...");

		// extend the DataRecords to AssignedProcessModel
		List<AssignedProcessModel> assignedProcsOnSave = instanceMan.addExistingRecordsOfType(assignedProcessRecords,
				AssignedProcessModel.class);

		// load process workflow tracking records and load their parents and
		// grandparents
		relationMan.loadChildren(assignedProcsOnSave, ProcessWorkflowTrackingModel.class);
		// Also loads the sibling Assigned Processes of each sample, with their tracking records,
		// into the record model.
		relationMan.loadPath(assignedProcsOnSave,
				RelationshipPath.child(SampleModel.class).parent(AssignedProcessModel.class)
						.child(ProcessWorkflowTrackingModel.class));

		// if a Process is Completed, then update the status of any associated
		// Process Workflow Tracking records
		List<AssignedProcessModel> readyForAssignedProcesses = new ArrayList<AssignedProcessModel>();
		List<AssignedProcessModel> inProcessAssignedProcesses = new ArrayList<AssignedProcessModel>();
		List<AssignedProcessModel> completedOrFailedAssignedProcesses = new ArrayList<AssignedProcessModel>();
		// Statuses are matched by prefix ("Ready for -", "In Process -", "Completed -", "Failed
		// -"); blank or other statuses are ignored.
		for (int index = 0; index < assignedProcsOnSave.size(); index++) {
			AssignedProcessModel assignedProc = assignedProcsOnSave.get(index);
			String processStatus = assignedProc.getStatus();
			if (StringUtils.isNotBlank(processStatus)) {
				if (processStatus.startsWith("Ready for -")) {
					readyForAssignedProcesses.add(assignedProc);
				} else if (processStatus.startsWith("In Process -")) {
					inProcessAssignedProcesses.add(assignedProc);
				} else if (processStatus.startsWith("Completed -") || processStatus.startsWith("Failed -")) {
					completedOrFailedAssignedProcesses.add(assignedProc);
				}
			}
		}

		// Ends running steps first, then queues the next steps, then starts steps. Each handler
		// stores its own changes.
		if (!completedOrFailedAssignedProcesses.isEmpty()) {
			processCompletedOrFailedAssignedProcesses(completedOrFailedAssignedProcesses);
		}
		if (!readyForAssignedProcesses.isEmpty()) {
			processReadyForAssignedProcesses(readyForAssignedProcesses);
		}
		if (!inProcessAssignedProcesses.isEmpty()) {
			processInProcessAssignedProcesses(inProcessAssignedProcesses);
		}
	}

	/**
	 * Set TAT of a step and calculate its process TAT when the process has
	 * completed
	 * 
	 * @param assignedProcs
	 * @throws ServerException
	 * @throws RemoteException
	 * @throws NotFound
	 * @throws IoError
	 * @throws AlreadyExists
	 */
	private void processCompletedOrFailedAssignedProcesses(List<AssignedProcessModel> assignedProcs)
			throws ServerException, RemoteException, IoError, NotFound, AlreadyExists {
		if (assignedProcs == null || assignedProcs.isEmpty()) {
			return;
		}
		logInfo("Process workflow tracking for Completed/Failed Samples...");

		List<AssignedProcessModel> completedProcesses = new ArrayList<AssignedProcessModel>();
		for (AssignedProcessModel assignedProc : assignedProcs) {
			String processWorkflowStatus = "Passed";
			Long processStepNumber = assignedProc.getProcessStepNumber();

			String apStatus = assignedProc.getStatus();
			// Any status starting with "Failed" ends the open step as Failed; all others end it as
			// Passed.
			if (StringUtils.isNotBlank(apStatus) && apStatus.startsWith("Failed")) {
				processWorkflowStatus = "Failed";
			}

			// For Failed process we also need to mark the last workflow as
			// 'Failed'
			if (processStepNumber != null) {
				// Only processes whose last step has been reached are collected for the
				// process-level TAT.
				if (endProcessWorkflowTracking(assignedProc, processStepNumber, assignedProc.getBranchLongId(),
						processWorkflowStatus)) {
					completedProcesses.add(assignedProc);
				}
			}
		}

		// update TAT for all completed assigned processes
		this.transacMan.storeChanges();
		// Changes are stored before the TAT step, and its errors are only logged, so the step end
		// dates stay saved even if the TAT step fails.
		try {
			calculateProcessTurnAroundTime(completedProcesses);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Set current workflow tracking record to complete
	 * 
	 * @param assignedProc
	 * @param processStepNumber
	 * @param branchId
	 * @param processWorkflowStatus
	 * @return whether the assigned process is completed
	 * @throws ServerException
	 */
	private boolean endProcessWorkflowTracking(AssignedProcessModel assignedProc, Long processStepNumber, Long branchId,
			String processWorkflowStatus) throws ServerException {
		// Only a started but not yet ended record can be closed, so a record is never ended twice.
		ProcessWorkflowTrackingModel completingPWT = getTATTrackingForWorkflow(assignedProc, processStepNumber,
				branchId, (pwt) -> pwt.getStartDate() != null && pwt.getEndDate() == null);
		if (completingPWT != null) {
			completingPWT.setEndDate(this.currentDate);
			completingPWT.setEndHour(this.currentHour);
			completingPWT.setEndMinuteTime(this.currentMinute);
			completingPWT.setStatus(processWorkflowStatus);
			completingPWT.setWorkflowEndUserId(this.userId);

			// set TurnAroundHour and TurnAroundMinutes
			Long startDate = completingPWT.getStartDate();
			if (startDate != null) {
				// Example: 5,400,000 ms gives 1 hour, and the remaining 1,800,000 ms gives 30
				// minutes.
				long totalDurationInMillis = this.currentDate - startDate;
				Long tatHours = TimeUnit.MILLISECONDS.toHours(totalDurationInMillis);
				// The whole hours are removed first, so minutes stay in 0..59 and are truncated,
				// not rounded.
				Long tatMinutes = TimeUnit.MILLISECONDS
						.toMinutes(totalDurationInMillis - (tatHours * (1000 * 60 * 60)));
				completingPWT.setTurnAroundHours(tatHours);
				completingPWT.setTurnAroundMinutes(tatMinutes);

				// update workflow turn around time (hours + minutes)
				Double processTime = tatHours + (tatMinutes / 60.00);
				completingPWT.setWorkflowProcessTAT(processTime);
				completingPWT.setWorkflowTAT(
						processTime + (completingPWT.getQueuedTime() == null ? 0 : completingPWT.getQueuedTime()));
			}
		}
		// Returns a value even when no open record was found, so completion does not depend on a
		// record being closed.
		return isProcessCompleted(assignedProc);
	}

	/**
	 * Get existing Process Workflow Tracking of the given Assigned Process and Process Step
	 * @param assignedProc
	 * @param processStepNumber
	 * @param branchId
	 * @param additionalFilterCriteria
	 * @return
	 */
	private ProcessWorkflowTrackingModel getTATTrackingForWorkflow(AssignedProcessModel assignedProc,
			Long processStepNumber, Long branchId,
			Predicate<ProcessWorkflowTrackingModel> additionalFilterCriteria) {
		ProcessWorkflowTrackingModel ret = null;
		// Without a branch the match is by step number. With a branch the match is by branch id
		// only, and the step number is ignored.
		if (branchId == null) {
			ret = assignedProc.get(Children.ofType(ProcessWorkflowTrackingModel.class)).stream()
					.filter(pwt -> Objects.equals(processStepNumber, pwt.getProcessStepNumber()))
					.filter(additionalFilterCriteria).findAny().orElse(null);
		} else {
			ret = assignedProc.get(Children.ofType(ProcessWorkflowTrackingModel.class)).stream()
					.filter(pwt -> Objects.equals(branchId, pwt.getBranchLongId())).filter(additionalFilterCriteria)
					.findAny().orElse(null);
		}

		return ret;
	}

	/**
	 * Check if the process is completed
	 * 
	 * @param assignedProcess
	 * @return
	 * @throws ServerException
	 */
	private boolean isProcessCompleted(AssignedProcessModel assignedProcess) throws ServerException {
		if (StringUtils.isBlank(assignedProcess.getStatus())) {
			return false;
		}

		try {
			// Loads the definitions cache on first use, which also fills the by-branch map read
			// below.
			this.processNameToProcessWorkflowByStepNumber = getProcessWorkflowDefinitions();
		} catch (Exception e) {
			logError(e);
			return false;
		}

		if (assignedProcess.getBranchLongId() == null) {
			// No branching is supported
			// Just check the last step
			TreeMap<Long, Map<String, Object>> workflowsBySortedStep = this.processNameToProcessWorkflowByStepNumber
					.get(assignedProcess.getProcessName());
			if (workflowsBySortedStep == null) {
				logError("Unable to find Process Workflow definitions of Process ["
						+ assignedProcess.getProcessName() + "].");
				return false;
			}

			// If the process has no steps, the suffix stays empty and any status starting with
			// "Completed" counts as complete.
			String lastWorkflow = "";
			if (!workflowsBySortedStep.isEmpty()) {
				// The highest step number is the last step, because the TreeMap is sorted by step.
				lastWorkflow = " - " + workflowsBySortedStep.lastEntry().getValue().get("WorkflowName");
			}
			// Example: with "Sequencing" as the last step, "Completed - Sequencing" matches, while
			// "Completed - Library Prep" does not.
			if (assignedProcess.getStatus().startsWith("Completed" + lastWorkflow)) {
				return true;
			}
			return false;
		}

		// Last step can be in any branch
		if (!assignedProcess.getStatus().startsWith("Completed")) {
			// Assigned Process is not completed if state is not set to Completed
			return false;
		}

		HashMap<Long, Map<String, Object>> workflowsByBranchId = this.processNameToProcessWorkflowByBranchId
				.get(assignedProcess.getProcessName());
		if (workflowsByBranchId == null) {
			logError("Unable to find Process Workflow definitions of Process ["
					+ assignedProcess.getProcessName() + "].");
			return false;
		}

		// A branch is last when no other branch names it as its parent, so a process can have more
		// than one last branch.
		Set<Long> allBranchParentIds = workflowsByBranchId.values().stream()
				.map(map -> (Long) map.get("ParentBranchLongId")).collect(Collectors.toCollection(HashSet::new));
		Set<Long> allBranchIdsForProcess = new HashSet<Long>(workflowsByBranchId.keySet());

		Set<Long> lastBranchIds = allBranchIdsForProcess.stream().filter(branchId -> !allBranchParentIds.contains(branchId))
				.collect(Collectors.toSet());
		return lastBranchIds.contains(assignedProcess.getBranchLongId());
	}

	/**
	 * set field 'Turn Around Hours' and 'Turn Around Minutes' for an
	 * AssignedProcess
	 * 
	 * @param assignedProcesses
	 * @throws RemoteException
	 * @throws NotFound
	 * @throws ServerException
	 * @throws AlreadyExists
	 * @throws IoError
	 */
	private void calculateProcessTurnAroundTime(List<AssignedProcessModel> assignedProcesses)
			throws RemoteException, IoError, NotFound, ServerException, AlreadyExists {
		if (assignedProcesses == null || assignedProcesses.isEmpty()) {
			return;
		}

		try {
			// The cache is filled at most once per instance, so definition changes made after that
			// are not seen.
			this.processNameToProcessWorkflowByStepNumber = getProcessWorkflowDefinitions();
		} catch (Exception e) {
			logError(e);
			return;
		}

		logInfo("Update TAT of completed process...");

		for (AssignedProcessModel ap : assignedProcesses) {
			// Update completed date
			if (ap.getCompletedDate() == null) {
				ap.setCompletedDate(this.currentDate);
			} else {
				logInfo("[Process Workflow Tracking] The Complete Date has been populated for Assigned Process with Record ID "
						+ ap.getRecordId());
			}

			Multimap<Object, ProcessWorkflowTrackingModel> workflowNameToWorkflowTrackingMapPairs = RecordModelUtil
					.multimapRecordsByFieldValue(
							ap.get(Children.ofType(ProcessWorkflowTrackingModel.class)), "WorkflowName");

			TreeMap<Long, Map<String, Object>> processWorkflows = this.processNameToProcessWorkflowByStepNumber
					.get(ap.getProcessName());
			if (processWorkflows == null || processWorkflows.isEmpty()) {
				continue;
			}

			// get the QueueStartDate of the first workflow
			List<ProcessWorkflowTrackingModel> firstWorkflowTrackingRecords = new ArrayList<ProcessWorkflowTrackingModel>(
					workflowNameToWorkflowTrackingMapPairs.get(processWorkflows.firstEntry().getValue().get("WorkflowName")));
			List<Object> startDates = RecordModelUtil.getValueList(firstWorkflowTrackingRecords, "QueueStartDate");
			startDates.addAll(RecordModelUtil.getValueList(firstWorkflowTrackingRecords, "StartDate"));
			startDates = ListUtils.removeNullValues(startDates);
			// With no dates on the first step, the process TAT is left untouched.
			if (startDates.isEmpty()) {
				continue;
			}
			// All remaining values are Long dates, so the cast in the comparator holds.
			Long startDate = (Long) Collections.min(startDates, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((Long) o1).compareTo(((Long) o2));
				}
			});

			// calculate the total duration (CompletedDate - QueueStartDate)
			Long processTAT = ap.getCompletedDate() - startDate;

			// convert to hours and minutes
			Long hours = TimeUnit.MILLISECONDS.toHours(processTAT);
			Long minutes = TimeUnit.MILLISECONDS.toMinutes(processTAT - (hours * (1000 * 60 * 60)));
			ap.setTurnAroundHours(hours);
			ap.setTurnAroundMinutes(minutes);
			ap.setProcessTAT(hours + (minutes / 60.00));
		}
		this.transacMan.storeChanges();
	}

	/**
	 * Returns the decimal value from the duration string.
	 *
	 * @param hourAndMinString duration string in the format of "HH:mm"
	 */
	public static Double convertDurationStringToDecimal(String hourAndMinString) {
		// Blank input gives 0.0.
		Double hours = 0.00;
		if (StringUtils.isBlank(hourAndMinString)) {
			return hours;
		}
		try {
			// Example: "2:30" gives 2.5 and "4" gives 4.0. A part after a second colon is ignored.
			String[] hoursAndMins = hourAndMinString.split(":");
			hours = Double.parseDouble(hoursAndMins[0]);
			if (hoursAndMins.length == 2) {
				hours += (Double.parseDouble(hoursAndMins[1]) / 60.00);
			}
		} catch (Exception e) {
		}
		return hours;
	}

	/**
	 * Set the attributes for a new Process Workflow.
	 *
	 * @param assignedProcs the Assigned Processes that are ready for a workflow
	 */
	private void processReadyForAssignedProcesses(List<AssignedProcessModel> assignedProcs)
			throws ServerException, RemoteException, IoError, NotFound, AlreadyExists {
		if (assignedProcs == null || assignedProcs.isEmpty()) {
			return;
		}

		logInfo("[Process Workflow Tracking] for Ready Assigned Process...");

		List<SampleModel> samplesToUpdate = new ArrayList<SampleModel>();

		// The exemplar context is expected to hold a Boolean under this key; the cast unboxes it.
		boolean isBranchingSupported = (boolean) this.getExemplarContext().get(ProcessTrackingSystem.IS_BRANCHING_SUPPORTED);

		for (AssignedProcessModel ap : assignedProcs) {
			// cannot get the next workflow if the Process status is not
			// formatted correctly
			if (StringUtils.isBlank(ap.getStatus()) || !ap.getStatus().startsWith("Ready for")) {
				continue;
			}

			// The text after "Ready for - " names the workflow; a status of just "Ready for" is
			// skipped.
			String nextProcessWorkflow = StringUtils.substringAfter(ap.getStatus(), "Ready for - ");
			if (StringUtils.isBlank(nextProcessWorkflow)) {
				continue;
			}

			Multimap<String, ProcessWorkflowTrackingModel> pwtsByWorkflowName = RecordModelUtil
					.multimapRecordsByFieldValue(ap.get(Children.ofType(ProcessWorkflowTrackingModel.class)),
							"WorkflowName");

			// search if there is an existing workflow tracking record
			ProcessWorkflowTrackingModel readyPWT = null;
			for (ProcessWorkflowTrackingModel pwt : pwtsByWorkflowName.get(nextProcessWorkflow)) {
				// An unstarted record for the same workflow and step is reused, so a repeated
				// Ready save does not add a second record.
				if (pwt.getStartDate() == null && ap.getProcessStepNumber().equals(pwt.getProcessStepNumber())) {
					readyPWT = pwt; // found workflow tracking record
					break;
				}
			}

			if (readyPWT == null) {
				// A new record is created only when none can be reused. The expected values are
				// copied from the workflow definition at that time.
				readyPWT = (ProcessWorkflowTrackingModel) ap
						.add(Child.create(ProcessWorkflowTrackingModel.class));
				readyPWT.setWorkflowName(nextProcessWorkflow);
				if (isBranchingSupported) {
					readyPWT.setBranchLongId(ap.getBranchLongId());
				}
				readyPWT.setProcessStepNumber(ap.getProcessStepNumber());

				// populate the expected queue time and expected tat
				Map<String, Object> processWorkflowData = getProcessWorkflowData(ap.getProcessName(),
						ap.getProcessStepNumber(), ap.getBranchLongId());
				if (processWorkflowData != null) {
					// get the expected queue time and tat
					String expectedQueueTimeStr = (String) processWorkflowData.get("WorkflowExpectedQueueTime");
					String expectedTatStr = (String) processWorkflowData.get("WorkflowExpectedTAT");
					readyPWT.setWorkflowExpectedQueueTime(expectedQueueTimeStr);
					readyPWT.setWorkflowExpectedTAT(expectedTatStr);

					// Set the expected queue time, tat and the
					// total turn around time
					Double expectedQueueDecimal = convertDurationStringToDecimal(expectedQueueTimeStr);
					Double expectedTatDecimal = convertDurationStringToDecimal(expectedTatStr);
					readyPWT.setExpectedTAT(expectedTatDecimal);
					readyPWT.setExpectedQueueTime(expectedQueueDecimal);
					// Example: "1:00" and "2:30" give 1.0 and 2.5, so the expected total is 3.5.
					readyPWT.setWorkflowExpectedTotalTAT(expectedQueueDecimal + expectedTatDecimal);
				}
			}

			// set queue start date if not already assigned
			if (readyPWT.getQueueStartDate() == null) {
				readyPWT.setQueueStartDate(this.currentDate);
				readyPWT.setQueueStartHour(this.currentHour);
				readyPWT.setQueueStartMinuteTime(this.currentMinute);
			}

			samplesToUpdate.addAll(ap.get(Children.ofType(SampleModel.class)));

			// update status of last Process Workflow Tracking
			if (ap.getProcessStepNumber() < 2) {
				// Nothing needs to be updated for the first step
				continue;
			}

			// if branching is supported, get the parent branch
			Long parentBranchId = null;
			// On a branch, the previous step is looked up through the parent branch id. Otherwise
			// it is looked up by step number minus one.
			if (ap.getBranchLongId() != null
					&& (boolean) this.getExemplarContext().get(ProcessTrackingSystem.IS_BRANCHING_SUPPORTED)) {
				Map<String, Object> pw = getProcessWorkflowData(ap.getProcessName(), ap.getProcessStepNumber(),
						ap.getBranchLongId());
				if (pw == null) {
					continue;
				}
				parentBranchId = (Long) pw.get("ParentBranchLongId");
			}

			Map<String, Object> processWorkflowData = getProcessWorkflowData(ap.getProcessName(),
					ap.getProcessStepNumber() - 1, parentBranchId);
			// Without a definition for the previous step, it is left open.
			if (processWorkflowData == null) {
				continue;
			}

			// Reaching Ready for the next step closes the previous step as Passed.
			endProcessWorkflowTracking(ap, ap.getProcessStepNumber() - 1, parentBranchId, "Passed");
		}

		// update the TAT progress status of the samples
		try {
			// Progress errors are only logged, so the tracking changes are still stored below.
			updateSampleTatProgress(samplesToUpdate);
		} catch (Exception e) {
			logError(e);
		}

		this.transacMan.storeChanges();
	}

	/**
	 * Set the Start Date and the queue time for the incomplete Process Workflow Tracking.
	 *
	 * @param assignedProcs the Assigned Processes that are in process
	 * @throws Exception
	 */
	public void processInProcessAssignedProcesses(List<AssignedProcessModel> assignedProcs) throws Exception {
		boolean isBranchingSupported = (boolean) this.getExemplarContext().get(ProcessTrackingSystem.IS_BRANCHING_SUPPORTED);
		// The branching flag is read before the early returns, so the context key must be present
		// even for an empty list.
		if (assignedProcs == null || assignedProcs.isEmpty()) {
			return;
		}

		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		logInfo("[Process Workflow Tracking] for In Process Assigned Process...");
		this.relationMan.loadChildren(assignedProcs, ProcessWorkflowTrackingModel.class);

		List<SampleModel> samplesToUpdate = new ArrayList<SampleModel>();

		for (AssignedProcessModel ap : assignedProcs) {
			if (StringUtils.isBlank(ap.getStatus()) || !ap.getStatus().startsWith("In Process")) {
				continue;
			}
			// The text after "In Process - " is used only as the name of a newly created record.
			String workflowName = StringUtils.substringAfter(ap.getStatus(), "In Process - ");
			Long processStepNumber = ap.getProcessStepNumber();
			if (processStepNumber == null) {
				continue;
			}

			ProcessWorkflowTrackingModel inProcessPWT = getTATTrackingForWorkflow(ap, processStepNumber,
					ap.getBranchLongId(), (pwt) -> pwt.getEndDate() == null);
			if (inProcessPWT == null) {
				logInfo("Did not find initiated Process Workflow Tracking record of [" + workflowName
						+ "] for Assigned Process " + ap.getRecordId() + ". Creating one...");

				inProcessPWT = (ProcessWorkflowTrackingModel) ap
						.add(Child.create(ProcessWorkflowTrackingModel.class));
				inProcessPWT.setWorkflowName(workflowName);
				if (isBranchingSupported) {
					inProcessPWT.setBranchLongId(ap.getBranchLongId());
				}
				inProcessPWT.setProcessStepNumber(processStepNumber);

				// populate the expected queue time and expected tat
				Map<String, Object> processWorkflowData = getProcessWorkflowData(ap.getProcessName(),
						ap.getProcessStepNumber(), ap.getBranchLongId());
				if (processWorkflowData != null) {
					// get the expected queue time and tat
					String expectedQueueTimeStr = (String) processWorkflowData.get("WorkflowExpectedQueueTime");
					String expectedTatStr = (String) processWorkflowData.get("WorkflowExpectedTAT");
					inProcessPWT.setWorkflowExpectedQueueTime(expectedQueueTimeStr);
					inProcessPWT.setWorkflowExpectedTAT(expectedTatStr);

					// Set the expected queue time, tat and the
					// total turn around time
					Double expectedQueueDecimal = convertDurationStringToDecimal(expectedQueueTimeStr);
					Double expectedTatDecimal = convertDurationStringToDecimal(expectedTatStr);
					inProcessPWT.setExpectedTAT(expectedTatDecimal);
					inProcessPWT.setExpectedQueueTime(expectedQueueDecimal);
					inProcessPWT.setWorkflowExpectedTotalTAT(expectedQueueDecimal + expectedTatDecimal);
				}

			}

			// With no active protocol, the step start and queue time are recorded. With one, only
			// the protocol template, active id and version are stamped, and start data is left
			// alone.
			if (this.activeProtocol == null) {
				// An existing start date is kept, so repeated In Process saves do not restart the
				// step.
				if (inProcessPWT.getStartDate() == null) {
					inProcessPWT.setStartDate(this.currentDate);
					inProcessPWT.setStartHour(this.currentHour);
					inProcessPWT.setStartMinuteTime(this.currentMinute);
					inProcessPWT.setWorkflowStartUserId(this.userId);
				} else {
					logInfo("The Start Date was already populated for tracking record "
							+ inProcessPWT.getRecordId());
				}

				// calculate the queue time for the respective workflow tracking
				// record
				Long queueStartDate = inProcessPWT.getQueueStartDate();
				if (queueStartDate != null) {
					// Queue time runs from queue start to now. Example: 2 h 15 min gives hours 2,
					// minutes 15 and QueuedTime 2.25.
					Long queueTime = this.currentDate - queueStartDate;
					Long hours = TimeUnit.MILLISECONDS.toHours(queueTime);
					Long minutes = TimeUnit.MILLISECONDS.toMinutes(queueTime - (hours * (1000 * 60 * 60)));
					inProcessPWT.setQueuedHours(hours);
					inProcessPWT.setQueuedMinutes(minutes);
					inProcessPWT.setQueuedTime(hours + (minutes / 60.0));
				}
				samplesToUpdate.addAll(ap.get(Children.ofType(SampleModel.class)));
			} else {
				inProcessPWT.setWorkflowIdNumber(this.activeProtocol.getTemplateId());
				// ActiveWorkflowId is set only if the field exists on the data type.
				if (processTrackingDTDef.getVeloxFieldDefinition("ActiveWorkflowId", this.user) != null) {
					inProcessPWT.setActiveWorkflowId(this.activeProtocol.getActiveId());
				}
				inProcessPWT.setWorkflowVersion(this.activeProtocol.getTemplateVersion());
			}

		}

		// Sample progress is refreshed only on the start path, matching the samples collected
		// above.
		if (this.activeProtocol == null) {
			// update the TAT progress status of the samples
			try {
				updateSampleTatProgress(samplesToUpdate);
			} catch (Exception e) {
				logError(e);
			}
		}

		this.transacMan.storeChanges();
	}

	/**
	 * Update the TAT progress status of the given samples
	 * 
	 * @param samplesToUpdate
	 * @throws ServerException
	 * @throws AlreadyExists
	 * @throws NotFound
	 * @throws IoError
	 * @throws RemoteException
	 */
	private void updateSampleTatProgress(List<SampleModel> samplesToUpdate)
			throws ServerException, RemoteException, IoError, NotFound, AlreadyExists {
		if (samplesToUpdate == null || samplesToUpdate.isEmpty()) {
			return;
		}

		// Make sure the field is available
		if (this.tatProgressFieldName == null) {
			this.tatProgressFieldName = CheckProcessTATProgressScheduled
					.getTatProgressFieldName(this.managerContext);
			if (this.tatProgressFieldName == null) {
				logInfo("Sample TAT progress tracking is not supported.");
				return;
			}
		}

		PickListConfig tatProgressPickList = ((PickListManager) getManager(PickListManager.class))
				.getPickListConfig("TAT Progress Status");
		if (tatProgressPickList == null) {
			logInfo("System does not have the pick list 'Tat Progress Status'");
			return;
		}

		for (SampleModel sample : samplesToUpdate) {
			// At a given time, the sample's APs may have different start dates
			// and the same expected completed date
			// So progress of % of each AP may be different.
			// The system will record the highest % to indicate the sample
			// status.
			Map<AssignedProcessModel, Long> assignedProcessAndCurrentTat = CheckProcessTATProgressScheduled
					.getCurrentTat(sample, this);
			if (assignedProcessAndCurrentTat == null || assignedProcessAndCurrentTat.isEmpty()) {
				continue;
			}

			// Starting below any possible value, so the first process always sets it. The highest
			// percentage across the sample's processes wins.
			Long progressPercentage = Long.MIN_VALUE;
			for (AssignedProcessModel ap : assignedProcessAndCurrentTat.keySet()) {
				Long thisPercentage = CheckTATProgressBase.getProgressMeasure(
						CheckProcessTATProgressScheduled.getExpectedTat(ap, this),
						assignedProcessAndCurrentTat.get(ap), this.pluginLogger);
				if (thisPercentage > progressPercentage) {
					progressPercentage = thisPercentage;
				}
			}

			String tatProgressStatus = CheckTATProgressBase.calculateProgressStatus(progressPercentage,
					tatProgressPickList);
			// The status comes from the "TAT Progress Status" pick list, based on that highest
			// percentage.
			sample.setField(this.tatProgressFieldName, tatProgressStatus);
		}
		this.transacMan.storeChanges();
	}

	/**
	 * @return the validation flag of Process Workflow Tracking
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public boolean isProcessWorkflowTrackingSupported() throws RemoteException, ServerException {
		return this.isProcessTrackingSupported;
	}

	/**
	 * Get the Process Workflow Data Field Value Map from ProcessWorkflow table
	 * by using the process name and either the branch id or the step number
	 *
	 * @param processName       the name of the process
	 * @param processStepNumber the step number of the workflow
	 * @param branchId          the branch id of the workflow, or null to look up by step number
	 * @return The Process Workflow Data Field Value Map
	 * @throws ServerException
	 */
	private Map<String, Object> getProcessWorkflowData(String processName, Long processStepNumber, Long branchId)
			throws ServerException {
		if (processName == null || processStepNumber == null) {
			return null;
		}
		try {
			this.processNameToProcessWorkflowByStepNumber = getProcessWorkflowDefinitions();
		} catch (Exception e) {
			logError(e);
			return null;
		}

		if (branchId != null) {
			// Branch lookups use the branch id alone, and the step number is ignored.
			if (!this.processNameToProcessWorkflowByBranchId.containsKey(processName)) {
				logError("Found no Process [" + processName + "] defined in the system");
				return null;
			}
			return this.processNameToProcessWorkflowByBranchId.get(processName).get(branchId);
		} else {
			if (!this.processNameToProcessWorkflowByStepNumber.containsKey(processName)) {
				logError("Found no Process [" + processName + "] defined in the system");
				return null;
			}
			// Returns null when the process exists but has no workflow at that step.
			return this.processNameToProcessWorkflowByStepNumber.get(processName).get(processStepNumber);
		}
	}

	/**
	 * Get the Process Workflow Data names from ProcessWorkflow table for all
	 * available processes
	 *
	 * @return Process Workflow Data names from ProcessWorkflow table for all
	 *         available processes
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public Map<String, TreeMap<Long, Map<String, Object>>> getProcessWorkflowDefinitions()
			throws RemoteException, ServerException {
		// The definitions are loaded once and cached for this instance's lifetime; both maps are
		// filled together.
		if (this.processNameToProcessWorkflowByStepNumber != null) {
			return this.processNameToProcessWorkflowByStepNumber;
		}

		// search for all Process Workflows of the active processes
		this.customReport = new CustomReport();

		// add search term to search for all active Processes
		ReportTerm processTerm = this.customReport.addTerm("Process", "IsActive", 2, "1");
		ReportTerm processWorkflowTerm = this.customReport.addTerm("ProcessWorkflow", "RecordId", 0, "0");
		this.customReport.combineTerms(processTerm, 4, processWorkflowTerm);

		CustomReportManager reportMan = (CustomReportManager) getManager(CustomReportManager.class);

		// add all Process Workflow Data Fields in result data
		this.customReport = reportMan.addAllDataFields("ProcessWorkflow", this.customReport);

		// add Process Name column to results
		this.customReport.addColumn("Process", "ProcessName");

		// run the custom report
		this.customReport = reportMan.runCustomReport(this.user, this.customReport);

		// get the ProcessWorkflow objects for all results
		List<Map<String, Object>> customReportResultMap = CustomReportManagerExtender
				.getListOfFieldsFromReportResult(this.customReport);
		this.processNameToProcessWorkflowByStepNumber = new HashMap<String, TreeMap<Long, Map<String, Object>>>();
		this.processNameToProcessWorkflowByBranchId = new HashMap<String, HashMap<Long, Map<String, Object>>>();

		// HashMultimap drops equal rows, so duplicate result rows for a process are kept once.
		Multimap<String, Map<String, Object>> processNameToProcessWorkflows = HashMultimap.create();

		// map the process name to the result rows of its workflows
		for (Map<String, Object> field : customReportResultMap) {
			String processName = (String) field.get("ProcessName");
			if (StringUtils.isNotBlank(processName)) {
				processNameToProcessWorkflows.put(processName, field);
			}
		}

		// group the workflows of each process by step number and by branch id
		for (String procName : processNameToProcessWorkflows.keySet()) {
			TreeMap<Long, Map<String, Object>> workflowBySortedStep = new TreeMap<Long, Map<String, Object>>();
			HashMap<Long, Map<String, Object>> workflowByBranchId = new HashMap<Long, Map<String, Object>>();

			for (Map<String, Object> procWorkflow : processNameToProcessWorkflows.get(procName)) {
				Long stepNum = (Long) procWorkflow.get("ProcessStepNumber");
				if (stepNum == null) {
					// A workflow row without a step number fails the whole load, and the cache
					// stays unset, so the next call tries again.
					throw new ServerException("Step number is not defined for Workflow ["
							+ procWorkflow.get("WorkflowName") + "] of Process [" + procName + "]");
				}

				// Rows sharing a step number overwrite each other, and HashMultimap order decides
				// which one remains.
				workflowBySortedStep.put(stepNum, procWorkflow);
				// Workflows without a branch id all share the null key, so only one of them stays
				// in the branch map.
				workflowByBranchId.put((Long) procWorkflow.get("BranchLongId"), procWorkflow);
			}

			this.processNameToProcessWorkflowByStepNumber.put(procName, workflowBySortedStep);
			this.processNameToProcessWorkflowByBranchId.put(procName, workflowByBranchId);
		}

		return this.processNameToProcessWorkflowByStepNumber;
	}

	/**
	 * Method to update the ProcessWorkflowTracking fields of the assigned processes for a process step
	 *
	 * @param assignedProcesses the AssignedProcess data records
	 * @param processStepNumber the step number of the workflow
	 * @param branchId          the branch id of the workflow
	 * @param fieldsToSet       the field values to set on the Workflow Tracking record
	 * @param forceOverride     if true, Workflow Tracking records that have already ended are updated too
	 */
	public void updateProcessWorkflowTracking(List<DataRecord> assignedProcesses, Long processStepNumber, Long branchId,
			Map<String, Object> fieldsToSet, boolean forceOverride)
			throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		if (assignedProcesses == null || assignedProcesses.isEmpty() || processStepNumber == null) {
			return;
		}

		boolean isBranchingSupported = (boolean) this.getExemplarContext().get(ProcessTrackingSystem.IS_BRANCHING_SUPPORTED);

		List<AssignedProcessModel> assignedProcList = this.instanceMan.addExistingRecordsOfType(assignedProcesses,
				AssignedProcessModel.class);
		this.relationMan.loadChildren(assignedProcList, ProcessWorkflowTrackingModel.class);

		for (AssignedProcessModel ap : assignedProcList) {
			ProcessWorkflowTrackingModel existingPWT = getTATTrackingForWorkflow(ap, processStepNumber, branchId,
					(pwt) -> forceOverride || pwt.getEndDate() == null);
			if (existingPWT != null) {
				existingPWT.setFields(fieldsToSet);
			}

			if (existingPWT == null) {
				Map<String, Object> procWorkflowData = getProcessWorkflowData(ap.getProcessName(),
						processStepNumber, branchId);
				// No record is created when the definition or its workflow name is missing.
				if (procWorkflowData == null || StringUtils.isBlank((String) procWorkflowData.get("WorkflowName"))) {
					continue;
				}
				String workflowName = (String) procWorkflowData.get("WorkflowName");

				logInfo("Found no incomplete Process Workflow Tracking for [" + workflowName
						+ "] for Assigned Process " + ap.getRecordId() + ". Creating one...");

				ProcessWorkflowTrackingModel newPwt = (ProcessWorkflowTrackingModel) ap
						.add(Child.create(ProcessWorkflowTrackingModel.class));
				// The branch id comes from the Assigned Process, not from the branchId argument.
				if (isBranchingSupported) {
					newPwt.setBranchLongId(ap.getBranchLongId());
				}
				newPwt.setProcessStepNumber(processStepNumber);
				newPwt.setWorkflowName(workflowName);
				// Caller fields are applied before the expected values, so those expected fields
				// end up from the definition.
				newPwt.setFields(fieldsToSet);

				// get the expected queue time and tat
				String expectedQueueTimeStr = (String) procWorkflowData.get("WorkflowExpectedQueueTime");
				String expectedTatStr = (String) procWorkflowData.get("WorkflowExpectedTAT");
				newPwt.setWorkflowExpectedQueueTime(expectedQueueTimeStr);
				newPwt.setWorkflowExpectedTAT(expectedTatStr);

				// Set the expected queue time, tat and the
				// total turn around time
				Double expectedQueueDecimal = convertDurationStringToDecimal(expectedQueueTimeStr);
				Double expectedTatDecimal = convertDurationStringToDecimal(expectedTatStr);
				newPwt.setExpectedTAT(expectedTatDecimal);
				newPwt.setExpectedQueueTime(expectedQueueDecimal);
				newPwt.setWorkflowExpectedTotalTAT(expectedQueueDecimal + expectedTatDecimal);
			}
		}
		this.transacMan.storeChanges();
	}

	public Protocol getActiveProtocol() {
		return this.activeProtocol;
	}

	public void setActiveProtocol(Protocol activeProtocol) {
		this.activeProtocol = activeProtocol;
	}
}
