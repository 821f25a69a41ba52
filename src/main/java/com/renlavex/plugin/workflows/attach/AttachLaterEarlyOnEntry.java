/*
 * Plugin that runs the attach-later options tagged for task entry at EARLY order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterEarlyOnEntry  extends AttachLaterOnEntry {

  public AttachLaterEarlyOnEntry() {
    super();
    setTaskEntry(true);
    setOrder(PluginOrder.EARLY.getOrder());
  }

}
