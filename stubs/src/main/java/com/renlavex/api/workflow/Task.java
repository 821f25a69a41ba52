/* Stand-in for the LIMS server API (not the real server): a task of a workflow, with its options (key to value). */
package com.renlavex.api.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

public class Task {
	private final long taskId;
	private final String taskName;
	private final String type;
	private final String dataTypeName;
	private final Map<String, String> taskOptions = new LinkedHashMap<>();
	private String longDesc = "";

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
		return task;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getType() {
		return type;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public Map<String, String> getTaskOptions() {
		return taskOptions;
	}

	public void setTaskOption(String key, String value) {
		taskOptions.put(key, value);
	}

	public void removeTaskOption(String key) {
		taskOptions.remove(key);
	}
}
