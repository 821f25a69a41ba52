/*
 * Registers field setting for task entry and experiment entry initialization, running at the
 * middle plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsEntry extends SetFields {
    
    public SetFieldsEntry(){
        super();
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.MIDDLE.getOrder());
    }

}
