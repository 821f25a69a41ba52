/*
 * Specializes the shared plate-details initialization helper so that the plate id column is the
 * field tagged as the indexing plate id in the step being initialized. All other initialization
 * comes from the base class.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.plugin.plate.BasePlateDetailsInitializationHelper;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.tags.multiplexing.HTIndexingTag;

public class HTIndexingInitializationHelper extends BasePlateDetailsInitializationHelper {

	/**
	 * Protected, so only this package and subclasses construct it; both indexing plugins here do.
	 */
	protected HTIndexingInitializationHelper(ExemplarContext exemplarContext) {
		super(exemplarContext);
	}

	@Override
	protected VeloxFieldDefinition getPlateIdField(Step plateDetailsStep) throws Exception {
		return HTIndexingTag.HT_INDEXING_PLATE_ID.findInStep(plateDetailsStep, true, exemplarContext);
	}
}
