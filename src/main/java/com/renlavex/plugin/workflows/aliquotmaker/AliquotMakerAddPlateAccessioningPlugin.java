package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Custom optional plugin for the AliquotMaker workflow that will generate or
 * grab a plate barcode that will get input as a task option for other future
 * tasks. The plate barcode prefix customization is defined in the "ACCESSION
 * PLATE ID" task tag.
 */
public class AliquotMakerAddPlateAccessioningPlugin extends DefaultGenericPlugin {
	public AliquotMakerAddPlateAccessioningPlugin() {
		super();
		this.setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
	}

	@Override
	public PluginResult run() throws ServerException, URISyntaxException, IOException {

		List<Object> returnList = new ArrayList<Object>();

		// Is this being run in the notebook or via the desktop app?
		String prefix = "";
		// The prefix comes from the notebook entry options when run in a notebook, or from the
		// active task's options in the desktop app. With neither, it stays empty.
		if (notebookExperiment != null) {
			prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY,
					notebookExperiment.getEntryOptions(experimentEntry, user));
		} else if (activeTask != null) {
			prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY,
					activeTask.getTask().getTaskOptions());
		}

		AccessionServiceBasicManager accMan = (AccessionServiceBasicManager) getManager(
				AccessionServiceBasicManager.class);

		String plateId;
		// Picks the accession scope from the Plate.PlateId field: a unique field gets a local
		// counter over that field, otherwise a global counter is used. Both pad the number to 4
		// digits after the prefix, with an empty suffix.
		boolean isPlateIdUnique = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate")
				.getVeloxFieldDefinition("PlateId", user).isUniqueValue();
		if (isPlateIdUnique) {
			plateId = accMan.getNextLocalAffixedID("Plate", "PlateId", prefix, "", 4);
		} else {
			plateId = accMan.getNextGlobalAffixedID(prefix, "", 4);
		}

		// Remember the new plate in the entry options, appending it to any plates
		// already accessioned from this entry.
		if (notebookExperiment != null) {
		Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
		// A key present with a null value is treated as absent, so the list never starts with
		// "null".
		if (options.containsKey("ENTRY_SET_ACCESSIONED_PLATES")
				&& options.get("ENTRY_SET_ACCESSIONED_PLATES") != null) {

			// Plate IDs build up as a comma-and-space separated list, e.g. "P0001" then "P0001,
			// P0002".
			StringBuilder plateListBuilder = new StringBuilder(options.get("ENTRY_SET_ACCESSIONED_PLATES"))
					.append(", " + plateId);
			options.put("ENTRY_SET_ACCESSIONED_PLATES", plateListBuilder.toString());

		} else {
			options.put("ENTRY_SET_ACCESSIONED_PLATES", plateId);
		}

		// Saves the entry's own ID next to the plate list, in the same options map.
		options.put("EntryId", "" + experimentEntry.getExperimentEntryId());
		notebookExperiment.setEntryOptions(experimentEntry, options, user);
		}
		// The new plate ID is the only item in the result list.
		returnList.add(plateId);
		return new PluginResult(true, returnList);

	}
}
