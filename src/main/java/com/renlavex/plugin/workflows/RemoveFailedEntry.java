/*
 * Removes failed records from a task on entry when its options carry the REMOVE_FAILED_ON_ENTRY
 * key. Attached records of the named data type, or of Sample and PlateWell when none is named, are
 * checked with FailedRecMapPairFilter. When PlateWell is among the types, plates whose wells all
 * fail are added. Everything found is removed from the task in one call at the end.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.RemoveFailedTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
* @wiki Description
* ~~~~~
* Task entry plugin that runs first on tasks tagged with REMOVE_FAILED_ON_ENTRY.
* ~~~~~
* Constructor
* ~~~~~
** setTaskEntry
** setOrder(PluginOrder.FIRST.getOrder());
**/
public class RemoveFailedEntry extends DefaultGenericPlugin{
	/**
	 * Set in shouldRun and read in run, so run depends on shouldRun having been called first on
	 * this instance.
	 */
	private Map<String, String> taskOptions;

	public RemoveFailedEntry(){
		setTaskEntry(true);
		setOrder(PluginOrder.FIRST.getOrder());
	}
	@Override
	protected boolean shouldRun() throws Throwable {
		taskOptions = activeTask.getTask().getTaskOptions();
		return TagUtilities.isTaskKeyInTask(RemoveFailedTag.REMOVE_FAILED_ON_ENTRY, taskOptions);
	}

	@Override
	protected PluginResult run() throws Throwable {
		// The option's value names the data type; it is trimmed, so " Sample " is looked up as
		// Sample.
		String dataType = TagUtilities.getTaskOptionValue(RemoveFailedTag.REMOVE_FAILED_ON_ENTRY, taskOptions);
		// No data type named means both Sample and PlateWell.
		List<String> dataTypes = StringUtils.isBlank(dataType) ? Arrays.asList("Sample", "PlateWell") : Arrays.asList(dataType.trim());
		FailedRecMapPairFilter failedFilter = new FailedRecMapPairFilter();
		List<DataRecord> failedRecords = new ArrayList<>();
		for (String type : dataTypes) {
			for (DataRecordMapPair pair : DataRecordMapPair.toDataRecordMapPairList(activeTask.getAttachedDataRecords(type, user), managerContext)) {
				if (failedFilter.shouldRemove(pair)) {
					failedRecords.add(pair.getDataRecord());
				}
			}
		}
		// An attached plate goes too when it has wells and all of them failed.
		if (dataTypes.contains("PlateWell")) {
			for (DataRecord plate : activeTask.getAttachedDataRecords("Plate", user)) {
				List<DataRecordMapPair> wells = DataRecordMapPair.toDataRecordMapPairList(Arrays.asList(plate.getChildrenOfType("PlateWell", user)), managerContext);
				// The emptiness check is needed because allMatch on an empty stream is true, which
				// would remove every plate that has no wells.
				if (!wells.isEmpty() && wells.stream().allMatch(failedFilter::shouldRemove)) {
					failedRecords.add(plate);
				}
			}
		}
		// Records are gathered first and removed together in this single call.
		new TaskUtilManager(managerContext).removeRecordsFromTask(failedRecords);
		return new PluginResult();
	}
}
