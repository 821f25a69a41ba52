/*
 * Plugin that runs the attach-later options tagged for task submission at EARLY order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterEarlyOnSubmit extends AttachLaterOnSubmit {

  public AttachLaterEarlyOnSubmit() {
    super();
    setTaskSubmit(true);
    setOrder(PluginOrder.EARLY.getOrder());
  }

}
