/*
 * Stand-in for the maker's plugin utilities (not the real library): Batch records. A batch holds
 * its records as children, has a unique BatchId and names the WorkflowName the records go to next.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchingManager {
	private final ManagerContext managerContext;

	public BatchingManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** A BatchId no Batch record has yet: "Batch-" and the next free number. */
	public String createUniqueBatchId() throws RemoteException {
		int number = managerContext.getDataRecordManager().queryDataRecords("Batch", (String) null, managerContext.getUser()).size();
		String id;
		do {
			id = "Batch-" + ++number;
		} while (!managerContext.getDataRecordManager().queryDataRecords("Batch", "BatchId", List.of(id), managerContext.getUser()).isEmpty());
		return id;
	}

	/**
	 * Batches the records: records going to the same workflow whose group records (an ancestor of
	 * each, or the record itself) have the same values of the attributes share a batch, named by
	 * the workflow and those values. With useExisting, a batch of that name not yet started is
	 * added to instead of making a new one. Gives the batches used.
	 */
	public List<DataRecord> batchRecords(List<DataRecord> records, List<List<DataRecord>> groupByRecords, List<String> attributes,
			List<String> workflowNames, boolean useExisting) throws RemoteException {
		User user = managerContext.getUser();
		Map<String, List<DataRecord>> groups = new LinkedHashMap<>();
		for (int i = 0; i < records.size(); i++) {
			StringBuilder name = new StringBuilder(workflowNames.get(i));
			List<DataRecord> groupRecords = groupByRecords.get(i);
			DataRecord groupRecord = groupRecords == null || groupRecords.isEmpty() ? null : groupRecords.get(0);
			for (String attribute : attributes) {
				name.append(" - ").append(groupRecord == null ? null : groupRecord.getDataField(attribute, user));
			}
			groups.computeIfAbsent(name.toString(), n -> new ArrayList<>()).add(records.get(i));
		}
		List<DataRecord> batches = new ArrayList<>();
		for (Map.Entry<String, List<DataRecord>> group : groups.entrySet()) {
			DataRecord batch = null;
			if (useExisting) {
				for (DataRecord existing : managerContext.getDataRecordManager().queryDataRecords("Batch", "BatchName",
						List.of(group.getKey()), user)) {
					Object status = existing.getDataField("ExemplarBatchStatus", user);
					if (status == null || "New".equals(status)) {
						batch = existing;
						break;
					}
				}
			}
			if (batch == null) {
				String batchId = createUniqueBatchId();
				batch = managerContext.getDataRecordManager().addDataRecord("Batch", user);
				batch.setDataField("BatchId", batchId, user);
				batch.setDataField("BatchName", group.getKey(), user);
				batch.setDataField("WorkflowName", workflowNames.get(records.indexOf(group.getValue().get(0))), user);
			}
			batch.addChildren(group.getValue(), user);
			batch.setDataField("NumberOfSamples", batch.getChildrenOfType(group.getValue().get(0).getDataTypeName(), user).length, user);
			batches.add(batch);
		}
		return batches;
	}
}
