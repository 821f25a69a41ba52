/*
 * Declares the "Close If Completed" tag: one task option key, valid for every task set and task
 * type, tied to the CloseIfCompleted plugin. According to its help text, that plugin closes the
 * workflow once every task is completed or disabled.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.process.CloseIfCompleted;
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
 * Implementation of AbstractTag for close if complete task option
 *
 */
public class CloseIfCompletedTag extends AbstractTag {

	/** CLOSE_IF_COMPLETED task option. */
	public static final TaskKey CLOSE_IF_COMPLETED = new TaskKey(Pattern.compile("CLOSE IF COMPLETED"), new String[] { "CLOSE IF COMPLETED" });
	static {
		// Configured in a static block, so the shared key is set up once at class load. Its
		// pattern spells out single literal spaces, with none of the \\s+ handling used by the
		// other keys in this package.
		CLOSE_IF_COMPLETED.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

	/** Get tag name. */
	@Override
	public String getTagName () {
		return "Close If Completed";
	}

	/** Get workflow builder help text. */
	@Override
	public String getWorkflowBuilderHelpText() {
		return "Triggers the closure of a Workflow if ALL tasks are Completed or disabled. ";
	}

	/** Get tag category. */
	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	/** Get plugin name. */
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(CloseIfCompleted.class.getCanonicalName());
	}

	/** Get tag documentation. */
	@Override
	public String getTagDocumentation() {
		try {
			// If the documentation resource cannot be found or read, the placeholder HTML is
			// returned instead of an exception.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/CloseIfCompletedTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/** Get task options. */
	@Override
	public List<TaskKey> getTaskOptions () {
		// The only task option, returned as a fixed-size list.
		return Arrays.asList(
				CLOSE_IF_COMPLETED
		);
	}

}
