/*
 * Stand-in for the maker's plugin utilities (not the real library): failing and reprocessing
 * samples of a workflow. A failed sample's processes in process for the workflow fail; a sample to
 * reprocess goes back, in each of its processes, to the return point the user picks for it in a
 * table (the options are those of ReprocessingTable711), ready for that step again. A sample that
 * passed but is to be reprocessed too is sent back on a copy of its process.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.TemporaryDataType;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display.ReprocessingTable711;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReprocessingHandler {
	static final String ASSIGNED_PROCESS_REC_ID = "AssignedProcessRecId";
	static final String RETURN_POINT_SELECT = "_RP_SelectedReturnPoint";

	private final ManagerContext managerContext;
	private final User user;
	private final TrackerManager tracker;

	public ReprocessingHandler(ManagerContext managerContext) {
		this.managerContext = managerContext;
		this.user = managerContext.getUser();
		this.tracker = new TrackerManager(managerContext);
	}

	private String workflowName() throws RemoteException {
		return managerContext.getActiveWorkflow() != null ? managerContext.getActiveWorkflow().getWorkflow().getWorkflowName()
				: managerContext.getNotebookExperiment().getNotebookExperimentName();
	}

	/** The sample's assigned processes in process for the workflow. */
	private List<DataRecord> inProcess(DataRecord sample, String workflowName) throws RemoteException {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord ap : sample.getParentsOfType("AssignedProcess", user)) {
			if ((TrackerManager.IN_PROCESS + workflowName).equalsIgnoreCase(ap.getStringVal("Status", user))) {
				list.add(ap);
			}
		}
		return list;
	}

	public void reprocess(List<DataRecord> failed, List<DataRecord> toReprocess, List<DataRecord> passedToReprocess, boolean removeFailures)
			throws RemoteException {
		String workflowName = workflowName();
		for (DataRecord sample : failed) {
			for (DataRecord ap : inProcess(sample, workflowName)) {
				ap.setDataField("Status", TrackerManager.FAILED + workflowName, user);
			}
			tracker.setSampleStatus(sample);
		}
		if (removeFailures && managerContext.getActiveTask() != null) {
			managerContext.getActiveTask().removeAttachedDataRecords(failed);
		}
		if (toReprocess.isEmpty()) {
			return;
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DataRecord sample : toReprocess) {
			List<DataRecord> aps = inProcess(sample, workflowName);
			Map<String, Object> row = new HashMap<>();
			row.put("SampleId", sample.getDataField("SampleId", user));
			row.put(ASSIGNED_PROCESS_REC_ID, aps.stream().map(ap -> ap.getRecordId().toString()).collect(Collectors.joining(",")));
			rows.add(row);
		}
		List<Map<String, Object>> chosen = managerContext.getClientCallback().showTableEntryDialog("Reprocess Samples",
				"Choose the step each sample returns to.", new TemporaryDataType("ReprocessSamples", "Reprocess Samples"), rows);
		if (chosen == null) {
			throw new CancelException();
		}
		for (int i = 0; i < toReprocess.size(); i++) {
			DataRecord sample = toReprocess.get(i);
			Object option = chosen.get(i).get(RETURN_POINT_SELECT);
			for (DataRecord ap : inProcess(sample, workflowName)) {
				DataRecordMapPair returnPoint = ReprocessingTable711.generateReturnPointOptions(
						DataRecordMapPair.toDataRecordMapPairList(List.of(ap.getChildrenOfType("ReturnPoint", user)), managerContext),
						managerContext).get(option);
				if (returnPoint == null) {
					continue;
				}
				DataRecord target = ap;
				if (passedToReprocess.contains(sample)) {
					target = tracker.newAssignedProcessLike(ap);
					target.addChild(sample, user);
				}
				target.setDataField("ProcessStepNumber", returnPoint.getFields().get("ProcessPointNumber"), user);
				target.setDataField("Status", TrackerManager.READY_FOR + returnPoint.getFields().get("WorkflowName"), user);
				target.setDataField("Reprocessing", true, user);
			}
			tracker.setSampleStatus(sample);
		}
	}
}
