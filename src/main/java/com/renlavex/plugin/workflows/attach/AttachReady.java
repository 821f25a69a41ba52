/*
 * On task entry at EARLY order, attaches to the active task every record of the plugin's data type
 * whose EXEMPLARSAMPLESTATUS equals "Ready for - " followed by the workflow name. It acts only
 * when the task options carry the ATTACH READY key or the task's long description contains the
 * legacy comment marker.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.AttachReadyTag;

import java.util.List;

public class AttachReady extends DefaultGenericPlugin {
  @Deprecated
  private static final String ATTACH_READY_TAG = "<!-- ATTACH READY -->";

  public AttachReady() {
    setTaskEntry(true);
    setOrder(PluginOrder.EARLY.getOrder());
  }

  protected PluginResult run() throws Exception {
    Task task = activeTask.getTask();
    if(TagUtilities.isTaskKeyInTask(AttachReadyTag.ATTACH_READY, activeTask.getTask().getTaskOptions()) || task.getLongDesc().contains(ATTACH_READY_TAG)) {
      // The workflow name passes through ReportTerm.escapeValue before being quoted; e.g. workflow
      // X gives the status value 'Ready for - X'.
      String whereClause = dataTypeName.toUpperCase() + ".EXEMPLARSAMPLESTATUS = 'Ready for - " + ReportTerm.escapeValue(activeWorkflow.getWorkflow().getWorkflowName()) + "'";
      List<DataRecord> readyRecords = dataRecordManager.queryDataRecords(dataTypeName, whereClause, user);

      new TaskUtilManager(managerContext).attachRecordsToTask(readyRecords);
    }

    return new PluginResult(true);
  }
}
