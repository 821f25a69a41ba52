/*
 * Checks each saved record's field values against regular expressions carried in the tags of its
 * type's fields. run first groups the saved records by data type name, fetches each type's field
 * definitions once, and attaches the fields whose tag matches the validate-format tag to every
 * record of that type in a multimap. A second pass pulls the expression out of each field's tag,
 * compiles it and tests the record's string value as a whole, turning each mismatch into a
 * message. If any field failed, all messages are shown and the save result is failure; otherwise
 * it is success.
 */
package com.renlavex.plugin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.MatchingFieldTag;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldvalidation.FormattedFieldValidatorTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateFieldOnSave extends DefaultGenericPlugin {

	public ValidateFieldOnSave() {
		setOnSave(true);

		// Ties the plugin to the GlobalDataType license feature.
		setPluginFeatureId(SapioFoundationsLicense.GlobalDataType.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		// Runs on every save; selection of what to check happens in run through field tags.
		return true;
	}

	@Override
	protected PluginResult run() throws Exception {
		// The general gist is we're using a multi-map to find all the
		// records we care about and then running through it individually
		DataFieldDefinitionManager defMan = (DataFieldDefinitionManager) getManager(DataFieldDefinitionManager.class);
		// Each record maps to a list of its fields to check; a record whose type has no matching
		// fields gets no entry and is skipped below.
		Multimap<DataRecord, MatchingFieldTag> recordToFieldsToValidate = ArrayListMultimap.create();
		// Grouping by type means definitions and tag matching are done once per type rather than
		// once per record.
		Multimap<String, DataRecord> typeToRecordMap = DataRecordUtilManager.multimapByDataTypeName(dataRecordList);
		for (String type : typeToRecordMap.keySet()) {
			DataFieldDefinitions defs = defMan.getDataFieldDefinitions(type);
			List<MatchingFieldTag> matchingFields = TagUtilities
					.getMatchingFields(FormattedFieldValidatorTag.VALIDATE_FIELD_FORMAT, defs);
			Collection<DataRecord> records = typeToRecordMap.get(type);
			for (DataRecord record : records) {
				recordToFieldsToValidate.putAll(record, matchingFields);
			}
		}
		
        // Holds only records that have at least one field to validate.
        Set<DataRecord> keySet = recordToFieldsToValidate.keySet();
        List<String> errorList = new ArrayList<>();
        
        // Now that we have all the records that need to be validated
        // we can actually validate them
        FieldTag tag = FormattedFieldValidatorTag.VALIDATE_FIELD_FORMAT;
        Pattern tagRegex = tag.getRegex();
        for (DataRecord key : keySet) {
			Collection<MatchingFieldTag> matchingFields = recordToFieldsToValidate.get(key);
			for (MatchingFieldTag matchingField : matchingFields) {
				// Get the regex that we need to match against
				Matcher matcher = tagRegex.matcher(matchingField.getField().tag);
				// The field was chosen by this same tag, and group(1) below, the expression text
				// inside the tag, is read only after matches() has run.
				matcher.matches();
				String group = matcher.group(1);
				// Compile it, and run the matcher, then get results
				Pattern regex = Pattern.compile(group);
				Matcher m = regex.matcher(key.getStringVal(matchingField.getDataFieldName(), user));
				if (!m.matches()) {
					errorList.add("The value of " + key.getDataTypeName() + "." + matchingField.getDataFieldName()
							+ " on " + key.getName(user) + " does not match regex: " + group);
				}
			}
		}
        
        // Errors are gathered across all records before reporting, so the user sees every failing
        // field at once rather than only the first.
        if (!errorList.isEmpty()) {
        	for (String error : errorList) {
        		displayError(error);
        	}
        	return new PluginResult(false);
        }

		return new PluginResult(true);	}
	
}
