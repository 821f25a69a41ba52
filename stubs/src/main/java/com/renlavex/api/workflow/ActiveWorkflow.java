/* Stand-in for the LIMS server API (not the real server): a running workflow, its status and its active tasks. */
package com.renlavex.api.workflow;

import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ActiveWorkflow {
	public static final int NEW = 0;
	public static final int IDLE = 1;
	public static final int RUNNING = 2;
	public static final int COMPLETE = 3;
	public static final int CANCELED = 4;

	private final long activeWorkflowId;
	private String activeWorkflowName;
	private final Workflow workflow;
	private final User createdBy;
	private Long relatedRecordId;
	private int status = IDLE;
	private int priorStatus = NEW;
	private final List<ActiveTask> activeTaskList = new ArrayList<>();
	private com.renlavex.host.Server server;

	/** Starts the workflow: each task waits for the one before it, and the first is ready. */
	public ActiveWorkflow(long activeWorkflowId, Workflow workflow, User createdBy) {
		this.activeWorkflowId = activeWorkflowId;
		this.workflow = workflow;
		this.createdBy = createdBy;
		this.activeWorkflowName = workflow.getWorkflowName() + " " + activeWorkflowId;
		ActiveTask previous = null;
		for (Task task : workflow.getTaskList()) {
			ActiveTask active = new ActiveTask(activeWorkflowId * 1000 + activeTaskList.size() + 1, this, task.copy(),
					previous == null ? ActiveTask.READY : ActiveTask.DISABLED);
			if (previous != null) {
				active.getDependencies().add(previous);
			}
			activeTaskList.add(active);
			previous = active;
		}
	}

	/** The stand-in server the workflow runs on (set when it is launched), where its tasks find records by id. */
	public void setServer(com.renlavex.host.Server server) {
		this.server = server;
	}

	public com.renlavex.host.Server getServer() {
		return server;
	}

	public long getActiveWorkflowId() {
		return activeWorkflowId;
	}

	public String getActiveWorkflowName() {
		return activeWorkflowName;
	}

	public void setActiveWorkflowName(String activeWorkflowName) {
		this.activeWorkflowName = activeWorkflowName;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	/** The record (an experiment) the workflow runs for. */
	public Long getRelatedRecordId() {
		return relatedRecordId;
	}

	public void setRelatedRecordId(Long relatedRecordId) {
		this.relatedRecordId = relatedRecordId;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public int getStatus() {
		return status;
	}

	public int getPriorStatus() {
		return priorStatus;
	}

	/** Moves the workflow to a new status, remembering the one before. */
	public void setStatus(int status) {
		this.priorStatus = this.status;
		this.status = status;
	}

	public void cancel(User user) throws RemoteException {
		setStatus(CANCELED);
	}

	/** Stores the statuses of the workflow's tasks; the stand-in keeps them in memory already. */
	public void updateStatus(User user) throws RemoteException {
	}

	public void commitChanges(User user) throws RemoteException {
	}

	public List<ActiveTask> getActiveTaskList() {
		return activeTaskList;
	}

	/** The active task with the id, or null. */
	public ActiveTask getActiveTask(Long activeTaskId) {
		for (ActiveTask task : activeTaskList) {
			if (activeTaskId != null && task.getActiveTaskId() == activeTaskId) {
				return task;
			}
		}
		return null;
	}

	public ActiveTask getNext(ActiveTask task) {
		int i = activeTaskList.indexOf(task);
		return i >= 0 && i + 1 < activeTaskList.size() ? activeTaskList.get(i + 1) : null;
	}

	public ActiveTask getPrev(ActiveTask task) {
		int i = activeTaskList.indexOf(task);
		return i > 0 ? activeTaskList.get(i - 1) : null;
	}
}
