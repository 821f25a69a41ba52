package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.AutorunNextTask;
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
 * This tag will automatically run the next task upon submission of the current task. 
 * If instead of running the immediate next task, a different task is to be run, the 
 * task to be run may be specified as an option value
 * 
 * Usage:
 * <table border="1">
 * <tr><td>AUTORUN NEXT TASK</td><td>[Optional menu]</td></tr>
 * </table>
 */
public class AutorunNextTaskTag extends AbstractTag{

	@Override
	public String getTagName() {
		return "Autorun Next Task";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag will automatically run the next task upon submission of the current task. If instead of " +
			"running the immediate next task, a different task is to be run, the task to be run may be specified as " +
			"an option value";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		// The plugin named here is the one that runs on submit.
		return Arrays.asList(AutorunNextTask.class.getCanonicalName());
	}

	/**
	 * If the bundled HTML cannot be read for any reason, a placeholder is shown instead of
	 * propagating the exception.
	 */
	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/workflowcontrol/doc/AutorunNextTaskTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(AUTORUN_NEXT_TASK);
	}
	
	/**
	 * The pattern tolerates surrounding whitespace and any run of spaces between words, so
	 * "AUTORUN   NEXT TASK" still matches; the string array holds the canonical spelling.
	 */
	public final static TaskKey AUTORUN_NEXT_TASK = new TaskKey(Pattern.compile("\\s*AUTORUN\\s+NEXT\\s+TASK\\s*"), new String[]{"AUTORUN NEXT TASK"});
	static {
		// Offered in the workflow builder for every task set and every task type.
		AUTORUN_NEXT_TASK.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}
	
}
