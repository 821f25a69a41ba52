/*
 * Marks process-tracked samples complete when a task is submitted. Depending on the task's tags,
 * it completes either the whole workflow with its samples or only the samples. shouldRun reads the
 * task description and options and stores the mode flags and option value in fields that run later
 * uses. run checks the license and that the AssignedProcess data type exists. It then walks back
 * through the tasks until it finds samples, keeps those whose status marks them in process in this
 * workflow, and passes them to the tracker manager.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CompleteSamplesTag;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Completes the workflow, or only the samples in it, when the task carries the workflow complete option
 * or the complete samples tag. Only samples whose status is "In Process" for this workflow are completed.
 */
public class WorkflowComplete extends DefaultGenericPlugin {
  @Deprecated
	public static final String WORKFLOW_COMPLETE_TASK_OPTION = "WORKFLOW COMPLETE";
  @Deprecated
	private static final String WORKFLOW_COMPLETE_DESCRIPTION_TAG = "<!-- WORKFLOW COMPLETE -->";
	private TrackerManager trackerManager;
	private TaskUtilManager taskManager;
	private DataRecordUtilManager dataRecordUtils;
	
	/**
	 * Set by shouldRun; when the workflow-complete flag is true, the samples-complete tag is not
	 * checked.
	 */
	boolean isSamplesComplete;
	boolean isWorkflowComplete;
	
	/**
	 * An empty option value is turned into null in shouldRun.
	 */
	String taskOptionValue = null;

	public WorkflowComplete() {
		this.setTaskSubmit(true);
		// Fires on task submit, one order step after the LATE position.
		this.setOrder(PluginOrder.LATE.getOrder() + 1);
	}
	
	/**
	 * Builds the tracker manager from the given context so completeWorkflow and completeSamples
	 * can be called without shouldRun.
	 */
	public WorkflowComplete(ServerPluginContext serverPluginContext) throws RemoteException, ServerException {
		super.setServerPluginContext(serverPluginContext);
		this.trackerManager = new TrackerManager(this.managerContext);
	}

	@SuppressWarnings("deprecation")
  @Override
	public boolean shouldRun() throws Exception {
		// The default constructor leaves the tracker manager unset, so it is built here before run
		// needs it.
		this.trackerManager = new TrackerManager(this.managerContext);
		
		Task task = this.activeTask.getTask();
		Map<String, String> taskOptions = task.getTaskOptions();
		// Either the description marker or the option key switches on workflow completion.
		isWorkflowComplete = task.getLongDesc().contains(WORKFLOW_COMPLETE_DESCRIPTION_TAG) || taskOptions.containsKey(WORKFLOW_COMPLETE_TASK_OPTION);
		
		if(isWorkflowComplete) {
			taskOptionValue = taskOptions.get(WORKFLOW_COMPLETE_TASK_OPTION);
		}
		
		isSamplesComplete = false;
		if(!isWorkflowComplete) {
			isSamplesComplete = TagUtilities.isTaskKeyInTask(CompleteSamplesTag.COMPLETE_SAMPLES, taskOptions);
		
			if(isSamplesComplete) {
				taskOptionValue = TagUtilities.getTaskOptionValue(CompleteSamplesTag.COMPLETE_SAMPLES, taskOptions);
			}
		}
		
		// An empty value is treated the same as no value.
		if(taskOptionValue != null && StringUtils.isEmpty(taskOptionValue)) {
			taskOptionValue = null;
		}
		
		if(!isWorkflowComplete && !isSamplesComplete) { 
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected PluginResult run() throws Exception {
		SapioFoundationsLicenseManager licenseManager = this.getManager(SapioFoundationsLicenseManager.class);
		licenseManager.checkLicense(SapioFoundationsLicense.ProcessTracking);
		
	  // Fails before any sample is touched when the AssignedProcess data type is not defined.
	  Boolean assignedProcsesDataTypeExists = this.managerContext.getDataMgmtServer().getDataTypeManager(user).getDataTypeDefinition("AssignedProcess") != null;
		if(!assignedProcsesDataTypeExists ) {
		  throw new Exception("Assigned Process DataType does not exist. Process Tracking May not be enabled for this workflow, please remove the following tags from this workflow to procede: '" + WorkflowComplete.WORKFLOW_COMPLETE_DESCRIPTION_TAG + "' and '" + WorkflowComplete.WORKFLOW_COMPLETE_TASK_OPTION + "'");
		}

		
		// see if this task has samples attached to it
		// if not, search upstream to find the samples belonging to this workflow

		ActiveTask activeTask = this.activeTask;

		List<DataRecord> samples;
		
	  
		// Starts at the submitted task and steps back through previous tasks until samples are
		// found or no earlier task remains; samples may end empty.
		do {
			TaskUtilManager taskManager = new TaskUtilManager(this.managerContext);
			samples = taskManager.getSamplesFromTask(activeTask);

			activeTask = this.activeWorkflow.getPrev(activeTask);

		} while (samples.isEmpty() && activeTask != null);
		
		String workflowName = this.activeWorkflow.getWorkflow().getWorkflowName();

	  List<DataRecordMapPair> samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples, this.managerContext);
	  for (Iterator<DataRecordMapPair> sampleIterator = samplePairs.iterator(); sampleIterator.hasNext();) {
	    DataRecordMapPair samplePair = sampleIterator.next();
	    // Status is compared ignoring case with "In Process - " plus the workflow name, e.g.
	    // workflow "Extraction" accepts "in process - extraction". Other samples are logged and
	    // removed.
	    if (!("In Process - " + workflowName).equalsIgnoreCase((String) samplePair.get("ExemplarSampleStatus"))) {
	      this.logError("Sample " + samplePair + " does not have proper status.  Removing from samples to complete");
	      sampleIterator.remove();
	    }
	  }
	  samples = DataRecordMapPair.getDataRecordList(samplePairs);
		
		if(this.isWorkflowComplete) {
			// complete workflow and samples on workflow
			this.trackerManager.completeWorkflow(this.activeWorkflow, samples);
		} else {
			// complete samples on this workflow because samples complete is selected
			this.trackerManager.completeSamples(this.activeWorkflow, samples);
		}
		
		return new PluginResult();
	}

	/**
	 * Completes the samples through the tracker and then completes the workflow. The tracker
	 * manager must already exist, from the context constructor or a prior shouldRun.
	 */
	public void completeWorkflow(ActiveWorkflow activeWorkflow, List<DataRecord> records) throws RemoteException, TrackerException, IoError, NotFound, InvalidValue, ServerException, FilterException, AlreadyExists {
		trackerManager.completeSamples(activeWorkflow, records);
		TaskUtilManager.completeWorkflow(activeWorkflow);
	}
	
	/**
	 * @deprecated use {@link TrackerManager#completeSamples(ActiveWorkflow, List)} instead
	 */
	@Deprecated
	public void completeSamples(ActiveWorkflow activeWorkflow, List<DataRecord> records) throws RemoteException, ServerException, NotFound, IoError, TrackerException, FilterException, AlreadyExists {
		trackerManager.completeSamples(activeWorkflow, records);
	}
}
