/*
 * Registers field setting for task submit and experiment entry validation, running at the last
 * plugin order.
 */
package com.renlavex.plugin.setfields;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class SetFieldsSubmitLast extends SetFields {
    
    public SetFieldsSubmitLast(){
        super();
        this.setTaskSubmit(true);
        this.setExperimentEntryValidation(true);
        this.setOrder(PluginOrder.LAST.getOrder());
    }

}
