/*
 * Checks point-of-no-return options first on task submit, accepting only those whose captured
 * group reads "submit" in any letter case.
 */
package com.renlavex.plugin.workflows.cancelreset;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class PointOfNoReturnSubmit extends PointOfNoReturn {

    public PointOfNoReturnSubmit() {
        setTaskSubmit(true);
        setOrder(PluginOrder.FIRST.getOrder());
    }

    @Override
    protected boolean isEntryOrSubmit(String entryOrSubmit) {
        return "SUBMIT".equalsIgnoreCase(entryOrSubmit);
    }

}
