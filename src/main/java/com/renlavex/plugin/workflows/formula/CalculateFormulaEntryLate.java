/*
 * Task-entry plugin scheduled at the late plugin order. It checks for and calculates using the
 * FORMULA_LATE option key.
 */
package com.renlavex.plugin.workflows.formula;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

public class CalculateFormulaEntryLate extends CalculateFormulaBase {

	public CalculateFormulaEntryLate() {
		setOrder(PluginOrder.LATE.getOrder());
		setTaskEntry(true);
	}

	protected boolean shouldRun() throws Exception {
		return shouldRun(this.activeTask);
	}

	/**
	 * This key differs from the early variant's key, so separate task options enable the two
	 * plugins.
	 */
	protected TaskKey getTaskOptionKey() {
		return FormulaOptionKeyTag.FORMULA_LATE;
	}
}
