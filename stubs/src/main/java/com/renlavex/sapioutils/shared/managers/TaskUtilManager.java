/* Stand-in for the maker's plugin utilities (not the real library): work on the tasks of the active workflow. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
		removeRecordsFromTask(managerContext.getActiveTask(), records);
	}

	/**
	 * The tasks whose option ofThisKey holds the value stop waiting for their tasks and wait instead
	 * for the tasks whose option toThisKey holds it; a task all of whose new tasks are complete is
	 * ready.
	 */
	public void changeDependenciesWithTaskOptions(String value, String ofThisKey, String toThisKey) throws RemoteException {
		changeDependenciesWithTaskOptions(value, ofThisKey, toThisKey, managerContext.getActiveWorkflow());
	}

	/** The same among the tasks of the given workflow. */
	public void changeDependenciesWithTaskOptions(String value, String ofThisKey, String toThisKey, ActiveWorkflow activeWorkflow)
			throws RemoteException {
		List<ActiveTask> tasks = activeWorkflow.getActiveTaskList();
		List<ActiveTask> targets = new ArrayList<>();
		for (ActiveTask task : tasks) {
			if (value.equals(task.getTask().options().get(toThisKey))) {
				targets.add(task);
			}
		}
		for (ActiveTask task : tasks) {
			if (value.equals(task.getTask().options().get(ofThisKey))) {
				task.getDependencies().clear();
				task.getDependencies().addAll(targets);
				if (task.getStatus() != ActiveTask.COMPLETE) {
					boolean ready = targets.stream().allMatch(t -> t.getStatus() == ActiveTask.COMPLETE);
					task.setStatus(ready ? ActiveTask.READY : ActiveTask.DISABLED);
				}
			}
		}
	}

	/**
	 * The samples of a task: its attached samples; else the sample parents of its attached records;
	 * else (nothing attached yet) the samples of the nearest task before it that has some.
	 */
	public List<DataRecord> getSamplesFromTask(ActiveTask task) throws RemoteException {
		for (ActiveTask t = task; t != null; t = managerContext.getActiveWorkflow().getPrev(t)) {
			List<DataRecord> attached = t.getAttachedDataRecords(managerContext.getUser());
			if (attached.isEmpty()) {
				continue;
			}
			Set<DataRecord> samples = new LinkedHashSet<>();
			for (DataRecord r : attached) {
				if ("Sample".equalsIgnoreCase(r.getDataTypeName())) {
					samples.add(r);
				}
			}
			if (samples.isEmpty()) {
				for (DataRecord r : attached) {
					samples.addAll(r.getParentsOfType("Sample", managerContext.getUser()));
				}
			}
			return new ArrayList<>(samples);
		}
		return new ArrayList<>();
	}

	/** Attaches the records to the active task. */
	public void attachRecordsToTask(List<DataRecord> records) {
		attachRecordsToTask(managerContext.getActiveTask(), records);
	}

	/** Attaches the records to every task of the active workflow for which the function says yes (records already there stay once). */
	public void attachRecordsToTasks(com.renlavex.sapioutils.shared.utilities.Function<ActiveTask, Boolean> function, List<DataRecord> records)
			throws com.renlavex.sapioutils.shared.utilities.Function.FunctionException {
		for (ActiveTask task : managerContext.getActiveWorkflow().getActiveTaskList()) {
			if (Boolean.TRUE.equals(function.performFunction(task))) {
				List<DataRecord> toAdd = new java.util.ArrayList<>(records);
				toAdd.removeAll(task.attached());
				task.addAttachedDataRecords(toAdd);
			}
		}
	}

	/** Takes the records with these ids off the active task. */
	public void removeTaskAttachments(List<Long> recordIds) throws RemoteException {
		removeTaskAttachments(managerContext.getActiveTask(), recordIds);
	}

	public static void attachRecordsToTask(ActiveTask task, List<DataRecord> records) {
		task.addAttachedDataRecords(records);
	}

	public static void removeTaskAttachments(ActiveTask task, List<Long> recordIds) throws RemoteException {
		for (Long id : recordIds) {
			task.removeTaskAttachment(id);
		}
	}

	/**
	 * The first task after the active one that has an option of the key whose value matches the tag
	 * value; null when there is none.
	 */
	public ActiveTask getSubsequentTaskWithOptionAndValue(TaskKey taskKey, TagValue tagValue) {
		ActiveWorkflow workflow = managerContext.getActiveWorkflow();
		for (ActiveTask t = workflow.getNext(managerContext.getActiveTask()); t != null; t = workflow.getNext(t)) {
			String value = TagUtilities.getTaskOptionValue(taskKey, t.getTask().options());
			if (value != null && tagValue.matches(value)) {
				return t;
			}
		}
		return null;
	}

	/** The active task, else the nearest task before it, that has an option whose key matches the pattern; null when none does. */
	public ActiveTask getPreviousTaskWithOption(java.util.regex.Pattern optionKeyPattern) {
		for (ActiveTask t = managerContext.getActiveTask(); t != null; t = managerContext.getActiveWorkflow().getPrev(t)) {
			if (hasOption(t, optionKeyPattern)) {
				return t;
			}
		}
		return null;
	}

	/** The active task, else the nearest task after it, that has an option whose key matches the pattern; null when none does. */
	public ActiveTask getSubsequentTaskWithOption(java.util.regex.Pattern optionKeyPattern) {
		for (ActiveTask t = managerContext.getActiveTask(); t != null; t = managerContext.getActiveWorkflow().getNext(t)) {
			if (hasOption(t, optionKeyPattern)) {
				return t;
			}
		}
		return null;
	}

	private static boolean hasOption(ActiveTask task, java.util.regex.Pattern optionKeyPattern) {
		return task.getTask().options().keySet().stream().anyMatch(k -> optionKeyPattern.matcher(k).matches());
	}

	/** The task of the active workflow with this name; null when there is none. */
	public ActiveTask getTask(String taskName) {
		for (ActiveTask t : managerContext.getActiveWorkflow().getActiveTaskList()) {
			if (t.getTaskName().equals(taskName)) {
				return t;
			}
		}
		return null;
	}

	/** Takes the records off the task. */
	public static void removeRecordsFromTask(ActiveTask task, List<DataRecord> records) {
		task.removeAttachedDataRecords(records);
	}

	public static ActiveTask getFirstActiveTask(ActiveWorkflow activeWorkflow) {
		List<ActiveTask> tasks = activeWorkflow.getActiveTaskList();
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	/** Whether one of the tag's task options is among the task's options. */
	public static boolean isTagInTask(ActiveTask task, Class<? extends com.renlavex.sapio.commons.exemplar.tag.AbstractTag> tagClass)
			throws RemoteException, InstantiationException, IllegalAccessException {
		return com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities.isTaskKeyInTask(com.renlavex.sapio.commons.exemplar.tag.support.TagManager.getTagInstance(tagClass), task.getTask().options());
	}

	public void disableTask(ActiveTask task, ActiveWorkflow activeWorkflow) {
		task.setStatus(ActiveTask.DISABLED);
	}

	/**
	 * The records of the data type attached to the tasks before the active one, nearest first
	 * (with the active task's own first when includeActive), each once.
	 */
	public List<DataRecord> getPrevAttachments(boolean includeActive, String dataTypeName) throws RemoteException {
		ActiveWorkflow activeWorkflow = managerContext.getActiveWorkflow();
		ActiveTask task = managerContext.getActiveTask();
		java.util.Set<DataRecord> records = new java.util.LinkedHashSet<>();
		if (includeActive) {
			records.addAll(task.getAttachedDataRecords(dataTypeName, managerContext.getUser()));
		}
		while ((task = activeWorkflow.getPrev(task)) != null) {
			records.addAll(task.getAttachedDataRecords(dataTypeName, managerContext.getUser()));
		}
		return new ArrayList<>(records);
	}

	/** The task's samples (as getSamplesFromTask(task) finds them), then those on the plates, each once. */
	public List<DataRecord> getSamplesFromTask(ActiveTask task, List<DataRecord> plates) throws RemoteException {
		java.util.Set<DataRecord> samples = new java.util.LinkedHashSet<>(getSamplesFromTask(task));
		for (DataRecord plate : plates) {
			samples.addAll(List.of(plate.getChildrenOfType("Sample", managerContext.getUser())));
		}
		return new ArrayList<>(samples);
	}

	/** Whether one of the task's option keys (else, with checkKeys false, one of their values) matches the pattern. */
	public static boolean hasTaskTags(ActiveTask task, boolean checkKeys, java.util.regex.Pattern pattern) throws RemoteException {
		for (java.util.Map.Entry<String, String> option : task.getTask().getTaskOptions().entrySet()) {
			String text = checkKeys ? option.getKey() : option.getValue();
			if (text != null && pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	public static void attachRecordToTask(ActiveTask task, DataRecord record) {
		attachRecordsToTask(task, List.of(record));
	}
}
