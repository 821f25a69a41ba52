/*
 * Base class for the process tracking tests. Before each test it adds to LimsTestBase's store the
 * data types, fields and parent links that process tracking uses, and it offers helpers to build
 * processes, samples, assignments and running workflows. The usual order is process, then sample,
 * then assign, which leaves a sample under an AssignedProcess at a numbered step. process and
 * assign commit the store; sample does not.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store set up for process tracking: Processes with their ProcessWorkflow steps, Requests with
 * Samples, the samples' AssignedProcess parents (with their tracking and return points), Batches
 * and an experiment type the workflows run for.
 */
public abstract class ProcessTrackingFixture extends LimsTestBase {
	/**
	 * One-letter aliases for the field types used in the definitions below.
	 */
	protected static final Field.Type S = Field.Type.STRING, L = Field.Type.LONG, D = Field.Type.DOUBLE, B = Field.Type.BOOLEAN;

	@BeforeEach
	void processTypes() {
		// Extra sample fields the process plugins read, including the status that assign keeps in
		// step with its AssignedProcess.
		for (Field f : List.of(Field.of("OtherSampleId", S), Field.of("Concentration", D), Field.of("ExemplarSampleStatus", S),
				Field.of("ExemplarSampleType", S), Field.of("IsPooled", B), Field.of("IsControl", B), Field.of("StorageLocationBarcode", S))) {
			server.addField("Sample", f);
		}
		server.defineDataType("Process", "Process", Field.of("ProcessName", S), Field.of("IsActive", B));
		server.defineDataType("ProcessWorkflow", "Process Workflow", Field.of("WorkflowName", S), Field.of("ProcessStepNumber", L),
				Field.of("WorkflowExpectedQueueTime", S), Field.of("WorkflowExpectedTAT", S));
		// An AssignedProcess points back to its sample by SampleId and SampleRecordId and records
		// the step number and status.
		server.defineDataType("AssignedProcess", "Assigned Process", Field.of("SampleId", S), Field.of("ProcessName", S),
				Field.of("ProcessStepNumber", L), Field.of("Status", S), Field.of("SampleRecordId", L), Field.of("RequestRecordId", L),
				Field.of("Reprocessing", B), Field.of("CompletedDate", Field.Type.DATE), Field.of("ProcessTAT", D),
				Field.of("TurnAroundHours", L), Field.of("TurnAroundMinutes", L), Field.of("BranchLongId", L));
		server.defineDataType("ProcessWorkflowTracking", "Process Workflow Tracking", Field.of("WorkflowName", S),
				Field.of("ProcessStepNumber", L), Field.of("Status", S), Field.of("ActiveWorkflowId", L), Field.of("WorkflowIdNumber", L),
				Field.of("WorkflowVersion", L), Field.of("StartDate", Field.Type.DATE), Field.of("EndDate", Field.Type.DATE),
				Field.of("WorkflowEndUserId", S), Field.of("ExpectedTAT", D), Field.of("ExpectedQueueTime", D),
				Field.of("WorkflowExpectedTAT", S), Field.of("WorkflowExpectedQueueTime", S), Field.of("WorkflowExpectedTotalTAT", D),
				Field.of("BranchLongId", L));
		server.defineDataType("ReturnPoint", "Return Point", Field.of("SampleId", S), Field.of("SampleRecordId", L),
				Field.of("ProcessName", S), Field.of("ProcessPointNumber", L), Field.of("WorkflowName", S), Field.of("AttachPointId", S));
		server.defineDataType("Request", "Request", Field.of("RequestId", S), Field.of("RequestName", S), Field.of("Status", S));
		server.defineDataType("Batch", "Batch", Field.of("BatchId", S), Field.of("BatchName", S), Field.of("WorkflowName", S),
				Field.of("NumberOfSamples", L), Field.of("ExemplarBatchStatus", S));
		// The experiment type carries ActiveWorkflowId and may hold batches.
		server.defineDataType("LibraryPrepExperiment", "Library Prep", Field.of("ActiveWorkflowId", L));
		server.allowChild("Process", "ProcessWorkflow");
		// An AssignedProcess may hold samples, tracking records and return points; assign and the
		// tracking tests depend on these links.
		server.allowChild("AssignedProcess", "Sample");
		server.allowChild("AssignedProcess", "ProcessWorkflowTracking");
		server.allowChild("AssignedProcess", "ReturnPoint");
		server.allowChild("Request", "Sample");
		server.allowChild("Sample", "Sample");
		server.allowChild("Batch", "Sample");
		server.allowChild("LibraryPrepExperiment", "Batch");
	}

	/** An active process whose steps are the workflows, in order; each step waits 1:00 and takes 2:30. */
	protected DataRecord process(String name, String... workflows) throws RemoteException {
		DataRecord process = server.addRecord("Process", Map.of("ProcessName", name, "IsActive", true), user);
		// Step numbers start at 1, so workflows[0] is step 1.
		for (int i = 0; i < workflows.length; i++) {
			// Times are stored as "h:mm" strings; the tracking test expects the 2:30 step time as
			// 2.5 and the total with the 1:00 queue time as 3.5.
			process.addChild("ProcessWorkflow", Map.of("WorkflowName", workflows[i], "ProcessStepNumber", i + 1,
					"WorkflowExpectedQueueTime", "1:00", "WorkflowExpectedTAT", "2:30"), user);
		}
		server.commit();
		return process;
	}

	/**
	 * Every sample is made with IsPooled false; a null status leaves ExemplarSampleStatus unset.
	 */
	protected DataRecord sample(String sampleId, String status) {
		// A HashMap copy is needed because Map.of is immutable and cannot hold a null value, so
		// the status is put in only when it is given.
		Map<String, Object> fields = new HashMap<>(Map.of("SampleId", sampleId, "IsPooled", false));
		if (status != null) {
			fields.put("ExemplarSampleStatus", status);
		}
		// Not committed here; the caller's next commit, such as the one in assign, stores it.
		return server.addRecord("Sample", fields, user);
	}

	/** Puts the sample at the step of the process with the status (an assigned process above it); gives the assigned process. */
	protected DataRecord assign(DataRecord sample, String processName, long step, String status) throws RemoteException {
		// The assigned process copies the sample's SampleId and record ID and takes the given step
		// and status.
		DataRecord ap = server.addRecord("AssignedProcess", Map.of("SampleId", sample.getStringVal("SampleId", user), "ProcessName",
				processName, "ProcessStepNumber", step, "Status", status, "SampleRecordId", sample.getRecordId()), user);
		// Places the sample under the assigned process.
		ap.addChild(sample, user);
		// Gives the sample the same status as its assigned process, so both start out equal.
		sample.setDataField("ExemplarSampleStatus", status, user);
		server.commit();
		return ap;
	}

	/** A running workflow of the named tasks, each holding the data type with the options (name, type, options, ...). */
	protected ActiveWorkflow workflow(String name, Map<String, String> workflowOptions, Object... tasks) {
		Workflow workflow = server.addWorkflow(name, workflowOptions, "");
		// Steps by three; a length that is not a multiple of three fails with an index error.
		for (int i = 0; i < tasks.length; i += 3) {
			@SuppressWarnings("unchecked")
			Map<String, String> options = (Map<String, String>) tasks[i + 2];
			// Every task is added with "Action" as its second argument.
			workflow.addTask((String) tasks[i], "Action", (String) tasks[i + 1], options);
		}
		// Launching returns the running workflow whose active tasks the tests attach records to.
		return server.launch(workflow, user);
	}

	/**
	 * Gives a field's value as a string, with null kept as null, so numbers and IDs compare as
	 * text, such as "2.5".
	 */
	protected String f(DataRecord record, String field) throws RemoteException {
		Object value = record.getDataField(field, user);
		return value == null ? null : value.toString();
	}

	protected List<DataRecord> children(DataRecord record, String type) throws RemoteException {
		// List.of turns the child array into an immutable list and throws if the array holds a
		// null.
		return List.of(record.getChildrenOfType(type, user));
	}
}
