/* Stand-in for the maker's tag library: finding a tag's keys among the options of a task, entry or experiment. */
package com.renlavex.sapio.commons.exemplar.tag.support;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagComponent;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;

import java.util.Collection;
import java.util.Map;

/**
 * Options are maps of option key to option value. A key is present when one of the option keys
 * matches its pattern as a whole; the first such option (in the map's order) is the one used.
 */
public class TagUtilities {

	protected TagUtilities() {
	}

	public static boolean isTaskKeyInTask(TaskKey taskKey, Map<String, String> taskOptions) {
		return findOptionKey(taskKey, taskOptions) != null;
	}

	/** Whether any task option key of the tag is in the task options. */
	public static boolean isTaskKeyInTask(Class<? extends AbstractTag> tagClass, Map<String, String> taskOptions) throws InstantiationException, IllegalAccessException {
		return getTaskOptionKey(tagClass, taskOptions) != null;
	}

	/** The value of the first option whose key matches; null when none does. */
	public static String getTaskOptionValue(TaskKey taskKey, Map<String, String> taskOptions) {
		return valueOf(findOptionKey(taskKey, taskOptions), taskOptions);
	}

	/** The value of the first option matching any task option key of the tag; null when none does. */
	public static String getTaskOptionValue(Class<? extends AbstractTag> tagClass, Map<String, String> taskOptions) throws InstantiationException, IllegalAccessException {
		return getTaskOptionValue(TagManager.getTagInstance(tagClass), taskOptions);
	}

	/** Whether any task option key of the tag (an instance) is in the task options. */
	public static boolean isTaskKeyInTask(AbstractTag tag, Map<String, String> taskOptions) {
		return getTaskOptionKey(tag, taskOptions) != null;
	}

	/** The value of the first option matching any task option key of the tag; null when none does. */
	public static String getTaskOptionValue(AbstractTag tag, Map<String, String> taskOptions) {
		return valueOf(getTaskOptionKey(tag, taskOptions), taskOptions);
	}

	/** The first option key that matches; null when none does. */
	public static String getTaskOptionKey(TaskKey taskKey, Map<String, String> taskOptions) {
		return findOptionKey(taskKey, taskOptions);
	}

	/** The first option key matching any task option key of the tag, tried in the tag's order; null when none does. */
	public static String getTaskOptionKey(Class<? extends AbstractTag> tagClass, Map<String, String> taskOptions) throws InstantiationException, IllegalAccessException {
		return getTaskOptionKey(TagManager.getTagInstance(tagClass), taskOptions);
	}

	private static String getTaskOptionKey(AbstractTag tag, Map<String, String> taskOptions) {
		for (TaskKey taskKey : tag.getTaskOptions()) {
			String optionKey = findOptionKey(taskKey, taskOptions);
			if (optionKey != null) {
				return optionKey;
			}
		}
		return null;
	}

	public static boolean isExperimentEntryKeyInEntry(NotebookExperimentEntryKey entryKey, Map<String, String> entryOptions) {
		return findOptionKey(entryKey, entryOptions) != null;
	}

	/** The value of the first entry option whose key matches; null when none does. */
	public static String getExperimentEntryOptionValue(NotebookExperimentEntryKey entryKey, Map<String, String> entryOptions) {
		return valueOf(findOptionKey(entryKey, entryOptions), entryOptions);
	}

	/** The first option key of the experiment's entry that matches; null when none does. */
	public static String getExperimentEntryOptionKey(NotebookExperimentEntryKey entryKey,
			com.renlavex.api.eln.notebookexperiment.NotebookExperiment experiment, com.renlavex.api.eln.experimententry.ExperimentEntry entry,
			com.renlavex.api.user.User user) throws java.rmi.RemoteException {
		return findOptionKey(entryKey, experiment.getEntryOptions(entry, user));
	}

	/** The value of the first option of the experiment's entry whose key matches; null when none does. */
	public static String getExperimentEntryOptionValue(com.renlavex.api.eln.notebookexperiment.NotebookExperiment experiment,
			com.renlavex.api.eln.experimententry.ExperimentEntry entry, com.renlavex.api.user.User user, NotebookExperimentEntryKey entryKey)
			throws java.rmi.RemoteException {
		return getExperimentEntryOptionValue(entryKey, experiment.getEntryOptions(entry, user));
	}

	public static boolean isNotebookExperimentKeyInExperiment(NotebookExperimentKey experimentKey, Map<String, String> experimentOptions) {
		return findOptionKey(experimentKey, experimentOptions) != null;
	}

	/** The value of the first experiment option whose key matches; null when none does. */
	public static String getNotebookExperimentOptionValue(NotebookExperimentKey experimentKey, Map<String, String> experimentOptions) {
		return valueOf(findOptionKey(experimentKey, experimentOptions), experimentOptions);
	}

	/** The value of the step's first option whose key matches the task key; null when none does. */
	public static String getOptionValueFromStep(TaskKey taskKey, com.renlavex.sapio.commons.exemplar.procedural.elements.Step step) {
		return valueOf(findOptionKey(taskKey, step.getOptions()), step.getOptions());
	}

	/** Whether the text as a whole matches the pattern of any of the components. */
	public static boolean containsMatchingTagComponent(Collection<? extends TagComponent> components, String text) {
		if (components == null || text == null) {
			return false;
		}
		for (TagComponent component : components) {
			if (component.matches(text)) {
				return true;
			}
		}
		return false;
	}

	/** The first option key that the component matches; null when none does or there are no options. */
	protected static String findOptionKey(TagComponent component, Map<String, String> options) {
		if (component == null || options == null) {
			return null;
		}
		for (String optionKey : options.keySet()) {
			if (component.matches(optionKey)) {
				return optionKey;
			}
		}
		return null;
	}

	protected static String valueOf(String optionKey, Map<String, String> options) {
		return optionKey == null ? null : options.get(optionKey);
	}
}
