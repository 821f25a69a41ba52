/*
 * Prompts the user to pick Plate records, joins their record IDs into one comma-separated string
 * and stores it as the active step's existing-plate option. Subclasses decide when it runs; run
 * itself only reads the shared plugin context (client callback, exemplar context, experiment
 * entry, user).
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Handles the actual server-side operations behind selecting existing Plates to aliquot
 */
public class SelectExistingPlatesBase extends DefaultGenericPlugin {
	@Override
	protected PluginResult run() throws Throwable {
		String message = "Please select the existing Plate(s) to use.";
		// The initialization subclass sets this flag in its constructor, so entry setup gets the
		// longer prompt.
		if (isExperimentEntryInitialization()) {
			message = "The use of existing Plate(s) has been selected. Please select the existing Plate(s) to use.";
		}
		List<DataRecord> existingPlateSelections = clientCallback.showInputSelectionDialog("Plate", message, user);
		// A null or empty selection leaves the step option unchanged and returns a plain success
		// result.
		if (!IterableUtil.isBlank(existingPlateSelections)) {
			// For example, plates with record IDs 12 and 40 become "12,40".
			String existingPlateRecordIdsStr = existingPlateSelections.stream()
					.map(plate-> ""+plate.getRecordId())
					.collect(Collectors.joining(","));
			Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
			// The option key is the first name yielded by the tag's permutations.
			activeStep.setOption(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next(), existingPlateRecordIdsStr);
			return new EnbPluginResult(true, new ExperimentEntry[]{experimentEntry});
		}
		return new EnbPluginResult(true);
	}
}
