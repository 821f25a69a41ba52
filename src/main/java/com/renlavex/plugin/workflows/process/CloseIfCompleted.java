package com.renlavex.plugin.workflows.process;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CompleteSamplesTag;
import com.renlavex.tags.processtracking.CompleteWorkflowTag;
import com.renlavex.tags.workflowcontrol.CloseIfCompletedTag;
import com.renlavex.tags.workflowcontrol.CloseWorkflowTag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: When every other task of the workflow is finished, this plugin
 * adds the Complete Samples or Complete Workflow task option named by the tag's
 * value to the current task, together with the Close Workflow task option.
 * 
 */
public class CloseIfCompleted extends DefaultGenericPlugin {
	/**
	 * Set by shouldRun and read by run, so run must follow shouldRun on the same instance.
	 */
	private String taskOptionValue;

	public CloseIfCompleted() {
		 //Only on Task Submit
		setTaskSubmit(true);			
		// One step before LATE, so the added options exist before plugins ordered at LATE read
		// them.
		this.setOrder(PluginOrder.LATE.getOrder() - 1); 
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		// The option value is read even when the tag is absent, and may then be null or blank; run
		// skips that case.
		Boolean isValidTask = TaskUtilManager.isTagInTask(activeTask, CloseIfCompletedTag.class);	
		taskOptionValue = TagUtilities.getTaskOptionValue(CloseIfCompletedTag.class, activeTask.getTask().getTaskOptions());
		return isValidTask;
	}

	@Override
	public PluginResult run() throws Exception {
		// get ActiveTaskList
		List<ActiveTask> activeTaskList = activeWorkflow.getActiveTaskList();	
		// Check if this is the last task for the workflow.
		Boolean isWorkflowCompleted = true;
		// Only the other tasks matter; the current task is still being submitted and would never
		// count as finished.
		for (ActiveTask task : activeTaskList) {
			if (task.getActiveTaskId() == activeTask.getActiveTaskId()) {
				continue;
			}
				int taskStatus = task.getStatus();
				// Statuses 0, 2 and 3 count as done; any other status on another task stops the
				// loop and leaves the workflow open.
				if (taskStatus == 2 || taskStatus == 0 || taskStatus == 3) {
					// A workflow whose only task is this one, or with an empty list, also counts
					// as completed.
					isWorkflowCompleted = true;
				} else {
					isWorkflowCompleted = false;
					break;
				}
		} 
		// Only done if entire workflow is completed.
		if (isWorkflowCompleted && StringUtils.isNotBlank(taskOptionValue)) {
			String completSamplesStr = CompleteSamplesTag.COMPLETE_SAMPLES.getPermutations().iterator().next();
			// Matching is a substring test of the tag value against the first permutation, so a
			// short value can match both branches and add both options.
			if (completSamplesStr.contains(taskOptionValue)) {
				// Only the option key matters here, so it is given an empty value.
				activeTask.getTask().setTaskOption(completSamplesStr, "");
				activeTask.getTask().setTaskOption(CloseWorkflowTag.CLOSE_WORKFLOW.getPermutations().iterator().next(), "");
			}
			String completeWorkflowStr = CompleteWorkflowTag.COMPLETE_WORKFLOW.getPermutations().iterator().next();
			if (completeWorkflowStr.contains(taskOptionValue)) {
				activeTask.getTask().setTaskOption(completeWorkflowStr, "");
				activeTask.getTask().setTaskOption(CloseWorkflowTag.CLOSE_WORKFLOW.getPermutations().iterator().next(), "");
			}
		}
		return new PluginResult(true);
	}
}
