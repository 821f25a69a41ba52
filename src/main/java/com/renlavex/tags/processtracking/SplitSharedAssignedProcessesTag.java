/*
 * Declares a Process Tracking workflow-builder tag tied to the SplitSharedAssignedProcesses
 * plugin, with a single task option. The getters give the framework its name, help text, category,
 * plugin list and classpath HTML documentation. The static block builds the option's matching
 * pattern and limits where the option may be placed.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.SplitSharedAssignedProcesses;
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

public class SplitSharedAssignedProcessesTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Split Shared Assigned Processes";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Copies any assigned processes that is shared between multiple samples";
	}

	@Override
	public String getCategory() {
		return "Process Tracking";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(SplitSharedAssignedProcesses.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// Any exception from locating or reading the resource gives placeholder markup instead
			// of propagating to the caller.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
					"com/renlavex/tags/processtracking/doc/SplitSharedAssignedProcessesTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(SPLIT_SHARED_ASSIGNED_PROCESSES);
	}

	// TASK OPTIONS
	public static final TaskKey SPLIT_SHARED_ASSIGNED_PROCESSES;

	static {
		// The pattern is case-sensitive, with optional whitespace around it. Each gap between
		// words needs one or more whitespace characters.
		SPLIT_SHARED_ASSIGNED_PROCESSES = new TaskKey(Pattern.compile("\\s*SPLIT\\s+SHARED\\s+ASSIGNED\\s+PROCESSES\\s*"),
				"SPLIT SHARED ASSIGNED PROCESSES");
		// The option is valid only on aliquot task sets, and there only for data-collection tasks,
		// unlike the ALL/ALL registration used for return points.
		SPLIT_SHARED_ASSIGNED_PROCESSES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
	}


}
