/*
 * Registers field setting for task submit and experiment entry validation, running at the first
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsSubmitFirst extends SetFields {
    
    public SetFieldsSubmitFirst(){
        super();
        this.setTaskSubmit(true);
        this.setExperimentEntryValidation(true);
        this.setOrder(PluginOrder.FIRST.getOrder());
    }

}
