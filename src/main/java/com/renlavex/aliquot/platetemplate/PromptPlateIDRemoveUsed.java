package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Selection field plugin that supplies the possible plate ids as the choices for the user specified plate id field.
 * 
 *
 */

public class PromptPlateIDRemoveUsed extends DefaultGenericPlugin {

	public PromptPlateIDRemoveUsed() {
		setSelectionDataField(true);
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		if (dataFieldName.equals("PlateMappingTemplateManager_UserSpecifiedPlateId")) {
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Throwable {
		/*
		 * Split the comma separated list of possible plate ids into the
		 * selection choices.
		 */

		Map<String, Object> fieldMap = (Map<String, Object>) userObject;
		// A missing or blank list gives an empty choice list rather than an error.
		String possiblePlateIDsRaw = (String) fieldMap.get("PlateMappingTemplateManager_PossibleStorageUnitIds");
		List<Object> possiblePlateIDs = new ArrayList<>();
		if (!StringUtils.isBlank(possiblePlateIDsRaw)) {
			// The list is split on commas only. Spaces next to commas are not trimmed, so " P2"
			// stays a separate choice.
			possiblePlateIDs.addAll(Arrays.asList(possiblePlateIDsRaw.split(",")));
		}

		return new PluginResult(true, possiblePlateIDs);
	}

}
