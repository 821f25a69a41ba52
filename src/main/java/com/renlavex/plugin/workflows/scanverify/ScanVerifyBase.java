/*
 * Decides whether a scan-verify plugin runs by checking the active task's options for the
 * scan-verify key, caching the task and options for subclasses.
 */
package com.renlavex.plugin.workflows.scanverify;

import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.ScanVerifyTag;

import java.util.Map;

public class ScanVerifyBase extends DefaultGenericPlugin
{
	protected Task task;
	protected Map<String, String> taskOptions;
	
	/**
	 * Only this method assigns task and taskOptions, so subclasses reading them depend on it
	 * running first.
	 */
	protected boolean shouldRun() throws Exception
	{
		task = activeTask.getTask();
		taskOptions = task.getTaskOptions();
		return TagUtilities.isTaskKeyInTask(ScanVerifyTag.SCAN_VERIFY, taskOptions);
	}
}
