/*
 * Checks the volume plugins against a Sample that starts at volume 10. An entry option adds to the
 * volume, submit options subtract, and an unreadable option value fails the submit with an error.
 * A second test covers the table button that writes volumes from the user's table answer.
 */
package com.renlavex.plugin.workflows.adjustvolume;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AdjustVolumeTest extends LimsTestBase {

	@Test
	void adjustVolumeAddsOnEntryOnceAndSubtractsOnSubmitDownToZero() throws Exception {
		DataRecord sample = server.addRecord("Sample", Map.of("SampleId", "S-1", "Volume", 10.0), user);
		ActiveWorkflow aw = workflow(Map.of(), Map.of("ADJUST VOLUME ENTRY", "ADD 2.5"), Map.of("ADJUST VOLUME SUBMIT", "SUBTRACT 20"),
				Map.of("ADJUST VOLUME SUBMIT", "TAKE 3"));
		aw.getActiveTaskList().forEach(t -> t.addAttachedDataRecords(List.of(sample)));
		ActiveTask first = aw.getActiveTaskList().get(0);
		// Entering the first task twice adds 2.5 only once, so 10 becomes 12.5, not 15.
		host.taskEntry(aw, first, user);
		host.taskEntry(aw, first, user);
		assertEquals(12.5, sample.getDoubleVal("Volume", user));
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(1), user).passed());
		// Subtracting 20 from 12.5 would give -7.5, so the value stops at 0.0; it is read as the
		// last saved value, so the change was stored.
		assertEquals(0.0, server.getRecord(sample.getRecordId()).getLastSavedValue("Volume", user));
		// TAKE is not an accepted operation, so the submit fails and the first shown error points
		// to the required format.
		assertFalse(host.taskSubmit(aw, aw.getActiveTaskList().get(2), user).passed());
		assertTrue(shown("error").get(0).startsWith("The task option value for the ADJUST VOLUME tag is not in the required"));
	}

	@Test
	void editVolumeButtonShowsWithItsTagAndWritesTheTableAnswer() throws Exception {
		DataRecord sample = server.addRecord("Sample", Map.of("SampleId", "S-1", "Volume", 10.0), user);
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SHOW EDIT VOLUME TABLE BUTTON", ""), Map.of());
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(sample));
		// Task 1 has no SHOW EDIT VOLUME TABLE BUTTON option, so the button runs nothing there.
		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "EditVolumeTableButton", aw, aw.getActiveTaskList().get(1), user).ran().isEmpty());
		// With no queued table answer the button fails; with one row keyed by SampleId it writes
		// 4.0 into the matching sample.
		assertFalse(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "EditVolumeTableButton", aw, task, user).passed());
		server.answer(List.of(Map.of("SampleId", "S-1", "Volume", 4.0)));
		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "EditVolumeTableButton", aw, task, user).passed());
		assertEquals(4.0, sample.getDoubleVal("Volume", user));
	}
}
