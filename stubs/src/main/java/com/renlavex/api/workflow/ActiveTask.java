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

	public void removeAttachedDataRecords(List<DataRecord> records) {
		attached.removeAll(records);
	}

	public void commitChanges(User user) throws RemoteException {
	}

	@Override
	public String toString() {
		return task.getTaskName();
	}
}
