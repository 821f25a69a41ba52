/*
 * Registers field setting for task entry and experiment entry initialization, running at the late
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsEntryLate extends SetFields {
    
    public SetFieldsEntryLate(){
        super();
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.LATE.getOrder());
    }

}
