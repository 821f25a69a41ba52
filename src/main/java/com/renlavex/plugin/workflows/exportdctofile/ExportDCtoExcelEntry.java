/*
 * Runs on task entry at the LATE plugin order, and only for tasks whose options contain the
 * export-to-Excel-on-entry key.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportToExcelTag;

import java.rmi.RemoteException;

public class ExportDCtoExcelEntry extends ExportDCtoFileBase {

	public ExportDCtoExcelEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.LATE.getOrder());
	}

	@Override
	protected TaskKey getTaskKey() {
		return ExportToExcelTag.EXPORT_TO_EXCEL_ON_ENTRY;
	}

	@Override
	protected boolean shouldRun() {
		try {
			// If reading the options throws, the error is logged and the method returns false, so
			// a lookup failure is treated like an untagged task.
			return TagUtilities.isTaskKeyInTask(getTaskKey(), activeTask.getTask().getTaskOptions());
		} catch (RemoteException exception) {
			this.logError(exception);
		}
		return false;
	}

}
