/* Stand-in for the maker's tag library: the description of one tag and the keys it defines. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;

import java.util.Collections;
import java.util.List;

/**
 * A tag: its name, help text, category, the plugins behind it and the keys it defines. A tag
 * overrides the key lists it has; the others are empty.
 */
public abstract class AbstractTag {

	public abstract String getTagName();

	public abstract String getWorkflowBuilderHelpText();

	public abstract String getCategory();

	/** Canonical class names of the plugins that act on this tag. */
	public abstract List<String> getPluginNames();

	/** HTML documentation of the tag. */
	public abstract String getTagDocumentation();

	public List<? extends TaskKey> getTaskOptions() {
		return Collections.emptyList();
	}

	public List<? extends FieldTag> getFieldTags() {
		return Collections.emptyList();
	}

	public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
		return Collections.emptyList();
	}

	public List<NotebookExperimentKey> getNotebookExperimentKey() {
		return Collections.emptyList();
	}

	public List<StepKey> getStepKeys() {
		return Collections.emptyList();
	}

	public List<ProtocolKey> getProtocolKeys() {
		return Collections.emptyList();
	}
}
