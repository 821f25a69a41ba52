package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.SetStatusSubmit;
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

/**
 * This tag causes other tasks to become FORCEDISABLED on
 * submit of this task.  
 * When this task is submitted, other tasks are found that
 * have the task option key "DISABLE THIS", and that have a 
 * task option value that matches that of the this task's
 * "DISABLE SUBMIT" task option.
 * Tasks that match this criteria will be marked FORCEDISABLED.
 * 
 * Usage:
 * <table border="1">
 * <tr><td>DISABLE SUBMIT</td><td>Value Required</td></tr>
 * <tr><td>DISABLE THIS</td><td>Value Required</td></tr>
 * </table>
 */
public class DisableTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Disable";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag causes other tasks to become FORCEDISABLED on " +
				"submit of this task. " +
				"When this task is submitted, other tasks are found that " +
				"have the task option key \\\"DISABLE THIS\\\", and that have a " +
				"task option value that matches that of the this task's " +
				"\\\"DISABLE SUBMIT\\\" task option. " +
				"Tasks that match this criteria will be marked FORCEDISABLED.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		// The status-setting plugin that marks the matched tasks on submit.
		return Arrays.asList(SetStatusSubmit.class.getCanonicalName());
	}

	/**
	 * A placeholder is returned if the HTML resource cannot be read.
	 */
	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/workflowcontrol/doc/DisableTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions() {
		// Both halves of the pairing are offered so builders can add either to a task.
		return Arrays.asList(DISABLE_SUBMIT, DISABLE_THIS);
	}
	
	/**
	 * Placed on the submitting task; its value names the group of tasks to mark FORCEDISABLED.
	 */
	public final static TaskKey DISABLE_SUBMIT = new TaskKey(Pattern.compile("\\s*DISABLE\\s+SUBMIT\\s*"), new String[]{"DISABLE SUBMIT"});
	static {
		DISABLE_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}
	
	/**
	 * Unlike DISABLE SUBMIT, this pattern is a literal with a single space and no surrounding
	 * whitespace allowance, so extra spaces will not match.
	 */
	public final static TaskKey DISABLE_THIS = new TaskKey(Pattern.compile("DISABLE THIS"), new String[]{"DISABLE THIS"});
	static {
		DISABLE_THIS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

}
