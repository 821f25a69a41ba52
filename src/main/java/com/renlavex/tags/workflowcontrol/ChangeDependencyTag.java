/*
 * Registers the "Change Dependency" workflow tag: three task option keys, each accepting the
 * TRANSFER value, plus the name, help text, category, documentation and the two plugin classes
 * tied to the tag. The keys are built and configured in static blocks when the class is first
 * loaded, so every instance hands out the same shared TaskKey objects from getTaskOptions. As the
 * help text describes, the value of the SUBMIT key selects which "OF THIS" tasks lose their
 * current dependencies and which "TO THIS" tasks they come to depend on instead.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.ChangeDependencySubmit;
import com.renlavex.plugin.workflows.process.TransferWorkflow;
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

/**
 * Change dependency tag class
 *
 */
public class ChangeDependencyTag extends AbstractTag {

	/**
	 * Get the Tag Name
	 */
	@Override
	public String getTagName() {
		return "Change Dependency";
	}

	/**
	 * Get Workflow Builder Help Text
	 */
	@Override
	public String getWorkflowBuilderHelpText() {
		// Each \\\" in the source becomes a backslash followed by a quote in the returned text, so
		// the quotes reach the reader in escaped form.
		return "This tag is used to launch the plugin that changes task dependencies in the workflow on submit. "
				+ "When the task containing this task option is submitted, the value from the task option will be used to identify the tasks that should be affected. "
				+ "Tasks in the workflow that contain the task option key \\\"CHANGE DEPENDENCY OF THIS\\\" with a value that matches the \\\"CHANGE DEPENDENCY SUBMIT\\\" task option value will have their current task dependencies removed and replaced with the new dependencies. "
				+ "The tasks will become dependent instead on tasks that have the task option key \\\"CHANGE DEPENDENCY TO THIS\\\" with a value that also matches.";
	}

	/**
	 * Get the Category
	 */
	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	/**
	 * Get the Plugin Name
	 */
	@Override
	public List<String> getPluginNames() {
		// Both plugins are named by canonical class name in a fixed-size list, so callers cannot
		// add or remove entries.
		return Arrays.asList( ChangeDependencySubmit.class.getCanonicalName(), TransferWorkflow.class.getCanonicalName());
	}

	/**
	 * Get the Tag Documentation
	 */
	@Override
	public String getTagDocumentation() {
		try {
			// The HTML is read from the classpath. Any Exception while locating or reading it is
			// caught and replaced by a placeholder string, so a missing document never makes this
			// method throw an Exception.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/ChangeDependencyTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/**
	 * Get the Task Options
	 */
	@Override
	public List<TaskKey> getTaskOptions() {
		// Arrays.asList returns a fixed-size list over the three shared constants; calling add or
		// remove on it throws UnsupportedOperationException.
		return Arrays.asList(CHANGE_DEPENDENCY_SUBMIT, CHANGE_DEPENDENCY_OF_THIS, CHANGE_DEPENDENCY_TO_THIS);
	}

	/**
	 * Change dependency submit
	 */
	public static final TaskKey CHANGE_DEPENDENCY_SUBMIT = new TaskKey(
			Pattern.compile("\\s*CHANGE\\s+DEPENDENCY\\s+SUBMIT\\s*"),
			new String[] { "CHANGE DEPENDENCY SUBMIT" }
	);

	static {
		// The key patterns allow any whitespace run between and around the words, so "  CHANGE
		// DEPENDENCY SUBMIT " still fits the pattern.
		CHANGE_DEPENDENCY_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

	/**
	 * Change dependency of this
	 */
	public static final TaskKey CHANGE_DEPENDENCY_OF_THIS = new TaskKey(
			Pattern.compile("\\s*CHANGE\\s+DEPENDENCY\\s+OF\\s+THIS\\s*"),
			new String[] { "CHANGE DEPENDENCY OF THIS" }
	);

	static {
		CHANGE_DEPENDENCY_OF_THIS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

	/**
	 * Change dependency to this
	 */
	public static final TaskKey CHANGE_DEPENDENCY_TO_THIS = new TaskKey(
			Pattern.compile("\\s*CHANGE\\s+DEPENDENCY\\s+TO\\s+THIS\\s*"),
			new String[] { "CHANGE DEPENDENCY TO THIS" }
	);

	static {
		CHANGE_DEPENDENCY_TO_THIS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

	/**
	 * Tag value
	 */
	public static final TagValue TRANSFER = new TagValue(
			Pattern.compile("TRANSFER"),
			new String[] { "TRANSFER" }
	);

	static {
		// This block must come after the TRANSFER declaration. Static initializers run in source
		// order, so placed earlier it would attach a null value to all three keys.
		CHANGE_DEPENDENCY_SUBMIT.addTagValues(Arrays.asList(TRANSFER));
		CHANGE_DEPENDENCY_OF_THIS.addTagValues(Arrays.asList(TRANSFER));
		CHANGE_DEPENDENCY_TO_THIS.addTagValues(Arrays.asList(TRANSFER));
	}

}
