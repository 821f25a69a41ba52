/*
 * Validation plugin for steps tagged for high-throughput normalization. When the entry is
 * submitted, it builds and normalizes the pools and creates one stored pooled Sample per pool
 * through HTPoolCreationHelper. It then adds those samples to the first dependent step that holds
 * Sample records. An HTPoolingWarningException shows a warning popup and cancels the submission.
 * The dependent Sample step is looked up only after createPooledSamples has already stored the new
 * records.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryValidationPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryValidationContext;
import com.renlavex.api.util.PopupType;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.SamplePool;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.tags.aliquoting.HTPoolingTag;

import java.util.Collection;

/** Calculate the normalization values for all pools and create the pooled sample records. */
public class HTPoolingNormalizationValidation
    extends ExemplarVeloxServerPlugin<NotebookExperimentEntryValidationContext>
    implements NotebookExperimentEntryValidationPlugin {

  @Override
  protected boolean shouldRun(NotebookExperimentEntryValidationContext ctx) throws Throwable {
    return activeStep.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_NORMALIZATION);
  }

  @Override
  protected PluginResult run(NotebookExperimentEntryValidationContext ctx) throws Throwable {
    try {
      Collection<SamplePool> pools =
          HTPoolingUtility.buildAndNormalizePools(activeStep, exemplarContext);
      Collection<SampleModel> pooledSamples =
          new HTPoolCreationHelper(exemplarContext).createPooledSamples(pools);

      Step stepForPooledSamples = getStepForPooledSamples();
      // The raw Iterable cast lets the SampleModel collection be passed to addRecords.
      stepForPooledSamples.addRecords((Iterable) pooledSamples);
    } catch (HTPoolingWarningException warning) {
      clientCallback.displayPopup(
          "Cannot created pooled samples", warning.getMessage(), PopupType.Warning);
      // Rethrowing as a user cancel makes the validation fail, so the entry is not submitted after
      // the warning.
      throw new UserRequestedCancelServerException();
    }
    return new PluginResult();
  }

  private Step getStepForPooledSamples() throws Exception {
    Collection<Step> dependentSteps = activeStep.getDependentSteps();
    // The first dependent step, in getDependentSteps order, that has the Sample data type receives
    // the pooled samples.
    Step resultingPoolStep =
        dependentSteps.stream().filter(step -> step.hasDataType("Sample")).findFirst().orElse(null);
    if (resultingPoolStep == null) {
      throw new HTPoolingWarningException("Missing a workflow entry for the pooled sample records!");
    }
    return resultingPoolStep;
  }
}
