/*
 * Runs on task submit at the MIDDLE plugin order, and only when the active task's options contain
 * the export-to-Excel-on-submit key.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportToExcelTag;

import java.rmi.RemoteException;

/**
 * This should be bound to any Task which uses the Export to Excel on Submit tag
 */
public class ExportDCtoExcelSubmit extends ExportDCtoFileBase {

	public ExportDCtoExcelSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected TaskKey getTaskKey() {
		return ExportToExcelTag.EXPORT_TO_EXCEL_ON_SUBMIT;
	}

	@Override
	protected boolean shouldRun() {
		try {
			return TagUtilities.isTaskKeyInTask(getTaskKey(), activeTask.getTask().getTaskOptions());
		} catch (RemoteException e) {
			// A failure to read the task options is logged and reported as not running, so it
			// behaves the same as a task without the tag.
			this.logError(e);
			return false;
		}
	}

}
