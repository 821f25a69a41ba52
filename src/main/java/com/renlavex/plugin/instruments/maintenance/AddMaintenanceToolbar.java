/*
 * Shows a Schedule Maintenance button on Instrument forms and, when run, adds a MaintenanceItem
 * record through the base class's addRecord.
 */
package com.renlavex.plugin.instruments.maintenance;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.utilities.AddRecordToolbarBase;

import java.rmi.RemoteException;

public class AddMaintenanceToolbar extends AddRecordToolbarBase {

  public AddMaintenanceToolbar() {
    this.setFormToolbar(true);
    this.setDescription("Schedule Maintenance by adding a Maintenance Item to the Instrument");
    this.setLine1Text("Schedule");
    this.setLine2Text("Maintenance");
    this.setIcon("com/renlavex/resources/maintenance_24.gif");
  }

  @Override
  protected PluginResult run() throws Exception {
    addRecord("MaintenanceItem");
    return new PluginResult(true);
  }

  public boolean onFormToolbar(String dataTypeName) {
    try {
      // Because && binds tighter than ||, this reads: the type is Instrument, and either the
      // server or user is not set, or the MaintenanceItem type is defined and user.hasAccess
      // passes with the value 4. With a null server or user, the button shows on any Instrument
      // form.
      return dataTypeName.equals("Instrument")
          && (dataMgmtServer == null
          || user == null
          || dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("MaintenanceItem") != null
          && user.hasAccess("MaintenanceItem", 4));
    } catch (RemoteException | ServerException e) {
      // Remote or server failures during the check are rethrown unchecked rather than hiding the
      // button.
      throw new IllegalStateException("Failed to determine if \"Add Maintenance Item\" should show", e);
    }
  }

  public boolean onFormToolbar(DataRecord dataRecord) {
    return onFormToolbar(dataRecord.getDataTypeName());
  }
}
