/*
 * Declares the Create workflow tag, which runs through the same plugin class as Create Datatype.
 * It gives its name, help text, category and bundled documentation, and exposes one key that is
 * valid only for plugin tasks. A static block attaches one value pattern. That pattern reads
 * optional IN, GROUP, BY, NAME and AS parts, and unlike the Create Datatype pattern it has no
 * pipe.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.plugin.workflows.CreateOnEntry;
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

public class CreateTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Create";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag causes a plugin to run on entry to create a single record of the task input data type and attach it to the task. The task option key can include a space followed by an integer to indicate the number of records to create if more than one is desired. The task option value provides the ability to include one or more parameters to add some more functionality.";
	}

	@Override
	public String getCategory() {
		return "Record Creation";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(CreateOnEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/recordcreation/doc/CreateTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(CREATE_TAG);
	}

	/**
	 * The spacing is fixed and the number is optional. "CREATE 5" gives group 1 as "5", "CREATE"
	 * leaves it null, and "CREATE  5" does not fit.
	 */
	public static final TaskKey CREATE_TAG = new TaskKey(Pattern.compile("CREATE(?: (\\d+))?"), "CREATE TAG");
	static {
		CREATE_TAG.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.PLUGIN));
	}

	/**
	 * Every part is optional, so an empty value also matches. For "GROUP BY Plate", group 2 is
	 * "GROUP" and group 3 is "Plate". For "NAME Foo AS Bar Baz", the $ anchor pushes the lazy AS
	 * group out to "Bar Baz", with "Foo" in group 4.
	 */
	public static final TagValue CREATE_VALUE = new TagValue(Pattern.compile("^(?:(?:IN (.+?(?=[( BY)( NAME)])?))?(GROUP)?(?: BY (\\w+))?)?(?: ?NAME (\\w+)(?: AS (.+?))?)?$"), "::IN  BY NAMEGROUP: BY w: NAME w: AS ");

	static {
		CREATE_TAG.addTagValues(Arrays.asList(CREATE_VALUE));
	}
}
