/*
 * Defines a workflow-builder tag that links a selection-list field marker to the all-data-types
 * selection list plugin. Most methods return fixed labels. getTagDocumentation reads a bundled
 * HTML help page, and getFieldTags exposes the one FieldTag, whose DOTALL pattern finds either the
 * SYSTEM or the DISPLAY marker anywhere in multi-line text.
 */
package com.renlavex.tags.selectionlist;

import com.renlavex.plugin.AllDataTypesSelectionList;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AllDataTypesListTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "All Data Types List";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Selection List fields will display the full list of Data Type names or Data Type display names as options within the list.";
	}

	@Override
	public String getCategory() {
		return "Selection List";
	}

	@Override
	public List<String> getPluginNames() {
		// The plugin is referenced by its fully qualified class name, so this string follows the
		// class if it is moved or renamed.
		return Arrays.asList(AllDataTypesSelectionList.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// Any exception while locating or reading the HTML resource is caught and replaced by
			// the placeholder below, so this method does not throw.
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/selectionlist/doc/AllDataTypesListTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<FieldTag> getFieldTags() {
		return Arrays.asList(ALL_DATA_TYPES_LIST_TAG);
	}

	/*
	 * FieldTags
	 */

	public static final FieldTag ALL_DATA_TYPES_LIST_TAG = new FieldTag(
			Pattern.compile(".*<!-- SHOW (SYSTEM|DISPLAY) NAMES OF ALL DATA TYPES LIST -->.*", Pattern.DOTALL),
			Arrays.asList((short) 10), new String[] {"<!-- SHOW SYSTEM NAMES OF ALL DATA TYPES LIST -->",
				"<!-- SHOW DISPLAY NAMES OF ALL DATA TYPES LIST -->"});

}
