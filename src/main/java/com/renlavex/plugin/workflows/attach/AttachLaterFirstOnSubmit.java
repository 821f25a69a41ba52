/*
 * Plugin that runs the attach-later options tagged for task submission at FIRST order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterFirstOnSubmit extends AttachLaterOnSubmit {

  public AttachLaterFirstOnSubmit() {
    super();
    setTaskSubmit(true);
    setOrder(PluginOrder.FIRST.getOrder());
  }

}
