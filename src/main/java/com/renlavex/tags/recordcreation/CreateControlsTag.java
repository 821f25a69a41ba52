/*
 * Declares the Create Controls workflow tag. It gives its name, help text, category, single plugin
 * class name and bundled documentation. A static block allows every task type under every task set
 * type for its one key, and another attaches one value marker. That marker captures the whole
 * value, so the option's value text reaches whoever reads the group unchanged.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.plugin.workflows.controls.CreateControlsEntry;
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

public class CreateControlsTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Create Controls";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "It will create controls under the workflows experiment batch. It does not create wells and assumes we are to create samples. It only creates one control of each type if the task option type (POSITIVE or NEGATIVE) is there for that type";
	}

	@Override
	public String getCategory() {
		return "Record Creation";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(CreateControlsEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// The resource path starts at the classpath root, not at this class's package.
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/recordcreation/doc/CreateControlsTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(CREATE_CONTROLS);
	}

	/**
	 * The key needs at least one whitespace character between CREATE and CONTROLS;
	 * "CREATECONTROLS" does not fit.
	 */
	public static final TaskKey CREATE_CONTROLS = new TaskKey(Pattern.compile("\\s*CREATE\\s+CONTROLS\\s*"), "CREATE CONTROLS");
	static {
		CREATE_CONTROLS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

	/**
	 * Group 1 is the entire value; an empty value does not match, and without DOTALL a value that
	 * contains a line break does not match as a whole. POSITIVE, NEGATIVE and OTHER are the listed
	 * options.
	 */
	public static final TagValue CONTROL_TYPE = new TagValue(Pattern.compile("(.+)"), "POSITIVE", "NEGATIVE", "OTHER");

	static {
		CREATE_CONTROLS.addTagValues(Arrays.asList(CONTROL_TYPE));
	}
}
