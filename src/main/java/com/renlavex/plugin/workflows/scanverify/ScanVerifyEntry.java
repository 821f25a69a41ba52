package com.renlavex.plugin.workflows.scanverify;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.ScanVerifyTag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Task entry: stores the record IDs of the attached records in the scan-verify task option
 * (if not already set) and removes the records from the task so they can be scanned back in.
 */
public class ScanVerifyEntry extends ScanVerifyBase
{
	public ScanVerifyEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.LATE.getOrder());
	}
	
	@Override
	public PluginResult run() throws Exception
	{
		List<DataRecord> workflowSamples = activeTask.getAttachedDataRecords(user);
		// The option is filled only once, so re-entering the task keeps the original list instead
		// of replacing it with whatever is attached now.
		if (StringUtils.isBlank(TagUtilities.getTaskOptionValue(ScanVerifyTag.SCAN_VERIFY, taskOptions)))
		{
			if (workflowSamples.isEmpty())
			{
				// An empty list would store a blank option, and submit would then have nothing to
				// compare against.
				throw new WorkflowException("No samples attached to task.");
			}
			List<Object> sampleNames = dataRecordManager.getValueList(workflowSamples, "RecordId", user);
			StringBuilder taskOptionValue = new StringBuilder();
			for (Object sampleName : sampleNames)
			{
				// Each ID is followed by '|', so two records give "101|102|"; submit splits on the
				// bars and drops the trailing empty piece.
				taskOptionValue.append(sampleName).append('|');
			}
			task.setTaskOption(TagUtilities.getTaskOptionKey(ScanVerifyTag.SCAN_VERIFY, taskOptions), taskOptionValue.toString());
		}
		// Runs even when the option was already set, so the task always starts with no attached
		// records and the user has to scan every one back in.
		new TaskUtilManager(managerContext).removeRecordsFromTask(workflowSamples);
		return new PluginResult();
	}
}
