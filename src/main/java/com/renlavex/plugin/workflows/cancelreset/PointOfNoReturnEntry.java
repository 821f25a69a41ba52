/*
 * Checks point-of-no-return options first on task entry, accepting only those whose captured group
 * reads "entry" in any letter case.
 */
package com.renlavex.plugin.workflows.cancelreset;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class PointOfNoReturnEntry extends PointOfNoReturn {

    public PointOfNoReturnEntry() {
        setTaskEntry(true);
        setOrder(PluginOrder.FIRST.getOrder());
    }

    @Override
    protected boolean isEntryOrSubmit(String entryOrSubmit) {
        return "ENTRY".equalsIgnoreCase(entryOrSubmit);
    }

}
