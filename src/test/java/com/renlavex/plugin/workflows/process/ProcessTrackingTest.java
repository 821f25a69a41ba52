/*
 * Tests the process tracking plugins through the host. Before each test, a two-step Library
 * process is built and sample S1 is assigned to step 1 with the status "Ready for - Library Prep".
 * returnToPrep submits a return task that sends S1 back to the Prep task through a return point;
 * the tracking tests check the statuses and the tracking record this leaves. A parameterized test
 * fires each licensed job through its own trigger and checks that it is refused and S1 stays as it
 * was. The last test checks the order of the request name list.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** Process tracking: the turnaround tracking when samples enter a workflow, the licensed jobs, the request list. */
class ProcessTrackingTest extends ProcessTrackingFixture {
	/**
	 * S1 and its AssignedProcess, rebuilt before each test.
	 */
	private DataRecord s1;
	private DataRecord ap;

	@BeforeEach
	void libraryProcess() throws Exception {
		// Library Prep is step 1 and Sequencing is step 2.
		process("Library", "Library Prep", "Sequencing");
		s1 = sample("S1", null);
		ap = assign(s1, "Library", 1, "Ready for - Library Prep");
	}

	/** Returns S1 to the Library Prep step by submitting a return task; gives the workflow. */
	private ActiveWorkflow returnToPrep() throws Exception {
		// The return point matches the Prep task through attach ID "PREP" and point number 1.
		ap.addChild("ReturnPoint", Map.of("SampleRecordId", s1.getRecordId(), "AttachPointId", "PREP", "ProcessPointNumber", 1L), user);
		server.commit();
		// The first task returns samples and attaches them later; the second task is the attach
		// point named PREP.
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Return", "Sample", Map.of("RETURN POINTS ATTACH LATER", ""),
				"Prep", "Sample", Map.of("RETURN POINT ATTACH", "PREP"));
		ActiveTask ret = aw.getActiveTaskList().get(0);
		// S1 is attached to the return task; submitting that task runs the return and the tracking
		// listener.
		ret.addAttachedDataRecords(List.of(s1));
		// If submission fails, the message lists the dialogs shown.
		assertTrue(host.taskSubmit(aw, ret, user).passed(), server.shown.toString());
		return aw;
	}

	@Test
	void returningSampleBeginsTheProtocolAndTheTatListenerOpensItsStepWithExpectedTimes() throws Exception {
		ActiveWorkflow aw = returnToPrep();
		// The return moves both the assigned process and the sample to "In Process - Library
		// Prep".
		assertEquals("In Process - Library Prep", f(ap, "Status"));
		assertEquals("In Process - Library Prep", f(s1, "ExemplarSampleStatus"));
		// S1 is moved onto the Prep task, and the return point is used up.
		assertEquals(List.of(s1), aw.getActiveTaskList().get(1).attached());
		assertTrue(children(ap, "ReturnPoint").isEmpty());
		DataRecord tracking = children(ap, "ProcessWorkflowTracking").get(0);
		assertEquals("Library Prep", f(tracking, "WorkflowName"));
		assertEquals(String.valueOf(aw.getActiveWorkflowId()), f(tracking, "ActiveWorkflowId"));
		assertEquals(String.valueOf(aw.getWorkflow().getWorkflowId()), f(tracking, "WorkflowIdNumber"));
		// The 2:30 step time is read as 2.5 hours.
		assertEquals("2.5", f(tracking, "ExpectedTAT"));
		// The 1:00 queue time plus 2.5 gives 3.5.
		assertEquals("3.5", f(tracking, "WorkflowExpectedTotalTAT"));
	}

	@Test
	void tatListenerStampsTheStepsOpenTrackingRecordInsteadOfOpeningASecond() throws Exception {
		// An open tracking record for step 1 already exists before the return.
		DataRecord open = ap.addChild("ProcessWorkflowTracking", Map.of("WorkflowName", "Library Prep", "ProcessStepNumber", 1L), user);
		ActiveWorkflow aw = returnToPrep();
		// Still only that one record, now stamped with the workflow's ID.
		assertEquals(List.of(open), children(ap, "ProcessWorkflowTracking"));
		assertEquals(String.valueOf(aw.getActiveWorkflowId()), f(open, "ActiveWorkflowId"));
	}

	/** A job's trigger, fired on the fixture's sample S1. */
	interface Trigger extends Function<ProcessTrackingTest, PluginHost.Run> {
	}

	/**
	 * Builds a one-task Library Prep workflow with S1 attached and fires the given plugin point on
	 * that task.
	 */
	private PluginHost.Run task(PluginPoint point, String button, Map<String, String> options) {
		ActiveWorkflow aw = workflow("Library Prep", Map.of(), "Task", "Sample", options);
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1));
		// Submit and entry have their own host calls; any other point is treated as a toolbar
		// button named by button.
		return switch (point) {
			case TASKSUBMIT -> host.taskSubmit(aw, task, user);
			case TASKENTRY -> host.taskEntry(aw, task, user);
			default -> host.taskButton(point, button, aw, task, user);
		};
	}

	/**
	 * Each case pairs a plugin's simple class name with the trigger that would run it. Most
	 * triggers run a task carrying the option that names the job; the rest use a record button, a
	 * selection list, a table list or the scheduled run. Both scheduled jobs share the same
	 * trigger.
	 */
	static Stream<Arguments> licensedJobs() {
		return Stream.of(
				job("EnterWorkflowTracking", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("ENTER WORKFLOW", ""))),
				job("CloseIfCompleted", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("CLOSE IF COMPLETED", "COMPLETE SAMPLES"))),
				job("AliquotTracking", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("ALIQUOT TRACKING", ""))),
				job("AssignProcessToSamplesSubmit", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("ASSIGN PROCESS TO SAMPLES", ""))),
				job("DeleteOtherSamplesProcesses", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("DELETE OTHER SAMPLES PROCESSES", ""))),
				job("SplitSharedAssignedProcesses", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("SPLIT SHARED ASSIGNED PROCESSES", ""))),
				job("HandleReprocessing", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("HANDLE REPROCESSING SampleId", ""))),
				job("ReturnPointTransfer", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("INITIAL TASK", ""))),
				job("CreateReturnPointSubmit", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("CREATE RETURN POINTS FOR SAMPLES ON SUBMIT", ""))),
				job("CreateReturnPointEntry", t -> t.task(PluginPoint.TASKENTRY, null, Map.of("CREATE RETURN POINTS FOR SAMPLES ON ENTRY", ""))),
				job("RemoveFailedSamplesOnEntry", t -> t.task(PluginPoint.TASKENTRY, null, Map.of("REMOVE FAILED SAMPLES ON ENTRY", "SAMPLE"))),
				job("CheckWorkflowTATProgressOnEntry", t -> t.task(PluginPoint.TASKENTRY, null, Map.of("CHECK WORKFLOW TAT PROGRESS", "EXPECTATION [2]"))),
				job("FailSamplesToolbar", t -> t.task(PluginPoint.TASKTOOLBAR, "FailSamplesToolbar", Map.of("FAIL SAMPLES BUTTON ON SampleId", ""))),
				job("AddProtocolExceptionButton", t -> t.task(PluginPoint.TASKFORMTOOLBAR, "AddProtocolExceptionButton", Map.of())),
				job("AssignToProcess", t -> t.host.recordButton(PluginPoint.FORMTOOLBAR, "AssignToProcess", List.of(t.s1), t.user)),
				job("AssignProcessToSamplesSelectionList", t -> t.host.selectionList("Sample", "AssignedProcess", t.s1, t.user)),
				job("ProcessSelectionList", t -> t.host.selectionList("AssignedProcess", "ProcessName", t.ap, t.user)),
				job("ServicesRequested", t -> t.host.selectionList("Request", "ServicesRequested", null, t.user)),
				job("BatchWorkflowList", t -> t.host.selectionList("Batch", "WorkflowName", null, t.user)),
				job("RequestIdSelectionList", t -> t.host.tableSelectionList("AssignToProcess", "_AP_REQUEST_ID", Map.of(), t.user)),
				job("WorkflowSelectionList", t -> t.host.tableSelectionList("AssignToProcess", "_AP_SELECTED_WORKFLOW", Map.of(), t.user)),
				job("ReprocessSelectionList", t -> t.host.tableSelectionList("ReprocessSamples", "_RP_SelectedReturnPoint",
						Map.of("AssignedProcessRecId", t.ap.getRecordId().toString()), t.user)),
				job("CheckProcessTATProgressScheduled", t -> t.host.scheduledRun(t.user)),
				job("SetWorkflowHistoricTATProgressScheduled", t -> t.host.scheduledRun(t.user)),
				job("WorkflowComplete", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("COMPLETE SAMPLES", ""))),
				job("TransferWorkflow", t -> t.task(PluginPoint.TASKSUBMIT, null, Map.of("TRANSFER WORKFLOW Sample", "Sequencing"))));
	}

	/**
	 * Wraps the pair as the two arguments of the parameterized test.
	 */
	private static Arguments job(String plugin, Trigger trigger) {
		return Arguments.of(plugin, trigger);
	}

	/**
	 * Process tracking is a licensed feature and the stand-in's licence holds none: the host does
	 * not run a job that names the feature, and the two that check the licence as they run fail
	 * with its refusal. Either way the sample stays where it was.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("licensedJobs")
	void licensedProcessTrackingJobIsRefused(String plugin, Trigger trigger) throws Exception {
		// Runs the trigger on this test instance, so the lambdas reach s1, ap, host and user.
		PluginHost.Run run = trigger.apply(this);
		// These two jobs do run and fail on their own licence check; every other job is left out
		// by the host.
		if (plugin.equals("WorkflowComplete") || plugin.equals("TransferWorkflow")) {
			assertFalse(run.result(plugin).isPassed());
			assertEquals("This system is not licensed for ProcessTracking.", shown("error").get(0));
		} else {
			// Host plugin names are fully qualified, so a match on "." plus the simple name would
			// mean the job ran.
			assertFalse(run.plugins().stream().anyMatch(p -> p.endsWith("." + plugin)), run.plugins().toString());
		}
		// Whatever the path, S1 and its assigned process keep their starting status.
		assertEquals("Ready for - Library Prep", f(s1, "ExemplarSampleStatus"));
		assertEquals("Ready for - Library Prep", f(ap, "Status"));
	}

	@Test
	void requestNameListOffersTheRequestsAboveTheSampleInNumberOrder() throws Exception {
		// "Req 10" is added before "Req 2"; number order puts Req 2 first, where plain string
		// order would put Req 10 first.
		for (String name : new String[] { "Req 10", "Req 2" }) {
			// Each request gets a display name and takes S1 as a child.
			server.addRecord("Request", Map.of("RequestId", name, "DataRecordName", name), user).addChild(s1, user);
		}
		server.commit();
		// The table row points to S1 by record ID, so the list offers only the requests above S1.
		PluginHost.Run run = host.tableSelectionList("AssignToProcess", "_AP_REQUEST_NAME", Map.of("_AP_SAMPLE_REC_ID", s1.getRecordId()), user);
		assertEquals(List.of("Req 2", "Req 10"), run.result("RequestNameSelectionList").getResultList());
	}
}
