/*
 * Plugin that runs the attach-later options tagged for task entry at LAST order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterLastOnEntry  extends AttachLaterOnEntry {

  public AttachLaterLastOnEntry() {
    super();
    setTaskEntry(true);
    setOrder(PluginOrder.LAST.getOrder());
  }

}
