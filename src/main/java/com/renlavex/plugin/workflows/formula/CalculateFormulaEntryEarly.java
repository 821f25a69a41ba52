/*
 * Task-entry plugin scheduled at the early plugin order. It checks for and calculates using the
 * FORMULA option key.
 */
package com.renlavex.plugin.workflows.formula;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

public class CalculateFormulaEntryEarly extends CalculateFormulaBase {

	public CalculateFormulaEntryEarly() {
		setOrder(PluginOrder.EARLY.getOrder());
		setTaskEntry(true);
	}

	/**
	 * Hands this plugin's own active task to the base option-key check.
	 */
	protected boolean shouldRun() throws Exception {
		return shouldRun(this.activeTask);
	}

	protected TaskKey getTaskOptionKey() {
		return FormulaOptionKeyTag.FORMULA;
	}
}
