/*
 * Saves a plate size passed in by the client as an option on the active step. The input list holds
 * rows then columns, which are written as one text value under the plate-size tag's regex text;
 * with no active step nothing is stored.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;

import java.util.List;

public class AliquotMakerSavePlateSize extends ExemplarGenericPlugin {

	public AliquotMakerSavePlateSize() {
		super();
		this.setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
	}

	@Override
	protected PluginResult run() throws Exception {
		this.logInfo("Attempting to save new plate dimensions to task option....");
		List<Object> inputSet = null;
		inputSet = (List<Object>) userObject;

		if (inputSet == null) {
			resultList.add("The input data was null.");
			throw new Exception("The input data was null.");
		}

		// Both elements must be Integer values; any other type fails the cast and a shorter list
		// throws.
		int numRows = (int) inputSet.get(0);
		int numColumns = (int) inputSet.get(1);

		// For example, 8 rows and 12 columns give "ROWS(8), COLUMNS(12)".
		String newTaskOptionValue = "ROWS(" + numRows + "), COLUMNS(" + numColumns + ")";
		if (activeStep != null) {
			activeStep.setOption(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE.getRegex().toString(),
					newTaskOptionValue);
			activeStep.storeChanges();
		}

		this.logInfo("Returning....");
		return new PluginResult(true);
	}

}
