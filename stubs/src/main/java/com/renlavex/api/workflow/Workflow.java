/* Stand-in for the LIMS server API (not the real server): a workflow template with its options and tasks. */
package com.renlavex.api.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Workflow {
	private final long workflowId;
	private final String workflowName;
	private final Map<String, String> workflowOptions = new LinkedHashMap<>();
	private final String longDesc;
	private final List<Task> taskList = new ArrayList<>();
	private Long version = 1L;

	public Workflow(long workflowId, String workflowName, Map<String, String> workflowOptions, String longDesc) {
		this.workflowId = workflowId;
		this.workflowName = workflowName;
		if (workflowOptions != null) {
			this.workflowOptions.putAll(workflowOptions);
		}
		this.longDesc = longDesc == null ? "" : longDesc;
	}

	/** Adds a task; type is the task's kind (Action, Data Collection, ...), dataTypeName what it holds. */
	public Task addTask(String taskName, String type, String dataTypeName, Map<String, String> taskOptions) {
		Task task = new Task(workflowId * 1000 + taskList.size() + 1, taskName, type, dataTypeName, taskOptions);
		taskList.add(task);
		return task;
	}

	public long getWorkflowId() {
		return workflowId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	/** The template's version; a new workflow starts at 1. */
	public Long getVersion() {
		return version;
	}

	public Map<String, String> getWorkflowOptions() {
		return workflowOptions;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public List<Task> getTaskList() {
		return taskList;
	}

	public List<Task> getTaskList(com.renlavex.api.user.User user) throws java.rmi.RemoteException {
		return taskList;
	}

	/** Stores the workflow's changes; the stand-in keeps them in memory already. */
	public void commitChanges(com.renlavex.api.user.User user) throws java.rmi.RemoteException {
	}

	/** The workflow's name with its id, as lists show it. */
	public String getFullName() {
		return workflowName + " (" + workflowId + ")";
	}
}
