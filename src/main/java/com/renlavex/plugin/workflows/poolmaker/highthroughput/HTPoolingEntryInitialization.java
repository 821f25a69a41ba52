/*
 * Entry-initialization plugin that runs only when the active step carries the high-throughput
 * pooling option. It then hands that step to HTPoolingInitializationHelper to set up plate
 * details.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryInitializationPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryInitializationContext;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.aliquoting.HTPoolingTag;

public class HTPoolingEntryInitialization
    extends ExemplarVeloxServerPlugin<NotebookExperimentEntryInitializationContext>
    implements NotebookExperimentEntryInitializationPlugin {

  @Override
  protected boolean shouldRun(NotebookExperimentEntryInitializationContext ctx) throws Throwable {
    return activeStep.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_POOLING);
  }

  @Override
  protected PluginResult run(NotebookExperimentEntryInitializationContext ctx) throws Throwable {
    // A fresh helper is built for each invocation, and its result becomes the plugin's result.
    return new HTPoolingInitializationHelper(exemplarContext).initializePlateDetailsStep(activeStep);
  }
}
