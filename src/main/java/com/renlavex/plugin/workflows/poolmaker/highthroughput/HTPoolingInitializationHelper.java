/*
 * Adapts the shared plate-details initialization to pooling. It tells the base helper which field
 * on the plate-details step holds the plate ID, found through the HT pooling plate ID tag.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.plugin.plate.BasePlateDetailsInitializationHelper;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.tags.aliquoting.HTPoolingTag;

/** Helps initialize the plate details step. */
public class HTPoolingInitializationHelper extends BasePlateDetailsInitializationHelper {

  protected HTPoolingInitializationHelper(ExemplarContext exemplarContext) {
    super(exemplarContext);
  }

  @Override
  protected VeloxFieldDefinition getPlateIdField(Step plateDetailsStep) throws Exception {
    return HTPoolingTag.HT_POOLING_PLATE_ID.findInStep(plateDetailsStep, true, exemplarContext);
  }
}
