/*
 * Defines a toolbar button for both task forms and task tables, with its label, description and
 * icon set once in the constructor. The button shows only when the current task's options contain
 * the CSV export toolbar key, and the table toolbar reuses the same check as the form toolbar.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportToCSVTag;

import java.rmi.RemoteException;

public class ExportDCtoCsvButton extends ExportDCtoFileBase {

	public ExportDCtoCsvButton() {
		setTaskFormToolbar(true);
		setTaskTableToolbar(true);
		setLine1Text("Export to");
		setLine2Text("CSV");
		setDescription("<p>Exports the field values for the records on the current task to a CSV file.</p>"
				+ "<p>The first row will contain the field display names as headers and the values for each record"
				+ "will be displayed on a separate row.</p>");
		setIcon("com/renlavex/resources/import_export_excel_32.gif");
	}

	@Override
	protected TaskKey getTaskKey() {
		return ExportToCSVTag.EXPORT_TO_CSV_TOOLBAR_BUTTON;
	}

	@Override
	public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		try {
			// A RemoteException while reading the task's options is logged and falls through to
			// false, so the button is hidden instead of the error propagating.
			return TagUtilities.isTaskKeyInTask(this.getTaskKey(), activeTask.getTask().getTaskOptions());
		} catch (RemoteException e) {
			this.logError(e);
		}

		return false;
	}

	@Override
	public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		// Tagging a task therefore shows the button on both its form and table toolbars.
		return this.onTaskFormToolbar(activeWorkflow, activeTask);
	}

}
