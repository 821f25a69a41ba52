/*
 * Defines a workflow-builder tag for a selection list whose options are the field names of another
 * data type, whose name is read from a field on this record or on a named parent. Fixed metadata
 * methods sit beside getTagDocumentation, which loads a bundled HTML page, and getFieldTags, which
 * exposes the marker pattern.
 */
package com.renlavex.tags.selectionlist;

import com.renlavex.plugin.GetFieldNamesForDataTypeSelectionList;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class GetFieldNamesforDataTypeTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Get Field Names for Data Type";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Used to have a selection list plugin display a list of field names from another data type. The data type name of this other data type is held in a field value on this record or a parent record.";
	}

	@Override
	public String getCategory() {
		return "Selection List";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(GetFieldNamesForDataTypeSelectionList.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// A missing or unreadable resource is caught here and yields the placeholder text
			// instead of an exception.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
					"com/renlavex/tags/selectionlist/doc/GetFieldNamesforDataTypeTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<FieldTag> getFieldTags() {
		// In the pattern, dataFieldName takes the text in the first parentheses and
		// parentDataTypeName takes the optional second. For "(Kind) ON PARENT DATA TYPE (Sample)"
		// they are Kind and Sample, and without the ON PARENT clause parentDataTypeName is null.
		return Arrays.asList(GET_FIELD_NAMES_FOR_DATA_TYPE);
	}

	/*
	 * FieldTags
	 */

	public static final FieldTag GET_FIELD_NAMES_FOR_DATA_TYPE = new FieldTag(Pattern.compile(
			"<!-- GET FIELD NAMES FOR DATA TYPE \\((?<dataFieldName>.+?)\\)(?: ON PARENT DATA TYPE \\((?<parentDataTypeName>.+?)\\))? -->",
			Pattern.DOTALL), Arrays.asList((short) 10), new String[] {
					"<!-- GET FIELD NAMES FOR DATA TYPE (SomeFieldName) -->",
					"<!-- GET FIELD NAMES FOR DATA TYPE (SomeFieldName) ON PARENT DATA TYPE (SomeDataTypeName) -->" });

}
