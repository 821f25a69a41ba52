/*
 * Registers field setting for task submit and experiment entry validation, running at the late
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsSubmitLate extends SetFields {
    
    public SetFieldsSubmitLate(){
        super();
        this.setTaskSubmit(true);
        this.setExperimentEntryValidation(true);
        this.setOrder(PluginOrder.LATE.getOrder());
    }

}
