/* Stand-in for the LIMS server API (not the real server): a task of a workflow, with its options (key to value). */
package com.renlavex.api.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Task {
	private final long taskId;
	private final String taskName;
	private final String type;
	private final String dataTypeName;
	private final Map<String, String> taskOptions = new LinkedHashMap<>();
	private String longDesc = "";
	private final List<String> dataFieldNameList = new ArrayList<>();
	private String inputDataTypeName;

	public Task(long taskId, String taskName, String type, String dataTypeName, Map<String, String> taskOptions) {
		this.taskId = taskId;
		this.taskName = taskName;
		this.type = type;
		this.dataTypeName = dataTypeName;
		if (taskOptions != null) {
			this.taskOptions.putAll(taskOptions);
		}
	}

	/** A copy for an active workflow, whose option changes stay its own. */
	Task copy() {
		Task task = new Task(taskId, taskName, type, dataTypeName, taskOptions);
		task.longDesc = longDesc;
		task.dataFieldNameList.addAll(dataFieldNameList);
		task.inputDataTypeName = inputDataTypeName;
		return task;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	/** The number of the task's kind: its place in ActiveTask.TASK_TYPES (0 action, 1 plugin, 2 data collection, ...); -1 for another kind. */
	public int getType() {
		for (int i = 0; i < ActiveTask.TASK_TYPES.size(); i++) {
			if (ActiveTask.TASK_TYPES.get(i).equalsIgnoreCase(type)) {
				return i;
			}
		}
		return -1;
	}

	/** The name of the task's kind, e.g. "Data Collection". */
	public String getTypeName() {
		return type;
	}

	private final Map<String, String> dataTypeLayouts = new java.util.HashMap<>();

	/** The layout (by name) the task shows each data type in; the caller of the stand-in sets them. */
	public Map<String, String> getDataTypeLayouts() {
		return dataTypeLayouts;
	}

	private int displayType;

	/** How a data collection task shows its records: 0 as a form, 1 as a table. */
	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getLongDesc() {
		return longDesc;
	}

	/** Sets the task's description (HTML, as the workflow builder writes it). */
	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc == null ? "" : longDesc;
	}

	/** The task's options (the server's call may fail remotely, as callers expect). */
	public Map<String, String> getTaskOptions() throws java.rmi.RemoteException {
		return taskOptions;
	}

	/** The task's options, for the stand-in's own code (which cannot fail remotely). */
	public Map<String, String> options() {
		return taskOptions;
	}

	/** The fields the task shows (set by the caller of the stand-in; none set means all of its data type's). */
	public List<String> getDataFieldNameList() {
		return dataFieldNameList;
	}

	/** The data type whose records the task takes in to make its own (set by the caller of the stand-in), or null. */
	public String getInputDataTypeName() {
		return inputDataTypeName;
	}

	public void setInputDataTypeName(String inputDataTypeName) {
		this.inputDataTypeName = inputDataTypeName;
	}

	public void setTaskOption(String key, String value) {
		taskOptions.put(key, value);
	}

	public void removeTaskOption(String key) {
		taskOptions.remove(key);
	}

	private String customAction;
	private int actionTaskType;

	/** The client page (its class name) a plugin task opens, or null. */
	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
	}

	/** The kind of action an action task is (0 when not set). */
	public int getActionTaskType() {
		return actionTaskType;
	}

	/** Stores the task's option changes; the stand-in keeps them in memory already. */
	public void commitChanges(com.renlavex.api.user.User user) {
	}

	/** Replaces the task's options. */
	public void setTaskOptions(Map<String, String> options) {
		Map<String, String> copy = new LinkedHashMap<>(options);
		taskOptions.clear();
		taskOptions.putAll(copy);
	}

	/** A data form the task shows: its data type, form name and place. */
	public record TaskDataForm(String dataTypeName, String formName, int order) {
	}

	private final List<TaskDataForm> taskDataForms = new ArrayList<>();

	/** The data forms the task shows, in their order. */
	public List<TaskDataForm> getTaskDataFormList() {
		List<TaskDataForm> forms = new ArrayList<>(taskDataForms);
		forms.sort(java.util.Comparator.comparingInt(TaskDataForm::order));
		return forms;
	}

	public void removeAllTaskDataForms() {
		taskDataForms.clear();
	}

	public void addTaskDataForm(String dataTypeName, String formName, int order) {
		taskDataForms.add(new TaskDataForm(dataTypeName, formName, order));
	}
}
