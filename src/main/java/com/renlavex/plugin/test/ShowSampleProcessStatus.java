/*
 * Finds the AssignedProcess records linked to the selected records and shows them in a data record
 * table opened from the form toolbar.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.util.List;

/**
 * Shows current status of processes being run on the selected Samples in a table.
 */
public class ShowSampleProcessStatus extends DefaultGenericPlugin {
  public ShowSampleProcessStatus() {
    setFormToolbar(true);
    setLine1Text("Show");
    setLine2Text("Processes");
  }

  @Override
  protected PluginResult run() throws Exception {
    DataRecordUtilManager dataRecordUtilManager = new DataRecordUtilManager(managerContext);
    // Passes the selected records with RecordId as their key and SampleRecordId as the
    // AssignedProcess field, the same link GenerateTestRequest writes for each sample.
    List<DataRecord> processes = dataRecordUtilManager.queryRelatedRecordsByKeyField(
        dataRecordList, "AssignedProcess", "RecordId", "SampleRecordId");
    return new PluginResult(true, new PluginDirective(
        PluginDirective.Action.SHOW_DATARECORD_TABLE, processes));
  }

  @Override
  public boolean onFormToolbar(String dataTypeName) {
    // The form button follows the table-toolbar rule for the same type name.
    return onTableToolbar(dataTypeName);
  }
}
