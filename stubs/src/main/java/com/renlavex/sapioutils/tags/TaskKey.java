/* Stand-in for the maker's tag library: a task option key; the matching lives in the exemplar TaskKeyImpl. */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.EnumSet;
import java.util.regex.Pattern;

public class TaskKey extends TaskKeyImpl {

	public TaskKey(Pattern regex, String... permutations) {
		super(regex, permutations);
	}

	/** Records the task types with this library's enums, converted by name to the exemplar ones. */
	public void addValidWfBldrTaskType(TaskSetType taskSetType, EnumSet<TaskType> taskTypes) {
		EnumSet<com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType> types =
				EnumSet.noneOf(com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType.class);
		if (taskTypes != null) {
			for (TaskType taskType : taskTypes) {
				types.add(com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType.valueOf(taskType.name()));
			}
		}
		addValidWfBldrTaskType(com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType.valueOf(taskSetType.name()), types);
	}
}
