/*
 * Exercises the comment-adding buttons through the plugin host against the test server. Before
 * each test, the setup defines the CommentAdd type and an experiment record. Helpers build a
 * one-task Prep workflow related to that experiment, and each test queues the user's answer with
 * server.answer before pressing a button. The assertions then read CommentAdd children to see
 * where each comment landed and which task, workflow and parent ids it carries. Tests cover no
 * attached records, attached samples, records linked to samples by SampleId, protocols without a
 * sample, old incomplete comments, and records named directly by a work queue page.
 */
package com.renlavex.plugin.workflows.addcomment;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Comments: comment records under the experiment or the selected samples, from a task button or a work queue. */
class CommentsTest extends LimsTestBase {
	/**
	 * Created fresh before each test; every flow relates its active workflow to this record's id.
	 */
	private DataRecord experiment;

	@BeforeEach
	void commentType() {
		// The fields are the ones the tests read back from each comment: text, task and workflow
		// names, and task, workflow and parent ids.
		server.defineDataType("CommentAdd", "Comment", Field.of("CommentField", Field.Type.STRING), Field.of("TaskName", Field.Type.STRING),
				Field.of("WorkflowName", Field.Type.STRING), Field.of("ActiveTaskId", Field.Type.LONG),
				Field.of("ActiveWorkflowId", Field.Type.LONG), Field.of("ParentId", Field.Type.LONG));
		server.defineDataType("Experiment", "Experiment", Field.of("ExperimentId", Field.Type.STRING));
		server.allowChild("Experiment", "CommentAdd");
		server.allowChild("Sample", "CommentAdd");
		experiment = server.addRecord("Experiment", Map.of("ExperimentId", "E1"), user);
	}

	private ActiveWorkflow flow(Map<String, String> options, List<DataRecord> records) {
		// Shorthand for a Sample-typed task.
		return flow("Sample", options, records);
	}

	/**
	 * Builds workflow Prep with one Action task named Extract of the given data type. It launches
	 * the workflow, relates it to the experiment and attaches the records to that task; Prep and
	 * Extract are the names the comment assertions expect.
	 */
	private ActiveWorkflow flow(String dataType, Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("Prep", Map.of(), "");
		w.addTask("Extract", "Action", dataType, options);
		ActiveWorkflow aw = server.launch(w, user);
		aw.setRelatedRecordId(experiment.getRecordId());
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	@Test
	void taskFormButtonWithNoRecordsCommentsOnTheExperiment() throws Exception {
		ActiveWorkflow aw = flow(Map.of("ADD COMMENT", ""), List.of());
		ActiveTask task = aw.getActiveTaskList().get(0);
		// The task form answer uses the plain CommentField key, while the toolbar tests answer
		// CommentField_1.
		server.answer(Map.of("CommentField", "Bench 4"));
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "com.renlavex.plugin.workflows.AddCommentTaskButton", aw, task, user).passed());
		// With nothing attached, the comment is created under the experiment.
		DataRecord comment = experiment.getChildrenOfType("CommentAdd", user)[0];
		assertEquals("Bench 4", comment.getStringVal("CommentField", user));
		assertEquals("Extract", comment.getStringVal("TaskName", user));
		assertEquals(task.getActiveTaskId(), comment.getLongVal("ActiveTaskId", user));
	}

	@Test
	void experimentCommentLeavesASampleCommentOfTheSameTaskAlone() throws Exception {
		ActiveWorkflow aw = flow(Map.of("ADD COMMENT", ""), List.of());
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord s1 = sample("S1");
		// A sample comment carrying this same task's and workflow's ids, committed before the
		// button runs.
		DataRecord sampleComment = s1.addChild("CommentAdd", Map.of("CommentField", "Low volume", "ActiveTaskId", task.getActiveTaskId(),
				"ActiveWorkflowId", aw.getActiveWorkflowId(), "ParentId", s1.getRecordId()), user);
		server.commit();
		server.answer(Map.of("CommentField", "Bench 4"));
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "com.renlavex.plugin.workflows.AddCommentTaskButton", aw, task, user).passed());
		assertEquals("Bench 4", experiment.getChildrenOfType("CommentAdd", user)[0].getStringVal("CommentField", user));
		// The sample comment keeps its text, so writing the experiment comment did not touch the
		// other comment of the same task.
		assertEquals("Low volume", sampleComment.getStringVal("CommentField", user));
	}

	@Test
	void taskToolbarButtonCommentsOnTheAttachedSamplesAndTheirTaggedField() throws Exception {
		// The tag in the field's description marks Remarks as the sample field that also receives
		// the comment text.
		server.addField("Sample", new Field("Remarks", Field.Type.STRING, "Remarks", "<!-- COMMENT FIELD FOR ADDED COMMENT -->", List.of()));
		DataRecord s1 = sample("S1");
		DataRecord s2 = sample("S2");
		ActiveWorkflow aw = flow(Map.of("ADD COMMENTS", ""), List.of(s1, s2));
		// One answer covers both attached samples.
		server.answer(Map.of("CommentField_1", "Low volume"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton", aw,
				aw.getActiveTaskList().get(0), user).passed());
		for (DataRecord s : List.of(s1, s2)) {
			DataRecord comment = s.getChildrenOfType("CommentAdd", user)[0];
			assertEquals("Low volume", comment.getStringVal("CommentField", user));
			assertEquals("Prep", comment.getStringVal("WorkflowName", user));
			// ParentId holds the id of the record the comment sits under.
			assertEquals(s.getRecordId(), comment.getLongVal("ParentId", user));
			assertEquals("Low volume", s.getStringVal("Remarks", user));
		}
	}

	@Test
	void recordsWithASampleIdGetTheirCommentsUnderTheirSamplesAndTheTaggedFieldOnThemselves() throws Exception {
		// Aliquot gets no allowChild for CommentAdd and is tied to samples only by the SampleId
		// string.
		server.defineDataType("Aliquot", "Aliquot", Field.of("SampleId", Field.Type.STRING),
				new Field("LastComment", Field.Type.STRING, "Last Comment", "<!-- COMMENT FIELD FOR ADDED COMMENT -->", List.of()));
		DataRecord s1 = sample("GC-1");
		DataRecord s2 = sample("GC-2");
		DataRecord a1 = server.addRecord("Aliquot", Map.of("SampleId", "GC-1"), user);
		DataRecord a2 = server.addRecord("Aliquot", Map.of("SampleId", "GC-2"), user);
		ActiveWorkflow aw = flow("Aliquot", Map.of("ADD COMMENT", ""), List.of(a1, a2));
		server.answer(Map.of("CommentField_1", "aliquot short"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton", aw,
				aw.getActiveTaskList().get(0), user).passed());
		// Comments land under the Sample records whose SampleId matches, GC-1 for a1 and GC-2 for
		// a2, while the tagged LastComment field is written on the aliquots themselves.
		for (DataRecord s : List.of(s1, s2)) {
			assertEquals("aliquot short", s.getChildrenOfType("CommentAdd", user)[0].getStringVal("CommentField", user));
		}
		for (DataRecord a : List.of(a1, a2)) {
			assertEquals("aliquot short", a.getStringVal("LastComment", user));
		}
	}

	@Test
	void protocolsWithoutSampleParentsGetTheCommentThemselves() throws Exception {
		// SeqProtocol has no SampleId field, and allowChild lets CommentAdd sit directly under it.
		server.defineDataType("SeqProtocol", "Seq Protocol", Field.of("ProtocolId", Field.Type.STRING));
		server.allowChild("SeqProtocol", "CommentAdd");
		DataRecord p1 = server.addRecord("SeqProtocol", Map.of("ProtocolId", "P1"), user);
		DataRecord p2 = server.addRecord("SeqProtocol", Map.of("ProtocolId", "P2"), user);
		ActiveWorkflow aw = flow("SeqProtocol", Map.of("ADD COMMENT", ""), List.of(p1, p2));
		server.answer(Map.of("CommentField_1", "Redo"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton", aw,
				aw.getActiveTaskList().get(0), user).passed());
		for (DataRecord p : List.of(p1, p2)) {
			assertEquals("Redo", p.getChildrenOfType("CommentAdd", user)[0].getStringVal("CommentField", user));
		}
	}

	@Test
	void storedCommentsWithoutTextOrTaskDoNotStopNewComments() throws Exception {
		DataRecord s1 = sample("S1");
		// One stored comment has only a ParentId, with no text or task ids; the experiment's
		// comment has text but no task ids.
		s1.addChild("CommentAdd", Map.of("ParentId", s1.getRecordId()), user);
		experiment.addChild("CommentAdd", Map.of("CommentField", "Old", "ParentId", experiment.getRecordId()), user);
		server.commit();
		ActiveWorkflow aw = flow(Map.of("ADD COMMENT", ""), List.of(s1));
		server.answer(Map.of("CommentField_1", "Hold"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton", aw,
				aw.getActiveTaskList().get(0), user).passed());
		List<String> texts = new ArrayList<>();
		for (DataRecord c : s1.getChildrenOfType("CommentAdd", user)) {
			texts.add(c.getStringVal("CommentField", user));
		}
		// The check uses contains rather than equals because S1 also holds the empty old comment;
		// the list is printed on failure.
		assertTrue(texts.contains("Hold"), texts.toString());

		// A second workflow whose Experiment-typed task holds the experiment itself, answered with
		// the plain CommentField key.
		ActiveWorkflow onExperiment = flow("Experiment", Map.of("ADD COMMENT", ""), List.of(experiment));
		server.answer(Map.of("CommentField", "Bench 4"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "com.renlavex.plugin.workflows.addcomment.AddCommentTaskButton", onExperiment,
				onExperiment.getActiveTaskList().get(0), user).passed());
		// The old comment plus the new Bench 4 one make two, so the earlier comment neither
		// blocked nor replaced the new one.
		assertEquals(2, experiment.getChildrenOfType("CommentAdd", user).length);
	}

	@Test
	void workQueueButtonCommentsOnTheHighlightedRecords() throws Exception {
		DataRecord s1 = sample("S1");
		sample("S2");
		server.answer(Map.of("CommentField_1", "Hold"));
		// The page is a list of data type, workflow name, an empty list, then the highlighted
		// record ids; only S1's id is listed, though S2 also exists.
		List<Object> page = new ArrayList<>(List.of("Sample", "Prep", List.of(), List.of(s1.getRecordId())));
		assertTrue(host.callByClassName("AddCommentWorkQueueButton", host.context(PluginPoint.ACTIONMENU, user).userObject(page)).passed());
		assertEquals("Hold", s1.getChildrenOfType("CommentAdd", user)[0].getStringVal("CommentField", user));
		// The workflow name comes from the page's second element, since no active workflow is
		// passed.
		assertEquals("Prep", s1.getChildrenOfType("CommentAdd", user)[0].getStringVal("WorkflowName", user));
	}
}
