/*
 * Narrows the inherited base plugin so it runs only on submission, flagged for task submit and
 * ordered early.
 */
package com.renlavex.aliquot.create;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class CreateMatrixRackSubmit extends CreateMatrixRackBase {

	public CreateMatrixRackSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.EARLY.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		if (super.shouldRun()) {
			// Case is ignored, and a null entryOrSubmit returns false rather than throwing.
			return "SUBMIT".equalsIgnoreCase(entryOrSubmit);
		}
		return false;
	}

}
