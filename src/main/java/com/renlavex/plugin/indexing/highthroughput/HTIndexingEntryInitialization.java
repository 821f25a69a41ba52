/*
 * When a notebook entry whose step carries the high-throughput indexing option initializes,
 * prepares its plate details step through HTIndexingInitializationHelper and returns the helper's
 * result unchanged.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryInitializationPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryInitializationContext;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.multiplexing.HTIndexingTag;

public class HTIndexingEntryInitialization extends ExemplarVeloxServerPlugin<NotebookExperimentEntryInitializationContext>
		implements NotebookExperimentEntryInitializationPlugin {

	@Override
	protected boolean shouldRun(NotebookExperimentEntryInitializationContext ctx) throws Throwable {
		// Steps without this option key are left untouched.
		return activeStep.hasOptionKey(HTIndexingTag.INDEX_HIGH_THROUGHPUT_PLATES);
	}

	@Override
	protected PluginResult run(NotebookExperimentEntryInitializationContext ctx) throws Throwable {
		return new HTIndexingInitializationHelper(exemplarContext)
				.initializePlateDetailsStep(activeStep);
	}
}
