/*
 * Registers field setting for task entry and experiment entry initialization, running at the last
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsEntryLast extends SetFields {
    
    public SetFieldsEntryLast(){
        super();
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.LAST.getOrder());
    }

}
