/*
 * Declares a Process Tracking workflow-builder tag that links one task option to the
 * ReturnPointAttach plugin. The framework reads the tag's name, help text, category, plugin list
 * and bundled HTML documentation from the getters. It recognises the option through a
 * whitespace-tolerant pattern that the static block builds once, when the class loads.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.attach.ReturnPointAttach;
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

public class ReturnPointsNotDisableTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Return Points Not Disable";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Task wont be disabled when tasks are being skipped for when all samples being reprocessed are starting at a later point.";
	}

	@Override
	public String getCategory() {
		return "Process Tracking";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(ReturnPointAttach.class.getCanonicalName());
	}
	
	public String getTagDocumentation() {
		try {
			// Any failure while finding or reading the bundled HTML, including a missing resource,
			// is caught, and placeholder markup is returned instead of an exception.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
					"com/renlavex/tags/processtracking/doc/ReturnPointsNotDisableTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		// The key is assigned in the static block at class load, so it is already set before any
		// instance can call this method.
		return Arrays.asList(RETURN_POINTS_NOT_DISABLE);
	}

	// TASK OPTIONS
	public static final TaskKey RETURN_POINTS_NOT_DISABLE;
	static {

		// The pattern has no flags, so it is case-sensitive. Each \s+ needs at least one
		// whitespace character, so a padded "RETURN  POINTS NOT DISABLE" fits but "RETURNPOINTS
		// NOT DISABLE" does not.
		RETURN_POINTS_NOT_DISABLE = new TaskKey(Pattern.compile("\\s*RETURN\\s+POINTS\\s+NOT\\s+DISABLE\\s*"),
				"RETURN POINTS NOT DISABLE");
		RETURN_POINTS_NOT_DISABLE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));

	}

}
