package com.renlavex.plugin.workflows.process.tatprogress;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.ScheduledPlugin;
import com.renlavex.api.plugin.invocation.context.ScheduledPluginContext;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.plugin.workflows.process.ProcessWorkflowTATTracker;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.tags.processtracking.CheckTATProgressTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines the progress of a sample's TAT and updates the sample's TAT progress status field.
 * This plugin looks for the information with the Process Workflow Tracking records to determine
 * the Queue Start and Start times for the first workflow of each process the 
 * sample is assigned to.
 * 
 * @see CheckTATProgressBase
 */
public class CheckProcessTATProgressScheduled extends CheckTATProgressBase<ScheduledPluginContext> 
	implements ScheduledPlugin 
{
	
	@Override
	public boolean isRestricted()
	{
		// Marked restricted.
		return true;
	}
	
	@Override
	public String getDescription()
	{
		return "Determine the progress of a sample's TAT and populate their TAT status field.";
	}
	
	@Override
	public String getPluginFeatureId() 
	{
		return SapioFoundationsLicense.ProcessTracking.getLicenseName();
	}

	@Override
	protected PluginResult execute(ScheduledPluginContext ctx) throws Throwable 
	{
		// When process workflow tracking is unavailable this run ends successfully without
		// touching any sample.
		if (!procWorkflowTracker.isProcessWorkflowTrackingSupported())
		{
			logInfo("Process Workflow Tracking is not supported in current system.");
			return new PluginResult(true);
		}			
		
		evaluteTatProgress(ctx);
		
		// Commit the change to server database.
		transacMan.storeChanges();
		// Record model changes are stored first, then the data record manager commits them to the
		// database in one step.
		dataRecordManager.storeAndCommit("Updated Process level TAT for Samples in queue.", null, user);
		
		return new PluginResult(true);
	}
	
	@Override
	protected List<SampleModel> getSamples(ScheduledPluginContext ctx) throws RemoteException, ServerException 
	{
		CustomReportManager reportMan = dataMgmtServer.getCustomReportManager(user);
		CustomReport customReport = new CustomReport();
		// All Sample fields are added so the rows can be loaded as SampleModel records.
		customReport = reportMan.addAllDataFields(
				"Sample", customReport);
		// Samples that are ready for or in a process and have an assigned process.
		ReportTerm readyForTerm = customReport.addTerm("Sample",
				"ExemplarSampleStatus",
				2, "Ready for -%");

		ReportTerm inProcessTerm = customReport.addTerm("Sample",
				"ExemplarSampleStatus",
				2, "In Process -%");

		ReportTerm sampleStatusTerm = customReport.combineTerms(readyForTerm, 
				5, inProcessTerm);
		
		// Term with a "0" operand on the AssignedProcess record ID, used to keep samples that have
		// an assigned process.
		ReportTerm hasAssignedProcTerm = customReport.addTerm("AssignedProcess", 
				"RecordId", 
				0, "0");
		// The combined term is not assigned; the report keeps its own term tree and is run with
		// it.
		customReport.combineTerms(sampleStatusTerm, 
				4, hasAssignedProcTerm);
		
		
		return instanceMan.addExistingRecordsOfType(
				dataMgmtServer.getCustomReportManager(user).runReport(
						user, customReport), 
				SampleModel.class);
	}

	@Override
	protected Map<AssignedProcessModel, Long> getCurrentTat(SampleModel sample) throws RemoteException, ServerException 
	{
		return getCurrentTat(sample, procWorkflowTracker);
	}
	
	/**
	 * Computes and returns the current TAT for each process the sample is assigned to, measured
	 * from the earliest start of the first workflow of that process.
	 * 
	 * @param sample <code>SampleModel</code> the current TAT for which needs to be computed
	 * @param procWorkflowTracker <code>ProcessWorkflowTATTracker</code> manages the workflow definitions 
	 * of the associated Assigned Process instance this Sample belongs to.
	 * @return <code>Map&lt;AssignedProcessModel, Long&gt;</code> mapping an assigned process record to its
	 * computed TAT in minutes.
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public static Map<AssignedProcessModel, Long> getCurrentTat(SampleModel sample, 
			ProcessWorkflowTATTracker procWorkflowTracker) throws RemoteException, ServerException 
	{
		Map<AssignedProcessModel, Long> assignedProcAndTAT = new HashMap<>();
		
		@SuppressWarnings("unchecked")
		Collection<AssignedProcessModel> assignedProcs = sample.get(Parents.ofType(AssignedProcessModel.class));
		if (assignedProcs.isEmpty()) 
		{
			return assignedProcAndTAT;
		}
		
		// TAT is determined by the actual time spent in the process. To find out the start of the process,
		// we can go back to the process workflow tracking records, the children of the sample's parent
		// assigned process records.  There can be more than 1 pwt records for a workflow,
		// so the earliest start time among them is used.
		for (AssignedProcessModel ap : assignedProcs)
		{
			// Tracking records of this assigned process are grouped by workflow name; several
			// records per workflow are allowed.
			Multimap<String, ProcessWorkflowTrackingModel> pwtsByWorkflowName = 
					RecordModelUtil.multimapRecordsByFieldValue(
							ap.<ProcessWorkflowTrackingModel>get(Children.ofType(ProcessWorkflowTrackingModel.class)), 
							"WorkflowName");
			if (pwtsByWorkflowName.isEmpty()) 
			{
				continue;
			}
			
			// Workflow definitions of the process keyed by step number; the TreeMap puts the
			// lowest step first.
			TreeMap<Long, Map<String, Object>> procWorkflowBySortedStep = 
					procWorkflowTracker.getProcessWorkflowDefinitions().get(
							ap.getProcessName()); 
			if ( procWorkflowBySortedStep == null || procWorkflowBySortedStep.isEmpty()) 
			{
				continue;
			}
			
			List<Long> startTimeCandidates = new ArrayList<>();
			// Only tracking records of the first workflow, the one at the lowest step, count
			// toward the process start.
			for (ProcessWorkflowTrackingModel pwt: pwtsByWorkflowName.get(
					(String)procWorkflowBySortedStep.firstEntry().getValue().
					get("WorkflowName")))
			{
				// For a process, the start date of the first workflow is the start of the process
				if (pwt.getQueueStartDate() != null)
				{
					startTimeCandidates.add(pwt.getQueueStartDate());
				}
				else if (pwt.getStartDate() != null)
				{
					startTimeCandidates.add(pwt.getStartDate());
				}
			}
			if (startTimeCandidates.isEmpty())
			{
				continue;
			}
			else
			{
				// The earliest candidate is used; e.g. a start of 90 minutes ago gives a TAT of
				// 90.
				Collections.sort(startTimeCandidates);
	 			// toMinutes truncates, so 119 999 ms counts as 1 minute.
	 			assignedProcAndTAT.put(ap, TimeUnit.MILLISECONDS.toMinutes(
	 					System.currentTimeMillis() - startTimeCandidates.get(0)));
			}
		}
				
		return assignedProcAndTAT;
	}

	@Override
	protected Long getExpectedTat(AssignedProcessModel assignedProcess) 
			throws RemoteException, ServerException, NotFound, IoError 
	{
		return getExpectedTat(assignedProcess, procWorkflowTracker);
	}
	
	/**
	 * Returns the expected TAT to complete an entire process the sample is assigned to.
	 * 
	 * @param assignedProcess <code>AssignedProcessModel</code> record of interest.
	 * @param procWorkflowTracker <code>ProcessWorkflowTATTracker</code> manages the workflow 
	 * definitions of the associated Assigned Process instance the Sample belongs to.
	 * @return <code>Long</code> the expected TAT in minutes.
	 * @throws RemoteException
	 * @throws ServerException
	 */
	@SuppressWarnings("unchecked")
	public static Long getExpectedTat(AssignedProcessModel assignedProcess, 
			ProcessWorkflowTATTracker procWorkflowTracker) throws RemoteException, ServerException
	{
		TreeMap<Long, Map<String, Object>> procWorklfowBySortedStep = 
				procWorkflowTracker.getProcessWorkflowDefinitions().get(
						assignedProcess.getProcessName());  
		// Null means no definition for this process name, which differs from an expected TAT of 0.
		if (procWorklfowBySortedStep == null) return null;

		Long totalExpectedTatInMins = 0L;
		Long currentStepNumber = assignedProcess.getProcessStepNumber();
		// User may remove the current step number
		if (currentStepNumber == null) return null;
		
		// A blank status is handled as not yet started.
		if (StringUtils.isBlank(assignedProcess.getStatus()) || 
				assignedProcess.getStatus().startsWith("Ready for"))
		{
			// For a sample yet to be started on the current step, total expected TAT covers
			// the steps below the current one plus the queue time of the current step
			for (Long stepNumber : procWorklfowBySortedStep.keySet()) 
			{
				// Steps strictly below the current step count in full: expected TAT plus expected
				// queue time.
				if (stepNumber < currentStepNumber)
				{
					Map<String, Object> processWorkflowDef = procWorklfowBySortedStep.get(stepNumber);
					Long expectedTat = calculateTimeDuration(
							(String)processWorkflowDef.get("WorkflowExpectedTAT")); 
					// A duration string that is null or cannot be parsed counts as 0.
					Long expectedQueueTime = calculateTimeDuration(
							(String)processWorkflowDef.get("WorkflowExpectedQueueTime"));
					totalExpectedTatInMins += expectedTat == null ? 0L : expectedTat; 
					// If no expected Queue time was available, treat the expected time as 0 
					totalExpectedTatInMins += expectedQueueTime == null ? 0L : expectedQueueTime;
				}
			}
			// Only the queue time of the current step is added, because the sample is still
			// waiting there.
			try
			{
				// If no expected Queue time was available, treat the expected time as 0
				Long expectedQueueTime = calculateTimeDuration(
						(String)procWorklfowBySortedStep.get(currentStepNumber)
						   .get("WorkflowExpectedQueueTime"));
				totalExpectedTatInMins += expectedQueueTime == null ? 0L : expectedQueueTime;
			} 
			catch (NullPointerException ignore) {} // No workflow definition for the current step.
		}
		else if (assignedProcess.getStatus().startsWith("In Process"))
		{
			// For a sample that has started a process, but yet to be completed the process, 
			// total expected TAT will be till the current step
			for (Long stepNumber : procWorklfowBySortedStep.keySet()) 
			{
				// The current step is included in full since work on it has begun.
				if (stepNumber <= currentStepNumber)
				{
					Map<String, Object> processWorkflowDef = procWorklfowBySortedStep.get(stepNumber);
					Long expectedTat = calculateTimeDuration(
							(String)processWorkflowDef.get("WorkflowExpectedTAT")); 
					Long expectedQueueTime = calculateTimeDuration(
							(String)processWorkflowDef.get("WorkflowExpectedQueueTime"));
					totalExpectedTatInMins += expectedTat == null ? 0L : expectedTat; 
					// If no expected Queue time was available, treat the expected time as 0 
					totalExpectedTatInMins += expectedQueueTime == null ? 0L : expectedQueueTime;
				}
			}
		}
		
		// Any other status returns 0.
		return totalExpectedTatInMins;
	}
	
	@Override
	protected String getTatProgressStatus(Long progressMeasure) throws RemoteException, ServerException 
	{
		return calculateProgressStatus(progressMeasure);
	}

	@Override
	protected void updateTatProgressStatus(SampleModel sample,
			String tatProgress, ScheduledPluginContext ctx) 
					throws RemoteException, ServerException 
	{
		// The status is set on the record model only; saving happens in execute.
		sample.setField(tatProgressFieldName, tatProgress);
	}
	
	@Override
	protected String getTatProgressFieldName(ScheduledPluginContext ctx) 
	{
		return getTatProgressFieldName(ServerManagerContext.from(exemplarContext));
	}
	
	/**
	 * Uses the Sample field TatProgressStatus when it exists, otherwise looks for the field in
	 * Sample with the field tag that matches {@link CheckTATProgressTag#TAT_PROGRESS_STATUS_FIELD}.
	 * 
	 * @param managerContext <code>ManagerContext</code> various managers corresponding to this
	 * plugin's execution scope.
	 * @return <code>String</code> name of the field within the Sample that tracks progressing 
	 * status of TAT.
	 */
	public static String getTatProgressFieldName(ManagerContext managerContext) 
	{
		PluginLogger logger = managerContext.getPluginLogger();
		try
		{
			// Errors while reading field definitions are logged and end in null.
			FieldDefinitions sampleFieldDefs = new FieldDefinitions(
					"Sample", managerContext);
			// The default field TatProgressStatus is used whenever it is available.
			if (sampleFieldDefs.getDefinition("TatProgressStatus") != null) 
			{
				// The default field takes precedence over any tagged field.
				return "TatProgressStatus";
			}
			else
			{
				if (logger != null) {
					logger.logInfo("Sample does not have field [TatProgressStatus]. " + 
							"Checking if there exits a Sample field with field tag " + 
							CheckTATProgressTag.TAT_PROGRESS_STATUS_FIELD.getRegex().toString());  
				}
				
				List<DataFieldDefinition> progressStatusField = 
					sampleFieldDefs.getFieldsWithTag(
						new FieldTag[] {CheckTATProgressTag.TAT_PROGRESS_STATUS_FIELD});
				
				if (progressStatusField.isEmpty()) {
					return null;
				} 
				else {
					// When several fields carry the tag, the first one returned is used.
					return progressStatusField.get(0).dataFieldName;
				}
			}
		} 
		catch (Exception e) 
		{
			if (logger != null) 
			{
				logger.logError(e.getMessage());
			}
		}
		return null;
	}
}
