/*
 * Declares the Create Temporary workflow tag. It lists two plugin classes, one named for task
 * entry and one for submit. Its one key is limited to plugin tasks. Four value patterns read a
 * leading part followed by MAP FROM, with an optional MATCH ON part, an optional CUSTOM REPORT
 * part, or both. A static block attaches all four patterns to the key.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.plugin.workflows.CreateTemporaryOnEntry;
import com.renlavex.plugin.workflows.CreateTemporaryOnSubmit;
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

public class CreateTemporaryTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Create Temporary";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag will create a temporary record of type specified in the tag value for every attached record type specified in the tag value. The new throw away records will get attached to the current task.";
	}

	@Override
	public String getCategory() {
		return "Record Creation";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(CreateTemporaryOnEntry.class.getCanonicalName(), CreateTemporaryOnSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/recordcreation/doc/CreateTemporaryTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(CREATE_TEMPORARY);
	}

	/**
	 * Whitespace is allowed around and between the words, as with the other spaced keys.
	 */
	public static final TaskKey CREATE_TEMPORARY = new TaskKey(Pattern.compile("\\s*CREATE\\s+TEMPORARY\\s*"), "CREATE TEMPORARY");
	static {
		CREATE_TEMPORARY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.PLUGIN));
	}

	/**
	 * The CUSTOM REPORT group is (.*) and may be empty, while the other three groups each need at
	 * least one character.
	 */
	public static final TagValue MAP_FROM_MATCH_ON_CUSTOM_REPORT = new TagValue(Pattern.compile("^(.+) ?MAP FROM ?(.+) ?MATCH ON ?(.+) ?CUSTOM REPORT ?(.*)$"), " MAP FROM  MATCH ON  CUSTOM REPORT ");

	/**
	 * Because "(.+)" is greedy and " ?" is optional, a group keeps the space before the next word.
	 * For example, "Sample MAP FROM Plate MATCH ON Id" gives "Sample ", "Plate " and "Id".
	 */
	public static final TagValue MAP_FROM_MATCH_ON = new TagValue(Pattern.compile("^(.+) ?MAP FROM ?(.+) ?MATCH ON ?(.+)$"), " MAP FROM  MATCH ON ");
	public static final TagValue MAP_FROM_CUSTOM_REPORT = new TagValue(Pattern.compile("^(.+) ?MAP FROM ?(.+) ?CUSTOM REPORT ?(.*)$"), " MAP FROM  CUSTOM REPORT ");
	/**
	 * Any value that fits one of the longer patterns also fits this one, with group 2 taking all
	 * the remaining text. "A MAP FROM B MATCH ON C" gives "B MATCH ON C".
	 */
	public static final TagValue MAP_FROM = new TagValue(Pattern.compile("^(.+) ?MAP FROM ?(.+)$"), " MAP FROM ");

	static {
		// The four patterns are handed to the key in this list order, shortest form first.
		CREATE_TEMPORARY.addTagValues(Arrays.asList(MAP_FROM, MAP_FROM_MATCH_ON, MAP_FROM_CUSTOM_REPORT, MAP_FROM_MATCH_ON_CUSTOM_REPORT));
	}
}
