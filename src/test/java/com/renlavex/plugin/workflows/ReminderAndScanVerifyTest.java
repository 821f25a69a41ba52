/*
 * Tests two prompting plugins through one-task workflows. The yes/no reminder shows a dialog whose
 * header and body come from bracketed option text, and the answer decides whether the run passes.
 * Scan verify takes the attached records off the task on entry and records their ids. On submit it
 * compares the rescanned records against those ids.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReminderAndScanVerifyTest extends LimsTestBase {

	@Test
	void reminderAsksOnEntryAndSubmitAndAnswerDecides() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("DISPLAY YES NO REMINDER ENTRY", "Header [Check] Body [Gloves on?]",
				"DISPLAY YES NO REMINDER SUBMIT", "Body [Labels printed?]"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// Entry is answered yes and passes. The later submit fails and leaves the task READY.
		server.answer(true);
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertEquals("Check", server.shown.get(0).title());
		assertEquals("Gloves on?", server.shown.get(0).message());
		assertFalse(host.taskSubmit(aw, task, user).passed());
		// The submit option has no Header, so its dialog is titled "Reminder".
		assertEquals("Reminder", server.shown.get(1).title());
		assertEquals(ActiveTask.READY, task.getStatus());
	}

	@Test
	void reminderWithoutBodyIsAnError() {
		// A Header without a Body fails entry with a formatting error.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("DISPLAY YES NO REMINDER ENTRY", "Header [Only]"));
		assertFalse(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		assertTrue(shown("error").get(0).contains("needs to be formatted as BODY"));
	}

	@Test
	void scanVerifyTakesRecordsOffOnEntryAndChecksTheScansOnSubmit() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SCAN VERIFY", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		DataRecord s1 = sample("S-1");
		DataRecord s2 = sample("S-2");
		task.addAttachedDataRecords(List.of(s1, s2));
		assertTrue(host.taskEntry(aw, task, user).passed());
		assertTrue(task.attached().isEmpty());
		// Entry detaches every record and stores each id in the option value, followed by a "|".
		assertEquals(s1.getRecordId() + "|" + s2.getRecordId() + "|", task.getTask().options().get("SCAN VERIFY"));

		DataRecord stray = sample("S-3");
		task.addAttachedDataRecords(List.of(s1, stray));
		assertFalse(host.taskSubmit(aw, task, user).passed());
		// The missing s2 and the extra stray each get their own error, in that order.
		assertEquals(List.of("Record to verify \"Sample " + s2.getRecordId() + "\" not found in scanned list.",
				"Scanned record \"Sample " + stray.getRecordId() + "\" not found in the list of records to verify, please remove from list."),
				shown("error"));

		task.removeAttachedDataRecords(List.of(stray));
		task.addAttachedDataRecords(List.of(s2));
		// With stray removed and s2 rescanned, the list matches and submit passes.
		assertTrue(host.taskSubmit(aw, task, user).passed());
	}

	@Test
	void scanVerifyEntryNeedsAttachedRecords() {
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SCAN VERIFY", ""));
		// Entry with nothing attached fails with the error shown here.
		assertFalse(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(List.of("No samples attached to task."), shown("error"));
	}
}
