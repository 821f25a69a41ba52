/*
 * Stand-in for the maker's client plugin utilities (not the real library): the task option that
 * marks the task of a workflow the records taken from a work queue are attached to.
 */
package com.renlavex.sapioclientpluginutils.tags.workqueue;

import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AttachToTaskFromWorkqueueTag extends AbstractTag {
	public static final TaskKey ATTACH_TO_TASK_FROM_WORKQUEUE = new TaskKey(Pattern.compile("\\s*ATTACH\\s+TO\\s+THIS\\s+TASK\\s*"),
			"ATTACH TO THIS TASK");

	@Override
	public String getTagName() {
		return "Attach To Task From Workqueue";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "The records a workflow is launched with from a work queue are attached to this task.";
	}

	@Override
	public String getCategory() {
		return "Work Queue";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList();
	}

	@Override
	public String getTagDocumentation() {
		return getWorkflowBuilderHelpText();
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(ATTACH_TO_TASK_FROM_WORKQUEUE);
	}
}
