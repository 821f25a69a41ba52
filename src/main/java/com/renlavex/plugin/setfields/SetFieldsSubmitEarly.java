/*
 * Registers field setting for task submit and experiment entry validation, running at the early
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsSubmitEarly extends SetFields {
    
    public SetFieldsSubmitEarly(){
        super();
        this.setTaskSubmit(true);
        this.setExperimentEntryValidation(true);
        this.setOrder(PluginOrder.EARLY.getOrder());
    }

}
