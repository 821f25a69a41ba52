/*
 * Stand-in for the maker's plugin utilities (not the real library): return points. A ReturnPoint
 * is a child of one of a sample's assigned processes and marks the step (ProcessPointNumber, with
 * its WorkflowName) the sample can be sent back to, and the task (AttachPointId) it returns at.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReturnPointManager {
	private final ManagerContext managerContext;

	public ReturnPointManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/**
	 * Makes a return point under each assigned process of each sample (the samples of plates), at
	 * the process's present step and workflow; gives them per sample, per assigned process.
	 */
	public List<List<List<DataRecord>>> createReturnPoints(List<DataRecord> records, String attachPointId) throws RemoteException {
		User user = managerContext.getUser();
		ActiveWorkflow activeWorkflow = managerContext.getActiveWorkflow();
		Set<DataRecord> samples = new LinkedHashSet<>();
		for (DataRecord record : records) {
			if ("Sample".equalsIgnoreCase(record.getDataTypeName())) {
				samples.add(record);
			} else {
				samples.addAll(List.of(record.getChildrenOfType("Sample", user)));
			}
		}
		List<List<List<DataRecord>>> made = new ArrayList<>();
		for (DataRecord sample : samples) {
			List<List<DataRecord>> perProcess = new ArrayList<>();
			for (DataRecord ap : sample.getParentsOfType("AssignedProcess", user)) {
				DataRecord returnPoint = ap.addChild("ReturnPoint", user);
				returnPoint.setDataField("SampleRecordId", sample.getRecordId(), user);
				returnPoint.setDataField("SampleId", sample.getDataField("SampleId", user), user);
				returnPoint.setDataField("ProcessName", ap.getDataField("ProcessName", user), user);
				returnPoint.setDataField("ProcessPointNumber", ap.getDataField("ProcessStepNumber", user), user);
				String status = ap.getStringVal("Status", user);
				returnPoint.setDataField("WorkflowName", activeWorkflow != null ? activeWorkflow.getWorkflow().getWorkflowName()
						: status == null ? null : status.substring(status.indexOf(" - ") + 3), user);
				returnPoint.setDataField("AttachPointId", attachPointId, user);
				perProcess.add(List.of(returnPoint));
			}
			made.add(perProcess);
		}
		return made;
	}
}
