/*
 * Declares an aliquoting tag recognized through a notebook experiment entry key that captures a
 * data field name. When the HTML resource cannot be read, the documentation falls back to inline
 * usage text instead of a generic placeholder.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SkipSamplesWhenFieldEqualsTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Skip Samples When Field Equals";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Skip Samples When Field Equals";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		// No plugin class is named, so the list is empty.
		return Arrays.asList();
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileUtil.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/SkipSamplesWhenFieldEqualsTag.html"));
		} catch (Exception e) {
			// Any failure to read the resource returns this inline syntax help, which tells the
			// user to replace {dataFieldName} with the field being checked.
			return "<p>SKIP SAMPLES WHEN FIELD {dataFieldName} FIELD::Field Value<br /><br />Replace "
					+ "{dataFieldName} with the name of the data field that you're checking against.<br />";
		}
	}
	
	@Override
	public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
		return Arrays.asList(SKIP_SAMPLES_WHEN_FIELD_EQUALS);
	}
	
	/**
	 * Group 2 captures the field name between "FIELD" and "EQUALS"; "SKIP SAMPLES WHEN FIELD
	 * Volume EQUALS 0" gives "Volume". Because (.+) is greedy, text containing EQUALS twice puts
	 * the first EQUALS inside group 2.
	 */
	public static final NotebookExperimentEntryKey SKIP_SAMPLES_WHEN_FIELD_EQUALS =
			new NotebookExperimentEntryKeyImpl(
					"Plugin",
					Pattern.compile("(.*SKIP\\s+SAMPLES\\s+WHEN\\s+FIELD\\s+)(.+)(\\s+EQUALS.*)",  Pattern.DOTALL),
					true,
					new String[] {
							"SKIP SAMPLES WHEN FIELD EQUALS"
					});
}
