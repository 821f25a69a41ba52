/*
 * Defines the Remove Rejected Samples tag for a workflow builder, in the Task Attachments
 * category, naming one plugin class and reading HTML documentation from a classpath resource. Its
 * one task option gets no task-type registrations in this class.
 */
package com.renlavex.tags.receiving.taskattachments;

import com.renlavex.plugin.workflows.receiving.RemoveRejectedSamplesOnSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RemoveRejectedSamplesTag extends AbstractTag
{
	@Override
	public String getTagName()
	{
		return "Remove Rejected Samples";
	}

	@Override
	public String getWorkflowBuilderHelpText()
	{
		return "If Sample Receipt Status == Rejected, Sample will be removed from the workflow.";
	}

	@Override
	public String getCategory()
	{
		return "Task Attachments";
	}

	@Override
	public List<String> getPluginNames()
	{
		return Arrays.asList(RemoveRejectedSamplesOnSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation()
	{
		try
		{
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/receiving/taskattachments/doc/RemoveRejectedSamplesTag.html"));
		}
		catch (Exception e)
		{
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions()
	{	return Arrays.asList(REMOVE_REJECTED_SAMPLES);
	}

	/**
	 * Leading and trailing '.*' with DOTALL let the phrase sit inside longer text across line
	 * breaks, and '\s*' lets the words touch, so 'Step 2:\nREMOVEREJECTED SAMPLES now' fits.
	 */
	public static final TaskKey REMOVE_REJECTED_SAMPLES = new TaskKey(Pattern.compile(".*\\s*REMOVE\\s*REJECTED\\s*SAMPLES\\s*.*", Pattern.DOTALL),
			new String[] { "REMOVE REJECTED SAMPLES" });

}
