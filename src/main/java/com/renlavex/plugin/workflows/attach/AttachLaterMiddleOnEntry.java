/*
 * Plugin that runs the attach-later options tagged for task entry at MIDDLE order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterMiddleOnEntry  extends AttachLaterOnEntry {

  public AttachLaterMiddleOnEntry() {
    super();
    setTaskEntry(true);
    setOrder(PluginOrder.MIDDLE.getOrder());
  }

}
