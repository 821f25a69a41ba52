/*
 * Registers field setting for task entry and experiment entry initialization, running at the first
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsEntryFirst extends SetFields {
    
    public SetFieldsEntryFirst(){
        super();
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.FIRST.getOrder());
    }

}
