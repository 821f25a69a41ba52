/*
 * Registers field setting for task entry and experiment entry initialization, running at the early
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsEntryEarly extends SetFields {
    
    public SetFieldsEntryEarly(){
        super();
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.EARLY.getOrder());
    }

}
