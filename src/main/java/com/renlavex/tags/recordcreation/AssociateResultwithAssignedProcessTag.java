/*
 * Defines the Associate Result with Assigned Process tag for a workflow builder, in the Record
 * Creation category, with HTML documentation read from a classpath resource and one task option.
 * No plugin class is named, and no task types are registered for the option in this class.
 */
package com.renlavex.tags.recordcreation;

import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AssociateResultwithAssignedProcessTag extends AbstractTag
{
	@Override
	public String getTagName()
	{
		return "Associate Result with Assigned Process";
	}
	@Override
	public String getWorkflowBuilderHelpText()
	{
		return "Generate the Assigned Process Result Link (HVDT) records that link the test result records "
				+ "to relevant Assigned Process";
	}
	@Override
	public String getCategory()
	{
		return "Record Creation";
	}

	@Override
	public List<String> getPluginNames()
	{
		// A new empty list, so this tag names no plugin.
		return new ArrayList<>();
	}

	@Override
	public String getTagDocumentation()
	{
		try
		{
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/recordcreation/doc/AssociateResultwithAssignedProcessTag.html"));
		}
		catch (Exception e)
		{
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/**
	 * The option's pattern uses '\s*' between words, so both 'ASSOCIATE RESULT WITH ASSIGNED
	 * PROCESS' and 'ASSOCIATERESULTWITHASSIGNEDPROCESS' fit.
	 */
	@Override
	public List<TaskKey> getTaskOptions()
	{	return Arrays.asList(ASSOCIATE_RESULT_WITH_ASSIGNED_PROCESS);
	}

	/*** Task Options  ***/
	public static final TaskKey ASSOCIATE_RESULT_WITH_ASSIGNED_PROCESS = new TaskKey(Pattern.compile("\\s*ASSOCIATE\\s*RESULT\\s*WITH\\s*ASSIGNED\\s*PROCESS\\s*", Pattern.DOTALL),
			new String[] { "ASSOCIATE RESULT WITH ASSIGNED PROCESS" });

}
