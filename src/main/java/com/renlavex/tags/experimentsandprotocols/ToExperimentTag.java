/*
 * Declares the "To Experiment" workflow tag, which names one submit plugin by class and exposes
 * one task key whose pattern captures a data type name. A static block registers that key for
 * every task set type and task type when the class loads. Documentation is read from a classpath
 * HTML resource, falling back to a placeholder.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.ToExperimentTaskTagOnSubmit;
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

public class ToExperimentTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "To Experiment";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "It causes attached records of the specified data type to be added as children of the workflow's experiment record.";
	}

	@Override
	public String getCategory() {
		return "Experiments and Protocols";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(ToExperimentTaskTagOnSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager
					.extractTextFromInputStream(
							ResourceLoader.getResourceStream(this.getClass(),
									"com/renlavex/tags/experimentsandprotocols/doc/ToExperimentTag.html"));
		} catch (Exception e) {
			// documentation resource unavailable, fall through to the placeholder
		}
		return "<b>NOT IMPLEMENTED</b>";
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(TO_EXPERIMENT);
	}

	/**
	 * The greedy group captures everything before the trailing " TO EXPERIMENT", so "SAMPLE TO
	 * EXPERIMENT" yields "SAMPLE"; the second argument shows the expected form with DataTypeName
	 * in place of the type.
	 */
	public final static TaskKey TO_EXPERIMENT = new TaskKey(Pattern.compile("(.*) TO EXPERIMENT"),
			"DataTypeName TO EXPERIMENT");
	static {
		TO_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

}
