/*
 * Runs the Matrix Rack creation at task entry, early in plugin order, and only when the
 * entry-or-submit setting is ENTRY.
 */
package com.renlavex.aliquot.create;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

/**
 * Aliquoting Plugin on Task Entry to create the Matrix Rack and tubes
 */
public class CreateMatrixRackEntry extends CreateMatrixRackBase {

	public CreateMatrixRackEntry() {
		setTaskEntry(true);
		setOrder(PluginOrder.EARLY.getOrder());
	}
	
	@Override
	protected boolean shouldRun() throws Exception {
		if(super.shouldRun())
			return "ENTRY".equalsIgnoreCase(entryOrSubmit);
		return false;
	}
	
	@Override
	protected PluginResult run() throws Throwable {
		PluginResult result = super.run();
		
		// A failed result is returned at once, so the Matrix Rack task option is set only after a
		// passing run.
		if(!result.isPassed()) {
			return result;
		}
		
		setCreateMatrixRackTaskOption();
		
		return result;
	}
}
