/*
 * Launches a workflow whose first task has a Batch record attached and checks that each status
 * change the host reports for the workflow is copied onto that batch as a readable status.
 */
package com.renlavex.plugin.batch;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BatchStatusTest extends ProcessTrackingFixture {

	@Test
	void workflowStatusChangesAreSyncedToTheBatchesOnItsTasks() throws Exception {
		DataRecord batch = server.addRecord("Batch", Map.of("BatchId", "Batch-1"), user);
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Batch", "Batch", Map.of(), "Prep", "Sample", Map.of());
		aw.getActiveTaskList().get(0).addAttachedDataRecords(List.of(batch));
		host.workflowStatusChange(aw, ActiveWorkflow.RUNNING, user);
		// Running shows as In Process and cancelling as Cancelled; this check reads the record
		// again from the server by id, the next one reads the held record.
		assertEquals("In Process", f(server.getRecord(batch.getRecordId()), "ExemplarBatchStatus"));
		host.workflowStatusChange(aw, ActiveWorkflow.CANCELED, user);
		assertEquals("Cancelled", f(batch, "ExemplarBatchStatus"));
	}
}
