/*
 * Plugin for attach-later submit options at LATE order, including keys that name no run order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterLateOnSubmit extends AttachLaterOnSubmit {

  public AttachLaterLateOnSubmit() {
    super();
    setTaskSubmit(true);
    setOrder(PluginOrder.LATE.getOrder());
  }

}
