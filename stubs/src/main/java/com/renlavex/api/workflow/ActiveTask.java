/* Stand-in for the LIMS server API (not the real server): a task of a running workflow, with its status and attached records. */
package com.renlavex.api.workflow;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ActiveTask {
	public static final int DISABLED = 0;
	public static final int READY = 1;
	public static final int COMPLETE = 2;
	public static final int FORCE_DISABLED = 3;
	public static final int FORCE_READY = 4;

	private final long activeTaskId;
	private final ActiveWorkflow activeWorkflow;
	private final Task task;
	private int status;
	private final List<DataRecord> attached = new ArrayList<>();
	private final List<ActiveTask> dependencies = new ArrayList<>();

	ActiveTask(long activeTaskId, ActiveWorkflow activeWorkflow, Task task, int status) {
		this.activeTaskId = activeTaskId;
		this.activeWorkflow = activeWorkflow;
		this.task = task;
		this.status = status;
	}

	public long getActiveTaskId() {
		return activeTaskId;
	}

	public long getActiveWorkflowId() {
		return activeWorkflow.getActiveWorkflowId();
	}

	public Task getTask() {
		return task;
	}

	public String getTaskName() {
		return task.getTaskName();
	}

	/** The task's name within its workflow: "workflow name - task name". */
	public String getFullName() {
		return activeWorkflow.getWorkflow().getWorkflowName() + " - " + task.getTaskName();
	}

	public long getTaskId() {
		return task.getTaskId();
	}

	public String getDataTypeName() {
		return task.getDataTypeName();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The tasks this one waits for. */
	public List<ActiveTask> getDependencies() {
		return dependencies;
	}

	public List<DataRecord> getAttachedDataRecords(User user) throws RemoteException {
		return attached();
	}

	/** The attached records that are not deleted. */
	public List<DataRecord> attached() {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord r : attached) {
			if (!r.isDeleted()) {
				list.add(r);
			}
		}
		return list;
	}

	public void addAttachedDataRecords(List<DataRecord> records) {
		for (DataRecord r : records) {
			if (!attached.contains(r)) {
				attached.add(r);
			}
		}
	}

	/** The attached records of one data type. */
	public List<DataRecord> getAttachedDataRecords(String dataTypeName, User user) throws RemoteException {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord r : attached()) {
			if (r.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Attaches the records with these ids, found on the workflow's server. */
	public void addTaskAttachments(List<Long> recordIds) throws RemoteException {
		List<DataRecord> records = new ArrayList<>();
		for (Long id : recordIds) {
			DataRecord r = activeWorkflow.getServer().getRecord(id);
			if (r != null) {
				records.add(r);
			}
		}
		addAttachedDataRecords(records);
	}

	private com.renlavex.api.report.CustomReport customReport;

	/** The report a report-backed task shows in place of its attached records, or null. */
	public com.renlavex.api.report.CustomReport getCustomReport(User user) throws RemoteException {
		return customReport;
	}

	public void setCustomReport(com.renlavex.api.report.CustomReport customReport) throws RemoteException {
		this.customReport = customReport;
	}

	public void removeTaskAttachments(List<Long> recordIds) throws RemoteException {
		attached.removeIf(r -> recordIds.contains(r.getRecordId()));
	}

	public void removeTaskAttachment(Long recordId) throws RemoteException {
		attached.removeIf(r -> r.getRecordId().equals(recordId));
	}

	/** The fields the task shows: those set on the task, else every field of its data type. */
	public List<String> getDataFieldNameList(User user) throws RemoteException {
		if (!task.getDataFieldNameList().isEmpty() || task.getDataTypeName() == null) {
			return new ArrayList<>(task.getDataFieldNameList());
		}
		List<String> names = new ArrayList<>();
		for (com.renlavex.host.Field f : activeWorkflow.getServer().getDataType(task.getDataTypeName()).getFields()) {
			names.add(f.name());
		}
		return names;
	}

	public void removeAttachedDataRecords(List<DataRecord> records) {
		attached.removeAll(records);
	}

	public void commitChanges(User user) throws RemoteException {
	}

	@Override
	public String toString() {
		return task.getTaskName();
	}

	/** Task kinds by their number: the number of a task's kind is its place here. */
	public static final List<String> TASK_TYPES = List.of("Action", "Plugin", "Data Collection", "Information", "Input Selection");

	/** The number of the task's kind (see TASK_TYPES); -1 for a kind not listed. */
	public int getType() {
		return task.getType();
	}

	/** The layout name the task shows each data type in (none set: the type's default layout). */
	public java.util.Map<String, String> getTaskDataTypeLayout() {
		return task.getDataTypeLayouts();
	}

	/** How the task shows its records: 0 as a form, 1 as a table. */
	public int getDisplayType() {
		return task.getDisplayType();
	}

	/** The attached records of every data type. */
	public List<DataRecord> getAllAttachedDataRecords(User user) throws RemoteException {
		return attached();
	}

	/** The task's place among the workflow's tasks: its id and the tasks that enable it. */
	public TaskUsage getTaskUsage() {
		return new TaskUsage(this);
	}

	public Long getTaskUsageId() {
		return activeTaskId;
	}

	ActiveWorkflow activeWorkflow() {
		return activeWorkflow;
	}

	public int getActionTaskType() {
		return task.getActionTaskType();
	}

	/** The client page (its class name) the task opens, or null. */
	public String getCustomAction() {
		return task.getCustomAction();
	}

	public void addAttachedDataRecord(DataRecord record) {
		addAttachedDataRecords(List.of(record));
	}

	/** Attaches the record with this id, found on the workflow's server. */
	public void addTaskAttachment(Long recordId) throws RemoteException {
		addTaskAttachments(List.of(recordId));
	}

	/** The fields the task shows, by data type (the task's own data type). */
	public java.util.Map<String, List<String>> getDataFieldNameListMap(User user) throws RemoteException {
		java.util.Map<String, List<String>> map = new java.util.HashMap<>();
		if (task.getDataTypeName() != null) {
			map.put(task.getDataTypeName(), getDataFieldNameList(user));
		}
		return map;
	}

	/** The data types the task holds: its data type. */
	public List<String> getDataTypeNameList() {
		return task.getDataTypeName() == null ? List.of() : List.of(task.getDataTypeName());
	}

	/** The data type of the records the task takes in: its data type. */
	public String getInputDataTypeName() {
		return task.getDataTypeName();
	}

	/** Whether the task is an Action task. */
	public boolean isAction() {
		return getType() == TASK_TYPES.indexOf("Action");
	}

	/** Whether the task takes only the records attached to it on purpose: an Input Selection task. */
	public boolean isForceAttach() {
		return getType() == TASK_TYPES.indexOf("Input Selection");
	}
}
