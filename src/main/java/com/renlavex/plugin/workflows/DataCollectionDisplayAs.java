/*
 * On task entry, sets the display type of a type-2 task according to how many records are
 * attached, unless the task carries the disable-table-form-view-change option.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.taskview.DisableTableFormViewChangeTag;

import java.rmi.RemoteException;

public class DataCollectionDisplayAs extends DefaultGenericPlugin {
	public DataCollectionDisplayAs() {
		super();
		setTaskEntry(true);
		setOrder(PluginOrder.LAST.getOrder());
	}

	@Override
	public boolean shouldRun() throws RemoteException {
		Task task = activeTask.getTask();
		return task.getType() == 2 && !TagUtilities.isTaskKeyInTask(DisableTableFormViewChangeTag.DISABLE_TABLE_FORM_VIEW_CHANGE, task.getTaskOptions());
	}

	@Override
	protected PluginResult run() throws Exception {
		// With exactly one record, a display type of 1 becomes 0; with more than one record, 0
		// becomes 1. Zero records, or any other display type, leave the task unchanged.
		if (activeTask.getType() == 2) {
			dataRecordList = activeTask.getAttachedDataRecords(user);
			if (dataRecordList.size() == 1) {
				if (activeTask.getDisplayType() == 1) {
					Task task = activeTask.getTask();
					task.setDisplayType(0);
				}
			} else if (dataRecordList.size() > 1) {
				if (activeTask.getDisplayType() == 0) {
					Task task = activeTask.getTask();
					task.setDisplayType(1);
				}
			}
		}

		return new PluginResult();
	}
}
