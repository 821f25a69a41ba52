/*
 * Defines the Receiving Storage tag for a workflow builder, returning its name, help text,
 * category, one plugin class name and HTML documentation from a classpath resource. Its single
 * task option is a static TaskKey, and a static block registers valid task types for it only under
 * the STORAGE task set.
 */
package com.renlavex.tags.receiving;

import com.renlavex.plugin.workflows.receiving.ReceivingStorageSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class ReceivingStorageTag extends AbstractTag
{
	@Override
	public String getTagName()
	{
		return "Receiving Storage";
	}
	@Override
	public String getWorkflowBuilderHelpText()
	{
		return "It is meant for building a receiving workflow.  "
				+ "Samples will be attached here for storage, and this will enforce that they must be stored on submit.";
	}
	@Override
	public String getCategory()
	{
		return "Receiving";
	}

	@Override
	public List<String> getPluginNames()
	{
		// Built from the plugin class itself, so moving or renaming that class changes this string
		// with it.
		return Arrays.asList(ReceivingStorageSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation()
	{
		try
		{
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/receiving/doc/ReceivingStorageTag.html"));
		}
		catch (Exception e)
		{
			// Any exception from loading or reading the resource gives this fallback text.
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/**
	 * The pattern needs whitespace between the two words, so 'RECEIVING STORAGE' fits but
	 * 'RECEIVINGSTORAGE' does not.
	 */
	@Override
	public List<TaskKey> getTaskOptions()
	{	return Arrays.asList(RECEIVING_STORAGE);
	}

	/*** Task Options  ***/
	public static final TaskKey RECEIVING_STORAGE = new TaskKey(Pattern.compile("\\s*RECEIVING\\s+STORAGE\\s*"),
			new String[] { "RECEIVING STORAGE" });

	/**
	 * Must follow the field declaration so the field is set before this block runs.
	 */
	static
	{
		/*** Valid Task Types for the Task Options  ***/
		RECEIVING_STORAGE.addValidWfBldrTaskType(TaskSetType.STORAGE, EnumSet.of(TaskType.ALL));
	}
}
