/*
 * Adds a toolbar button on experiment entries that runs the base plate-selection prompt on demand.
 * The constructor sets its label, icon, order and license feature. onExperimentEntryToolbar
 * decides whether the button is shown. It appears only when the user can modify the entry, the
 * active step has no pool-maker key, the step carries the existing-plate option and the step type
 * is PLUGIN.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.shared.helpers.ExperimentEntryHelper;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.List;

/**
 * A button for selecting existing Plates to aliquot to
 */
public class SelectExistingPlatesButton extends SelectExistingPlatesBase {
	/**
	 * setExperimentEntryToolbar(true) places this plugin on the entry toolbar rather than running
	 * it at initialization.
	 */
	public SelectExistingPlatesButton() {
		setExperimentEntryToolbar(true);
		setLine1Text("Select Existing");
		setLine2Text("Plates");
		setDescription("Select existing Plates to aliquot to.");
		setIcon("com/renlavex/resources/plateMgr.png");
		setOrder(PluginOrder.FIRST.getOrder());
		setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
	}

	@Override
	public boolean onExperimentEntryToolbar(ExperimentEntry experimentEntry, List<EnbFieldSetInfo> fieldSetInfoList) {
		try {
			if (!getManager(ExperimentEntryHelper.class).canModify(experimentEntry, user.getUsername())) {
				return false;
			}
			Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
			// A pool-maker step hides the button even if the existing-plate option is also
			// present.
			if (TagUtilities.isTaskKeyInTask(PoolMakerTag.POOL_MAKER, activeStep.getOptions())) return false;
			// Unlike the initialization variant, TEMPLATE_PLUGIN steps do not show the button.
			return TagUtilities.isTaskKeyInTask(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID, activeStep.getOptions())
					&& EntryTypeImpl.PLUGIN.equals(activeStep.getStepType());
		} catch (Throwable t) {
			// Any failure while checking is logged and the button stays hidden.
			logError(t);
		}
		return false;
	}
}
