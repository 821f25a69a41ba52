/* Stand-in for the maker's plugin utilities (not the real library): work on the tasks of the active workflow. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class TaskUtilManager {
	/** Task status names; a status number is its position here. */
	public static final String[] STATUS_STRINGS = { "DISABLED", "READY", "COMPLETE", "FORCEDISABLED", "FORCEREADY" };

	private final ManagerContext managerContext;

	public TaskUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	public static void completeWorkflow(ActiveWorkflow activeWorkflow) throws RemoteException {
		activeWorkflow.setStatus(ActiveWorkflow.COMPLETE);
	}

	public static ActiveTask getLastActiveTask(ActiveWorkflow activeWorkflow) {
		List<ActiveTask> tasks = activeWorkflow.getActiveTaskList();
		return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
	}

	/** Takes the records off the active task. */
	public void removeRecordsFromTask(List<DataRecord> records) throws RemoteException {
		managerContext.getActiveTask().removeAttachedDataRecords(records);
	}

	/**
	 * The tasks whose option ofThisKey holds the value stop waiting for their tasks and wait instead
	 * for the tasks whose option toThisKey holds it; a task all of whose new tasks are complete is
	 * ready.
	 */
	public void changeDependenciesWithTaskOptions(String value, String ofThisKey, String toThisKey) throws RemoteException {
		List<ActiveTask> tasks = managerContext.getActiveWorkflow().getActiveTaskList();
		List<ActiveTask> targets = new ArrayList<>();
		for (ActiveTask task : tasks) {
			if (value.equals(task.getTask().getTaskOptions().get(toThisKey))) {
				targets.add(task);
			}
		}
		for (ActiveTask task : tasks) {
			if (value.equals(task.getTask().getTaskOptions().get(ofThisKey))) {
				task.getDependencies().clear();
				task.getDependencies().addAll(targets);
				if (task.getStatus() != ActiveTask.COMPLETE) {
					boolean ready = targets.stream().allMatch(t -> t.getStatus() == ActiveTask.COMPLETE);
					task.setStatus(ready ? ActiveTask.READY : ActiveTask.DISABLED);
				}
			}
		}
	}
}
