/*
 * Runs the base plate-selection prompt automatically when an experiment entry is initialized. The
 * constructor marks the plugin as an initialization plugin, so the base uses its longer message.
 * shouldRun lets it proceed only for users who can modify the entry, on steps carrying the
 * existing-plate option whose type is PLUGIN or TEMPLATE_PLUGIN.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.shared.helpers.ExperimentEntryHelper;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;

/**
 * If the active step is configured with the option {@link
 * CreateAliquotsTag#USE_EXISTING_PLATE_RECORD_ID} set, prompts the user on entry
 * initialization to select the existing Plates to aliquot to.
 */
public class SelectExistingPlatesInitialization extends SelectExistingPlatesBase {
	public SelectExistingPlatesInitialization() {
		setExperimentEntryInitialization(true);
		setOrder(PluginOrder.FIRST.getOrder());
		setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		// Errors here are not caught, unlike the toolbar check, and propagate out of shouldRun.
		if (!getManager(ExperimentEntryHelper.class).canModify(experimentEntry, user.getUsername())) {
			return false;
		}
		Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
		// Template plugin steps qualify here, and no pool-maker exclusion applies.
		return TagUtilities.isTaskKeyInTask(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID, activeStep.getOptions()) &&
				(EntryTypeImpl.PLUGIN.equals(activeStep.getStepType()) ||
				EntryTypeImpl.TEMPLATE_PLUGIN.equals(activeStep.getStepType()));
	}
}
