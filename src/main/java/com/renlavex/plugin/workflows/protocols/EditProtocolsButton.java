/*
 * A task-form toolbar button that shows only on tasks passing the inherited shouldRunOnTask check
 * and, when pressed, delegates to the base class's mapExperimentToProtocols with true. Its labels
 * and description use @DATATYPEDISPLAYNAME placeholders.
 */
package com.renlavex.plugin.workflows.protocols;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

public class EditProtocolsButton extends EditProtocolsBase
{
  public EditProtocolsButton()
  {
    setTaskFormToolbar(true);
    setLine1Text("Edit @DATATYPEDISPLAYNAME(Sample)");
    setLine2Text("Details");
    setDescription(
        "Displays a table to modify data at an individual @DATATYPEDISPLAYNAME(Sample) level. All values from the Experiment will be automatically copied to the @DATATYPEDISPLAYNAME(Sample) otherwise.");
    setIcon("com/renlavex/resources/allergy_vials_down_24.gif");
  }

  @Override
  public boolean onTaskFormToolbar(ActiveWorkflow workflow, ActiveTask activeTask)
  {
    // Visibility depends only on the active task; the workflow argument is not consulted.
    return shouldRunOnTask(activeTask);
  }

  @Override
  public PluginResult run() throws Throwable
  {
    return mapExperimentToProtocols(true);
  }
}
