/*
 * A toolbar button that exports the current task's records to an Excel workbook. It appears on the
 * task form and table toolbars only when the task options carry one of the two Excel export keys.
 * When clicked, it records which key is present so the shared export logic can read it.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportToExcelTag;

import java.rmi.RemoteException;
import java.util.Map;

public class ExportDCtoExcelButton extends ExportDCtoFileBase {

  /**
   * The key chosen in run and returned by getTaskKey; it stays null until run finds one of the two
   * Excel keys.
   */
  private TaskKey taskKey;

  public ExportDCtoExcelButton() {
    setTaskFormToolbar(true);
    setTaskTableToolbar(true);
    setLine1Text("Export to");
    setLine2Text("Excel");
    setDescription(
        "<p>Exports the field values for the records on the current task to an "
            + "Excel workbook.</p><p>The first row will contain the field display names as headers and the values for each record"
            + "will be displayed on a separate row.</p>");
    setIcon("com/renlavex/resources/import_export_excel_32.gif");
  }

  public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
    try {
      Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
      // The button is visible when either the Excel tag key or the Excel toolbar-button key is in
      // the task options.
      return TagUtilities.isTaskKeyInTask(ExportToExcelTag.EXPORT_TO_EXCEL_TAG, taskOptions)
          || TagUtilities.isTaskKeyInTask(ExportToExcelTag.EXPORT_TO_EXCEL_TOOLBAR_BUTTON, taskOptions);
    } catch (RemoteException e) {
      // If the task options cannot be read over RMI, the error is logged and the button is hidden
      // rather than failing the toolbar.
      this.logError(e);
      return false;
    }
  }

  /**
   * The table toolbar uses the same visibility rule as the form toolbar.
   */
  public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
    return onTaskFormToolbar(activeWorkflow, activeTask);
  }

  @Override
  protected TaskKey getTaskKey() {
    return taskKey;
  }

  @Override
  public PluginResult run() throws Exception {
    Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
    // When both keys are present, the toolbar-button key wins, because it is tested first.
    if (TagUtilities.isTaskKeyInTask(ExportToExcelTag.EXPORT_TO_EXCEL_TOOLBAR_BUTTON, taskOptions)) {
      this.taskKey = ExportToExcelTag.EXPORT_TO_EXCEL_TOOLBAR_BUTTON;
    } else if (TagUtilities.isTaskKeyInTask(ExportToExcelTag.EXPORT_TO_EXCEL_TAG, taskOptions)) {
      this.taskKey = ExportToExcelTag.EXPORT_TO_EXCEL_TAG;
    }
    // The key must be set before super.run, because the base class reads getTaskKey to pick the
    // format and the instrument option.
    return super.run();
  }

}
