/*
 * Plugin that runs the attach-later options tagged for task submission at MIDDLE order.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class AttachLaterMiddleOnSubmit extends AttachLaterOnSubmit {

  public AttachLaterMiddleOnSubmit() {
    super();
    setTaskSubmit(true);
    setOrder(PluginOrder.MIDDLE.getOrder());
  }

}
