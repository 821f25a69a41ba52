/*
 * Registers a workflow-control tag that names one plugin class and exposes a single task option
 * key; static setup marks that key valid for every task set type and task type, and documentation
 * comes from a classpath HTML page with a fallback.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.NoTaskReSubmit;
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
 * This tag will disable an ability to submit a
 * task after it has already been completed.
 * 
 * Usage:
 * <table border="1">
 * <tr><td>NO TASK RESUBMIT</td><td>[Optional menu]</td></tr>
 * </table>
 */
public class NoTaskResubmitTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "No Task Resubmit";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag will disable an ability to submit a " +
				"task after it has already been completed.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(NoTaskReSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// Any Exception from locating or reading the resource is caught and replaced by the
			// placeholder below, so none reaches callers.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/workflowcontrol/doc/NoTaskResubmitTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(NO_TASK_RESUBMIT);
	}
	
	/**
	 * Extra or repeated whitespace is accepted, e.g. "NO  TASK RESUBMIT", but a missing gap such
	 * as "NO TASKRESUBMIT" is not.
	 */
	public final static TaskKey NO_TASK_RESUBMIT = new TaskKey(Pattern.compile("\\s*NO\\s+TASK\\s+RESUBMIT\\s*"), new String[]{"NO TASK RESUBMIT"});
	static {
		// This must follow the field declaration, because static initializers execute in source
		// order.
		NO_TASK_RESUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}
}
