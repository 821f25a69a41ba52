/*
 * Declares an aliquoting tag that is recognized through notebook experiment entries rather than
 * task options: getNotebookExperimentEntryKey exposes the single key
 * IGNORE_POOLING_UNDEFINED_VOLUME_WARNING. Documentation is read from a bundled HTML resource, and
 * a placeholder is returned if that read fails.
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

public class IgnorePoolingUndefinedVolumeWarningTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Ignore Pooling Undefined Volume Warning";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Ignore Pooling Undefined Volume Warning";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		// The empty list means the tag names no plugin class.
		return Arrays.asList();
	}

	@Override
	public String getTagDocumentation() {
		try {
			// Any exception while locating or reading the resource, including a missing file,
			// returns the placeholder markup instead of propagating.
			return FileUtil.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/IgnorePoolingUndefinedVolumeWarningTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
		return Arrays.asList(IGNORE_POOLING_UNDEFINED_VOLUME_WARNING);
	}
	
	/**
	 * DOTALL lets the outer .* span line breaks, and \s+ allows any run of whitespace between
	 * words, so "IGNORE POOLING\nUNDEFINED VOLUME WARNING" embedded in a longer entry still
	 * matches.
	 */
	public static final NotebookExperimentEntryKey IGNORE_POOLING_UNDEFINED_VOLUME_WARNING =
			new NotebookExperimentEntryKeyImpl(
					"Table",
					Pattern.compile(".*IGNORE\\s+POOLING\\s+UNDEFINED\\s+VOLUME\\s+WARNING.*",  Pattern.DOTALL),
					true,
					new String[] {
							"IGNORE POOLING UNDEFINED VOLUME WARNING"
					});
}
