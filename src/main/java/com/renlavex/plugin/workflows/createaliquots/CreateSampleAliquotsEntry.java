/*
 * Runs the base aliquot creation when a task is entered, then marks the task option complete after
 * a passing run so later entries skip it.
 */
package com.renlavex.plugin.workflows.createaliquots;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.aliquoting.CreateSampleAliquotsTag;

public class CreateSampleAliquotsEntry extends CreateSampleAliquotsBase
{
  private static final String COMPLETE_TASK_OPTION_VALUE = "COMPLETE";

  public CreateSampleAliquotsEntry()
  {
    setTaskEntry(true);
    setOrder(PluginOrder.MIDDLE.getOrder());
  }

  @Override
  protected boolean shouldRun() throws Exception
  {
    if (shouldRun(CreateSampleAliquotsTag.CREATE_SAMPLE_ALIQUOTS_ON_ENTRY))
    {
      // Case is ignored, so "complete" also stops the run.
      return !COMPLETE_TASK_OPTION_VALUE.equalsIgnoreCase(taskOptionValue);
    }

    return false;
  }

  @Override
  protected PluginResult run() throws Exception
  {
    PluginResult result = super.run();

    if (result.isPassed())
    {
      // Set only on a pass, so a failed run is tried again on the next entry.
      task.setTaskOption(CreateSampleAliquotsTag.CREATE_SAMPLE_ALIQUOTS_ON_ENTRY.getPermutations().iterator().next(), COMPLETE_TASK_OPTION_VALUE);
    }

    return result;
  }
}
