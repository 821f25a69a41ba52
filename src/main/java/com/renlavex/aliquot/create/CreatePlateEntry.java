/*
 * Plate aliquoting at task entry: it runs early, only when entryOrSubmit is "ENTRY", and calls
 * setCreatePlateTaskOption after a passing run.
 */
package com.renlavex.aliquot.create;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class CreatePlateEntry extends CreatePlateBase {

    public CreatePlateEntry() {
        setTaskEntry(true);
        setOrder(PluginOrder.EARLY.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception {
        if (super.shouldRun()) {
            return "ENTRY".equalsIgnoreCase(entryOrSubmit);
        } else {
            return false;
        }
    }

    @Override
    protected PluginResult run() throws Throwable {
        PluginResult result = super.run();
        // The task option is set only when the inherited run reports a pass.
        if (result.isPassed()) {
            setCreatePlateTaskOption();
        }
        return result;
    }
}
