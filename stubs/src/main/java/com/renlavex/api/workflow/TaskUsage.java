/* Stand-in for the LIMS server API (not the real one): a task's place in its running workflow: its id and the tasks that enable it (the tasks it depends on). */
package com.renlavex.api.workflow;

import java.util.ArrayList;
import java.util.List;

public class TaskUsage {
	private final ActiveTask activeTask;

	TaskUsage(ActiveTask activeTask) {
		this.activeTask = activeTask;
	}

	public Long getTaskUsageId() {
		return activeTask.getActiveTaskId();
	}

	/** The ids of the tasks that enable this one. */
	public List<Long> getTaskEnablerList() {
		List<Long> ids = new ArrayList<>();
		activeTask.getDependencies().forEach(t -> ids.add(t.getActiveTaskId()));
		return ids;
	}

	public void removeAllTaskEnablers() {
		activeTask.getDependencies().clear();
	}

	/** Makes the task of the workflow with this id an enabler of this one. */
	public void addTaskEnabler(Long taskUsageId) {
		for (ActiveTask t : activeTask.activeWorkflow().getActiveTaskList()) {
			if (t.getActiveTaskId() == taskUsageId && !activeTask.getDependencies().contains(t)) {
				activeTask.getDependencies().add(t);
			}
		}
	}
}
