/*
 * Plugin that runs the attach-later options tagged for task submission at LAST order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterLastOnSubmit extends AttachLaterOnSubmit {

  public AttachLaterLastOnSubmit() {
    super();
    setTaskSubmit(true);
    setOrder(PluginOrder.LAST.getOrder());
  }

}
