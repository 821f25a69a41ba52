/*
 * Runs as a button action on a data field. shouldRun loads the field definitions of the record's
 * data type, finds the clicked field and matches its tag to read a time pattern and a target field
 * name. run then writes the current time, formatted with that pattern, into the target field as
 * text. run relies on the fields that a successful shouldRun has just filled.
 */
package com.renlavex.plugin.datarecord.time;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.fieldsetting.SetCurrentTimeTag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Data field button plugin for the SET CURRENT TIME tag: writes the current time, formatted with the
 * tag's pattern, into the target field named by the tag.
 */
public class SetCurrentTimeButton extends DefaultGenericPlugin {
	
	/**
	 * These fields are filled by shouldRun and read by run, so they only hold valid values after
	 * shouldRun returns true.
	 */
	private DataFieldDefinitionManager dfdMan;
	private String timeFormat;
	private String targetFieldName;
	private DataFieldDefinitions currentRecDfds;
	private DataFieldDefinition currentField;
	private DataFieldDefinition targetField;
	/**
	 * Constructor for the class to set conditions required for the plugin to work
	 */
	public SetCurrentTimeButton() {
		//runs as an action on a data field
		this.setActionDataField(true);
				
		this.setOrder(PluginOrder.MIDDLE.getOrder());

		this.setPluginFeatureId(SapioFoundationsLicense.GlobalDataType.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		dfdMan = dataMgmtServer.getDataFieldDefManager(user);

		if(dataTypeName == null || dataFieldName == null) {
			return false;
		}

		currentRecDfds = dfdMan.getDataFieldDefinitions(dataTypeName);
		if (currentRecDfds == null) {
			return false;
		}

		currentField = currentRecDfds.get(dataFieldName);
		if (currentField == null) {
			return false;
		}

		if (dataRecord == null) {
			return false;
		}

		// find() lets the tag hold other text; only the first SET CURRENT TIME match is used.
		Matcher tagMatcher = SetCurrentTimeTag.SET_CURRENT_TIME.getRegex().matcher(currentField.tag);
		if(!tagMatcher.find()) {
			return false;
		}

		// Group 1 of the tag's pattern is the time pattern and group 2 is the target field name.
		this.timeFormat = tagMatcher.group(1);
		this.targetFieldName = tagMatcher.group(2);

		// Once the tag matches, a missing pattern or target throws instead of returning false, so
		// a broken tag surfaces as an error.
		if (StringUtils.isBlank(timeFormat)) {
			throw new IllegalStateException("SET CURRENT TIME has no time pattern specified");
		}

		if (StringUtils.isBlank(targetFieldName)) {
			throw new IllegalStateException("SET CURRENT TIME has no target field specified");
		}

		// The target must be a field of the same data type as the clicked field.
		targetField = currentRecDfds.get(targetFieldName);
		if (targetField == null) {
			throw new IllegalStateException(
					"(SET CURRENT TIME TAG) Field " + targetFieldName + " not found on data type " + dataTypeName);
		}

		return true;
	}

	@Override
	protected PluginResult run() throws Throwable {

		// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException; the time uses
		// the JVM's default zone and locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
		String curTimeFormatted = dateFormat.format(new Date());
		dataRecord.setDataField(targetFieldName, curTimeFormatted, user);

		return new PluginResult(true);
	}
}
