/*
 * When a notebook experiment opens, initializes the indexing plate details step, but only for
 * experiments still in New status whose protocol carries the launch-initialization option. run
 * asks HTIndexingInitializationHelper to find, within the active protocol, the step tagged with
 * the indexing option and initialize it.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentOpenedPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentOpenedContext;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.multiplexing.HTIndexingTag;

public class HTIndexingNotebookOpened extends ExemplarVeloxServerPlugin<NotebookExperimentOpenedContext> implements NotebookExperimentOpenedPlugin {

	@Override
	protected boolean shouldRun(NotebookExperimentOpenedContext ctx) throws Throwable {
		// Limiting this to New experiments means reopening one that has already started does not
		// rerun initialization.
		boolean isNewExperiment = NotebookExperiment.NotebookExperimentStatus.New.equals(ctx.getNotebookExperiment().getStatus(user));
		return isNewExperiment && activeProtocol.hasOptionKey(HTIndexingTag.INITIALIZE_HT_INDEXING_STEP_ON_EXPERIMENT_LAUNCH);
	}

	@Override
	protected PluginResult run(NotebookExperimentOpenedContext ctx) throws Throwable {
		return new HTIndexingInitializationHelper(exemplarContext)
				.findPlateDetailsStepByTagAndInitialize(activeProtocol, HTIndexingTag.INDEX_HIGH_THROUGHPUT_PLATES);
	}
}
