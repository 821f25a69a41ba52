package com.renlavex.plugin.workflows.formula;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

/**
* This plug-in calculates formula fields automatically upon entry into a task.
* The equations are read from the FORMULA_FIRST task option key defined in
* FormulaOptionKeyTag.
*/
public class CalculateFormulaEntryFirst extends CalculateFormulaBase {

  public CalculateFormulaEntryFirst() {
    // FIRST order makes this plug-in run before other entry plug-ins, so later ones see the
    // calculated formula fields.
    setOrder(PluginOrder.FIRST.getOrder());
    setTaskEntry(true);
  }

  /**
   * Determines if the plugin should run or not for the active task.
   */
  protected boolean shouldRun() throws Exception {
    return shouldRun(activeTask);
  }

  @Override
  protected TaskKey getTaskOptionKey() {
    // Entry uses FORMULA_FIRST; the submit variant reads FORMULA_FIRST_SUBMIT, so one task can
    // hold different equations for each event.
    return FormulaOptionKeyTag.FORMULA_FIRST;
  }

}
