/*
 * Plugin that runs the attach-later options tagged for task entry at FIRST order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterFirstOnEntry  extends AttachLaterOnEntry {

  public AttachLaterFirstOnEntry() {
    super();
    setTaskEntry(true);
    setOrder(PluginOrder.FIRST.getOrder());
  }

}
