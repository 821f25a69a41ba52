package com.renlavex.plugin.workflows.formula;

import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

/**
* This plug-in recalculates formula fields when clicking on a task toolbar button.
* The equations are read from the FORMULA_BUTTON task option key defined in
* FormulaOptionKeyTag.
*/
public class CalculateFormulaTaskButton extends CalculateFormulaBase {

  public CalculateFormulaTaskButton() {
    setTaskTableToolbar(true);
    setTaskFormToolbar(true);
    setLine1Text("Recompute");
    setLine2Text("Values");
    setIcon("com/renlavex/resources/calculator_refresh_24.gif");
  }

  /**
   * Whether the button shows depends on the task's FORMULA_BUTTON option; any exception while
   * checking is logged and hides the button.
   */
  public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
    try {
      return shouldRun(activeTask);
    } catch (Exception e) {
      logError(e);
    }
    return false;
  }

  public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow,
      ActiveTask activeTask) {
    // The table toolbar uses the same rule as the form toolbar, so the button appears on both or
    // neither.
    return onTaskFormToolbar(activeWorkflow, activeTask);
  }

  @Override
  protected TaskKey getTaskOptionKey() {
    return FormulaOptionKeyTag.FORMULA_BUTTON;
  }
}
