/*
 * Adds a task-toolbar button that exports each selected plate mapping template as its own zipped
 * XML file and sends the bytes to the client. The constructor sets up the button, and
 * onTaskToolbar limits it to one workflow task. run wraps the selected records as template models,
 * asks the data manager for an XML export of each one, and writes the result under a name built
 * from that template's mapping name.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datamanager.DataManager;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.List;

public class ManageTemplateExportTemplates extends DefaultGenericPlugin {

  public ManageTemplateExportTemplates() {
    this.setTaskToolbar(true);
    this.setLine1Text("Export Template(s)");
    this.setIcon("com/renlavex/resources/export.png");
    this.setOrder(3);
  }

  @Override
  public boolean onTaskToolbar(
      final ActiveWorkflow activeWorkflow,
      final ActiveTask activeTask)
  {
    // The workflow name and the task name must both match exactly. Any exception while reading
    // them, such as a missing workflow or task, hides the button instead of failing.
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
    // Runs before any manager is looked up, so an empty selection stops with a failed result and
    // nothing is exported.
    if ((this.dataRecordList == null) || this.dataRecordList.isEmpty()) {
      this.displayError("You need to select at least one template to export.");
      return new PluginResult(false);
    }

    final DataManager dataMan = this.dataMgmtServer.getDataManager(
        this.user);

    final RecordModelManager recMan = this.getManager(RecordModelManager.class);
    final RecordModelInstanceManager instMan = recMan.getInstanceManager();
    // Wraps the raw selected records as template models so the mapping name can be read through a
    // getter. Each model still yields its data record for the export call.
    final List<PlateMappingTemplateExpModel> templates =
        instMan.addExistingRecordsOfType(this.dataRecordList,
            PlateMappingTemplateExpModel.class);
    byte[] exportData;
    // Exports one template at a time, so selecting three templates produces three separate files
    // instead of one combined archive.
    for (final PlateMappingTemplateExpModel template : templates) {
      // A mapping name of Alpha gives Alpha_platemap.xml.zip. Two templates with the same mapping
      // name produce the same file name.
      final String filename = template.getMappingName() +
          "_platemap.xml.zip";
      this.displayInfo("Exporting " + filename);
      // Each call gets a one-element record array, so each export is built from a single template
      // record.
      exportData = dataMan.exportToXml(this.user,
          filename,
          new DataRecord[]{template.getDataRecord()},
          true,
          this.clientCallback.getClientCallbackRMI());
      this.clientCallback.writeBytes(exportData,
          filename);
    }

    return new PluginResult(true);
  }

}
