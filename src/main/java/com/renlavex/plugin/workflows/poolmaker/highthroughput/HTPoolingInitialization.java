/*
 * Experiment-opened plugin that acts only on experiments still in New status whose protocol
 * carries the launch-initialization option. In that case it finds the step tagged for
 * high-throughput pooling and initializes its plate details through HTPoolingInitializationHelper.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentOpenedPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentOpenedContext;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.aliquoting.HTPoolingTag;

public class HTPoolingInitialization extends ExemplarVeloxServerPlugin<NotebookExperimentOpenedContext>
    implements NotebookExperimentOpenedPlugin {

  @Override
  protected boolean shouldRun(NotebookExperimentOpenedContext ctx) throws Throwable {
    // Status is read for the current user; once the experiment leaves New, opening it no longer
    // triggers initialization.
    boolean isNewExperiment =
        NotebookExperiment.NotebookExperimentStatus.New.equals(
            ctx.getNotebookExperiment().getStatus(user));
    return isNewExperiment
        && activeProtocol.hasOptionKey(HTPoolingTag.INITIALIZE_HT_POOLING_STEP_ON_EXPERIMENT_LAUNCH);
  }

  @Override
  protected PluginResult run(NotebookExperimentOpenedContext ctx) throws Throwable {
    return new HTPoolingInitializationHelper(exemplarContext)
        .findPlateDetailsStepByTagAndInitialize(
            activeProtocol, HTPoolingTag.HIGH_THROUGHPUT_POOLING);
  }
}
