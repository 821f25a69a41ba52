/* Stand-in for the maker's tag library: a task option key of a tag. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TaskKeyImpl extends AbstractTagComponent implements TaskKey {

	/** Task types the workflow builder offers this key on, per task set. */
	private final Map<TaskSetType, EnumSet<TaskType>> validWfBldrTaskTypes = new EnumMap<>(TaskSetType.class);

	public TaskKeyImpl(Pattern regex, String... permutations) {
		super(regex, permutations);
	}

	@Override
	public void addTagValues(List<? extends TagValue> tagValues) {
		registerTagValues(tagValues);
	}

	@Override
	public void addValidWfBldrTaskType(TaskSetType taskSetType, EnumSet<TaskType> taskTypes) {
		EnumSet<TaskType> types = validWfBldrTaskTypes.computeIfAbsent(taskSetType, k -> EnumSet.noneOf(TaskType.class));
		if (taskTypes != null) {
			types.addAll(taskTypes);
		}
	}

	/** The same pattern and display strings as a step key, for looking the option up on a step. */
	public StepKey toStepKey() {
		return new StepKeyImpl(null, getRegex(), false, getPermutations().toArray(new String[0]));
	}
}
