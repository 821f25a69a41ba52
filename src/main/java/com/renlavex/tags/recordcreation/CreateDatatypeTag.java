/*
 * Declares the Create Datatype workflow tag. It shares its plugin class with the Create tag but
 * has its own key and value pattern. The key allows only plugin tasks. The value pattern splits an
 * option value into optional IN, GROUP, BY, NAME and AS parts, followed by a required pipe and the
 * text after it.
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

public class CreateDatatypeTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Create Datatype";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Used to create a data record of type specified in the tag option value. This tag is very similar to the tag CREATE with the exception that it creates a data type specified in the tag value field rather than a data type designated for the current task type.";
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
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/recordcreation/doc/CreateDatatypeTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(CREATE_DATATYPE);
	}

	/**
	 * Unlike the whitespace-tolerant keys elsewhere, the spacing here is fixed and the trailing
	 * number is optional. "CREATE DATATYPE 3" gives group 1 as "3", while "CREATE DATATYPE" leaves
	 * group 1 null.
	 */
	public static final TaskKey CREATE_DATATYPE = new TaskKey(Pattern.compile("CREATE DATATYPE ?(\\d+)?"), "CREATE DATATYPE");
	static {
		CREATE_DATATYPE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.PLUGIN));
	}

	/**
	 * Everything before the pipe is optional, but the pipe itself must be present. Groups run
	 * IN(1), GROUP(2), BY(3), NAME(4), AS(5) and the after-pipe text(6). For "NAME Foo | Sample",
	 * group 4 is "Foo" and group 6 is "Sample". Unlike the Create tag, a BY word must be followed
	 * by a space.
	 */
	public static final TagValue CREATE_DATATYPE_VALUE = new TagValue(Pattern.compile("^(?:(?:IN (.+?(?=[( BY)( NAME)])?))?(GROUP)?(?: BY (\\w+) )?)?(?:NAME (\\w+)(?: AS (.+?))?)? ?\\| ?(.*)$"), "::IN  BY NAMEGROUP: BY w: NAME w: AS ");

	static {
		CREATE_DATATYPE.addTagValues(Arrays.asList(CREATE_DATATYPE_VALUE));
	}
}
