/*
 * Plugin for attach-later entry options at LATE order, including keys that name no run order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterLateOnEntry  extends AttachLaterOnEntry {

  public AttachLaterLateOnEntry() {
    super();
    setTaskEntry(true);
    setOrder(PluginOrder.LATE.getOrder());
  }

}
