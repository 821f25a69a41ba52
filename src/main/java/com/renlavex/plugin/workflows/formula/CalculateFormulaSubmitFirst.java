package com.renlavex.plugin.workflows.formula;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

/**
* This plug-in calculates formula fields automatically upon submission of a task.
* The equations are read from the FORMULA_FIRST_SUBMIT task option key defined in
* FormulaOptionKeyTag.
*/
public class CalculateFormulaSubmitFirst extends CalculateFormulaBase {

  public CalculateFormulaSubmitFirst() {
    // FIRST order runs these calculations before other submit plug-ins act on the field values.
    setOrder(PluginOrder.FIRST.getOrder());
    setTaskSubmit(true);
  }

  /**
   * Determines if the plugin should run or not for the active task.
   */
  protected boolean shouldRun() throws Exception {
    return shouldRun(activeTask);
  }

  @Override
  protected TaskKey getTaskOptionKey() {
    // Submit uses FORMULA_FIRST_SUBMIT, separate from the entry key, so submission can compute
    // different equations.
    return FormulaOptionKeyTag.FORMULA_FIRST_SUBMIT;
  }


}
