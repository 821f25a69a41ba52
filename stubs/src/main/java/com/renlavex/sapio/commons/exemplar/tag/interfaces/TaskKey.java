/* Stand-in for the maker's tag library: a task option key of a tag. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;

import java.util.EnumSet;
import java.util.List;

/**
 * A task option key: matched against the option keys of a workflow task.
 */
public interface TaskKey extends TagComponent {

	/** Adds values that an option with this key may carry. */
	void addTagValues(List<? extends TagValue> tagValues);

	/** Records that the workflow builder offers this key on tasks of these types in this task set. */
	void addValidWfBldrTaskType(TaskSetType taskSetType, EnumSet<TaskType> taskTypes);
}
