/*
 * Adds a task-toolbar import button on the same workflow task as the export button and hands the
 * work to the import manager. run gets the manager, lets it prompt for and import the files, then
 * returns the manager's active-task directive.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

public class ManageTemplateImportTemplates extends DefaultGenericPlugin {

  public ManageTemplateImportTemplates() {
    this.setTaskToolbar(true);
    this.setLine1Text("Import Template(s)");
    this.setIcon("com/renlavex/resources/import.png");
    this.setOrder(4);
  }

  @Override
  public boolean onTaskToolbar(
      final ActiveWorkflow activeWorkflow,
      final ActiveTask activeTask)
  {
    // Any exception while reading the workflow or task names hides the button instead of failing.
    try {
      return "Plate Mapping Template Setup".equals(
          activeWorkflow.getWorkflow().getWorkflowName()) &&
          "Manage Templates".equals(
              activeTask.getTask().getTaskName());
    }
    catch (final Exception e) {
      return false;
    }
  }

  @Override
  protected PluginResult run() throws Throwable {
    final ManageTemplateImportTemplateBase importMan = this.getManager(ManageTemplateImportTemplateBase.class);
    // Cancel and validation exceptions thrown here propagate out of run, so restartTask is reached
    // only after the import completes.
    importMan.importTemplate();
    return importMan.restartTask();
  }

}
