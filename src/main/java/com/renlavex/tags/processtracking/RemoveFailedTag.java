/*
 * Binds the REMOVE FAILED ON ENTRY task option to the RemoveFailedEntry plugin. The static block
 * limits the key to action and plugin tasks in any task set and attaches two values:
 * SPECIFY_FIELD_TO_MAP, which pulls a field name out of parentheses, and DATAFIELD_NAME, which
 * takes any text. getTaskOptions returns that configured key. getTagDocumentation falls back to
 * placeholder markup when the HTML resource can't be read.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.RemoveFailedEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class RemoveFailedTag extends AbstractTag {
	@Override
	public String getTagName() {
		return "Remove Failed";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return
				"This tag activates these actions:"
				+ " 1. If a data type is specified in the task option value,"
				+ " then the plugin will remove all failed records attached to the current task and that are of a specified data type."
				+ " 2. If a data type is not specified,"
				+ " then the plugin will remove all failed records attached to the current task that are of type Sample or Plate Well or both."
				+ " 3. If a plate is attached to the current task,"
				+ " and all wells on that plate are deemed failed and a data type is either not specified or the specified data type is Plate Well,"
				+ " then the attached plate will be removed.";
	}

	@Override
	public String getCategory() {
		return "Process Tracking";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(RemoveFailedEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/RemoveFailedTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(REMOVE_FAILED_ON_ENTRY);
	}

	public final static TaskKey REMOVE_FAILED_ON_ENTRY =
			new TaskKey(Pattern.compile("\\s*REMOVE\\s+FAILED\\s+ON\\s+ENTRY\\s*"),
					"REMOVE FAILED ON ENTRY");

	/**
	 * Group 1 captures the text inside the parentheses, which may not itself contain parentheses.
	 * "SPECIFY FIELD TO MAP (SampleId)" gives "SampleId", while "SPECIFY FIELD TO MAP ()" fails
	 * because at least one character is required.
	 */
	public final static TagValue SPECIFY_FIELD_TO_MAP =
			new TagValue(Pattern.compile(".* ?SPECIFY FIELD TO MAP ?\\(([^()]+)\\) ?.*"),
					" SPECIFY FIELD TO MAP  ");

	/**
	 * Accepts any non-empty text on one line, since . does not cross line breaks without DOTALL,
	 * and captures it whole in group 1.
	 */
	public final static TagValue DATAFIELD_NAME =
			new TagValue(Pattern.compile("(.+)"),
					"{dataFieldName}");

	static {
		// Unlike RemoveFailedSamplesOnEntryTag, this key is offered only on action and plugin
		// tasks.
		REMOVE_FAILED_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.PLUGIN));
		REMOVE_FAILED_ON_ENTRY.addTagValues(Arrays.asList(SPECIFY_FIELD_TO_MAP, DATAFIELD_NAME));
	}
}
