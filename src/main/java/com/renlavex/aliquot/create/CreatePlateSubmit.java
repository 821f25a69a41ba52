/*
 * Plate aliquoting at task submit, with experiment entry validation; it runs early, only when
 * entryOrSubmit is "SUBMIT".
 */
package com.renlavex.aliquot.create;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class CreatePlateSubmit extends CreatePlateBase {

    public CreatePlateSubmit() {
        setExperimentEntryValidation(true);
        setTaskSubmit(true);
        setOrder(PluginOrder.EARLY.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception {
        if (super.shouldRun()) {
            return "SUBMIT".equalsIgnoreCase(entryOrSubmit);
        } else {
            return false;
        }
    }
}
