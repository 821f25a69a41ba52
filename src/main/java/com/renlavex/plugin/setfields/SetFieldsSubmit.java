/*
 * Registers field setting for task submit and experiment entry validation, running at the middle
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsSubmit extends SetFields {
    
    public SetFieldsSubmit(){
        super();
        this.setTaskSubmit(true);
        this.setExperimentEntryValidation(true);
        this.setOrder(PluginOrder.MIDDLE.getOrder());
    }

}
