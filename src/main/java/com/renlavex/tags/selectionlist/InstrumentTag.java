/*
 * Defines the instrument-tracking tag for selection-list fields and links it to the two plugin
 * classes named in getPluginNames. getFieldTags exposes two patterns: one takes the instrument
 * type from an INST comment, and the other parses a MAP TO clause that names a field, optionally
 * with quoted text joined before or after it.
 */
package com.renlavex.tags.selectionlist;

import com.renlavex.plugin.instruments.InstrumentsList;
import com.renlavex.plugin.instruments.SetInstrumentOnEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class InstrumentTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Instrument";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "<!-- INST Instrument Type --> is used for Instrument Tracking and is expected to be a selction list field";
	}

	@Override
	public String getCategory() {
		return "Selection List";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(SetInstrumentOnEntry.class.getCanonicalName(), InstrumentsList.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager
					.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/selectionlist/doc/InstrumentTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<FieldTag> getFieldTags() {
		// INSTRUMENT_TAG captures the text up to the first " -->", so "<!-- INST Balance -->"
		// gives Balance. A MAP TO marker also matches INSTRUMENT_TAG, with group 1 "MAP TO
		// fieldName".
		return Arrays.asList(INSTRUMENT_TAG, INSTRUMENT_MAP_TO);
	}

	/*
	 * FieldTags
	 */

	public static final FieldTag INSTRUMENT_TAG = new FieldTag(Pattern.compile("(?s:.*<!-- INST (.+?(?= -->)) -->.*)", Pattern.DOTALL),
			Arrays.asList((short) 10), new String[] { "<!-- INST Instrument Type -->" });
	/**
	 * Group 2 is the word-character field name. Quoted text before or after it, joined with +,
	 * fills groups 1 and 3: MAP TO "Lab-" + Name + "-A" gives Lab-, Name and -A.
	 */
	public static final FieldTag INSTRUMENT_MAP_TO = new FieldTag(
			Pattern.compile("MAP TO +(?:\\\"(.+)\\\" *\\+ *)?(\\w+(?=\\\")?)(?: *\\+ *\\\"(.+)\\\")?", Pattern.DOTALL), Arrays.asList((short) 10),
			new String[] { "<!-- INST MAP TO fieldName -->" });

}
