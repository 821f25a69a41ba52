/*
 * Defines the Finish Receiving tag for a workflow builder: name, help text, category, one plugin
 * class name, HTML documentation from a classpath resource, and one task option. That option is a
 * static TaskKey, and a static block then records which task types it accepts in each task set.
 */
package com.renlavex.tags.receiving;

import com.renlavex.plugin.workflows.receiving.FinishReceivingSubmit;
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

public class FinishReceivingTag extends AbstractTag
{
	@Override
	public String getTagName()
	{
		return "Finish Receiving";
	}
	@Override
	public String getWorkflowBuilderHelpText()
	{
		return "It is meant for building a receiving workflow.  It will handle updating samples' statuses based "
				+ "on the ReceiptStatus from the attached SampleReceipt records.";

	}
	@Override
	public String getCategory()
	{
		return "Receiving";
	}

	@Override
	public List<String> getPluginNames()
	{
		return Arrays.asList(FinishReceivingSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation()
	{
		try
		{
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/receiving/doc/FinishReceivingTag.html"));
		}
		catch (Exception e)
		{
			// Any exception while loading or reading the resource yields this placeholder instead
			// of failing.
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/**
	 * The option's pattern allows surrounding whitespace but needs some between the words, so '
	 * FINISH  RECEIVING' fits and 'FINISHRECEIVING' does not.
	 */
	@Override
	public List<TaskKey> getTaskOptions()
	{	return Arrays.asList(FINISH_RECEIVING);
	}

	/*** Task Options  ***/
	public static final TaskKey FINISH_RECEIVING = new TaskKey(Pattern.compile("\\s*FINISH\\s+RECEIVING\\s*"),
			new String[] { "FINISH RECEIVING" });

	/**
	 * Static initializers run in text order, so the field above is already set; moved before it,
	 * this block would see null.
	 */
	static
	{
		/*** Valid Task Types for the Task Options  ***/
		FINISH_RECEIVING.addValidWfBldrTaskType(TaskSetType.ALL,
				EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.INPUT_SELECTION, TaskType.INFORMATION,
						TaskType.PLUGIN));
		// Unlike ALL, which is limited to the five types above, these task sets accept every task
		// type.
		FINISH_RECEIVING.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.ALL));
		FINISH_RECEIVING.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
		FINISH_RECEIVING.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.ALL));
		FINISH_RECEIVING.addValidWfBldrTaskType(TaskSetType.STORAGE, EnumSet.of(TaskType.ALL));
	}
}
