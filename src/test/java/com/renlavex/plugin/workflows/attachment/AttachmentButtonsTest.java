/*
 * Tests the attachment task buttons. Each test builds a one-task workflow whose options switch on
 * one button, and queues the user's dialog answers with server.answer. It then runs the button at
 * a toolbar plugin point through host.taskButton and checks the resulting records, the stored
 * bytes and what the server showed. The setup defines the Attachment type and puts one local
 * file's bytes in server.files, which the upload tests read. The flow helper attaches records to
 * the first task. The attachment helper makes Attachment records with stored content for the
 * viewer tests.
 */
package com.renlavex.plugin.workflows.attachment;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import com.renlavex.host.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Attachment buttons: uploading files to the task's records, and showing attached files in the viewer. */
class AttachmentButtonsTest extends LimsTestBase {

	@BeforeEach
	void attachmentType() {
		// The type is flagged as an attachment type, and tests read its content back with
		// getAttachmentData. The ActiveTaskId field exists but no test here checks it.
		server.defineDataType("Attachment", "Attachment", Field.of("AttachmentId", Field.Type.STRING), Field.of("FilePath", Field.Type.FILE),
				Field.of("Comments", Field.Type.STRING), Field.of("ActiveTaskId", Field.Type.LONG)).attachment(true);
		// Without this parent-child rule the upload buttons would have no Sample to hang the new
		// Attachment on, and getChildrenOfType("Attachment") would find nothing.
		server.allowChild("Sample", "Attachment");
		// The file is keyed by its full Windows path, and its bytes are "a,b". The upload tests
		// expect FilePath to keep only the name "run.csv" and the record's content to equal these
		// bytes.
		server.files.put("C:\\data\\run.csv", "a,b".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a one-task "Prep" workflow on Sample, launches it for the test user and attaches the
	 * given records to its only task. The options map decides which button the host treats as
	 * present.
	 */
	private ActiveWorkflow flow(Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("Prep", Map.of(), "");
		w.addTask("Scan", "Action", "Sample", options);
		ActiveWorkflow aw = server.launch(w, user);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	private DataRecord attachment(String path) {
		// Each call makes a separate record, even with the same AttachmentId "A". The file path is
		// the value the viewer tests later look for in the shown message.
		DataRecord a = server.addRecord("Attachment", Map.of("AttachmentId", "A", "FilePath", path), user);
		// The content is stored under the new record id in server.attachments, so it can be found
		// by record id.
		server.attachments.put(a.getRecordId(), "pdf".getBytes(StandardCharsets.UTF_8));
		return a;
	}

	@Test
	void uploadButtonAddsTheFileAsAnAttachmentOfTheOneSelectedRecord() throws Exception {
		DataRecord s1 = sample("S1");
		ActiveWorkflow aw = flow(Map.of("ADD ATTACHMENT DATA RECORD", ""), List.of(s1));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// Two answers are queued in order: the path of the file to upload, then the field values
		// for the new Attachment record.
		server.answer("C:\\data\\run.csv", Map.of("AttachmentId", "Run 1"));
		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "AddAttachmentRecordsTaskButton", aw, task, user).passed());
		// Takes the first Attachment child of S1, which is the record the upload created because
		// S1 had none before.
		DataRecord added = s1.getChildrenOfType("Attachment", user)[0];
		// The stored path is cut down to the file name: "C:\data\run.csv" becomes "run.csv".
		assertEquals("run.csv", added.getStringVal("FilePath", user));
		assertEquals("Run 1", added.getStringVal("AttachmentId", user));
		assertEquals("a,b", new String(added.getAttachmentData(user), StandardCharsets.UTF_8));
		// Besides being saved under S1, the new attachment is also attached to the task itself.
		assertTrue(task.attached().contains(added));
	}

	@Test
	void displayButtonShowsThePickedFileInTheViewer() {
		ActiveWorkflow aw = flow(Map.of("DISPLAY ATTACHMENTS BUTTON", ""), List.of(attachment("/files/report.pdf")));
		// The queued answer is the chosen file name only. The viewer message must still carry the
		// record's full path "/files/report.pdf".
		server.answer(List.of("report.pdf"));
		PluginHost.Run run = host.taskButton(PluginPoint.TASKTOOLBAR, "DisplayAttachmentsButton", aw, aw.getActiveTaskList().get(0), user);
		// Checks that exactly one plugin ran for this button and plugin point.
		assertEquals(1, run.ran().size());
		assertTrue(run.passed());
		// Looks at the first shown entry of kind "clientplugin", which is the viewer dialog opened
		// by the button.
		Server.Shown viewer = server.shown.stream().filter(s -> s.kind().equals("clientplugin")).findFirst().orElseThrow();
		assertTrue(viewer.title().endsWith("AttachmentViewerDialog"));
		assertTrue(viewer.message().contains("/files/report.pdf"));
	}

	@Test
	void reviewButtonOpensTheViewerOnTheTaggedTypeAndGivesItsResult() {
		// Here the option value names the data type, "Attachment", whose attached records the
		// viewer should get. Two attachments are attached so the test can check that both paths
		// reach it.
		ActiveWorkflow aw = flow(Map.of("REVIEW ATTACHMENTS BUTTON", "Attachment"), List.of(attachment("/files/a.pdf"), attachment("/files/b.pdf")));
		// The queued PluginResult(true) is the viewer's reply, and the test expects the button's
		// run to pass with it.
		server.answer(new PluginResult(true));
		PluginHost.Run run = host.taskButton(PluginPoint.TASKFORMTOOLBAR, "ReviewAttachmentsViewerButton", aw, aw.getActiveTaskList().get(0), user);
		assertTrue(run.passed());
		String data = server.shown.stream().filter(s -> s.kind().equals("clientplugin")).findFirst().orElseThrow().message();
		assertTrue(data.contains("/files/a.pdf") && data.contains("/files/b.pdf"));
	}

	@Test
	void uploadDocumentsToolbarAttachesEachFileToEachRecordOfTheType() throws Exception {
		DataRecord s1 = sample("S1");
		DataRecord s2 = sample("S2");
		// The option key names the target type, "UPLOAD DOCUMENTS FOR Sample", and both samples
		// are attached to the task.
		ActiveWorkflow aw = flow(Map.of("UPLOAD DOCUMENTS FOR Sample", ""), List.of(s1, s2));
		// The answers are one file path and the values applied to each new record, here a Comments
		// text.
		server.answer(List.of("C:\\data\\run.csv"), Map.of("Comments", "plate scan"));
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "UploadDocumentForDataTypeToolbar", aw, aw.getActiveTaskList().get(0), user).passed());
		// One chosen file gives a separate Attachment child on each record of the type, each
		// carrying the comment and the file's bytes.
		for (DataRecord s : List.of(s1, s2)) {
			DataRecord doc = s.getChildrenOfType("Attachment", user)[0];
			assertEquals("plate scan", doc.getStringVal("Comments", user));
			assertEquals("a,b", new String(doc.getAttachmentData(user), StandardCharsets.UTF_8));
		}
		assertTrue(shown("popup Info").get(0).startsWith("Successfully added documents"));
	}
}
