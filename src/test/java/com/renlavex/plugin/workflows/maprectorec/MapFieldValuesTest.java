/*
 * Tests the field-mapping option on task entry. The option key names the source and destination
 * types in brackets. Its value "DO COPY (ON TASK ENTRY) CREATE DESTINATION RECORDS AS CHILDREN"
 * makes entry create one Aliquot child per attached Sample, holding the sample's copied SampleId.
 */
package com.renlavex.plugin.workflows.maprectorec;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MapFieldValuesTest extends LimsTestBase {

	@Test
	void mapFieldValuesCreatesChildDestinationsWithTheSourcesValues() throws Exception {
		server.defineDataType("Aliquot", "Aliquot", Field.of("SampleId", Field.Type.STRING), Field.of("Volume", Field.Type.DOUBLE));
		server.allowChild("Sample", "Aliquot");
		DataRecord sample = server.addRecord("Sample", Map.of("SampleId", "S-1", "Volume", 7.0), user);
		// The brackets hold the source type [Sample] and the destination type [Aliquot], and the
		// value chooses when to copy and how destinations are made.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("MAP FIELD VALUES FROM [Sample] TO [Aliquot]",
				"DO COPY (ON TASK ENTRY) CREATE DESTINATION RECORDS AS CHILDREN"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(sample));
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(MapFieldValuesFromRecToRecEntryMiddle.class.getName()));
		// A null condition returns every Aliquot, and exactly one must exist for the single
		// sample.
		List<DataRecord> aliquots = server.query("Aliquot", null);
		assertEquals(1, aliquots.size());
		// getLastSavedValue shows the copied value was saved, not only set in memory.
		assertEquals("S-1", aliquots.get(0).getLastSavedValue("SampleId", user));
		// The new Aliquot's only parent is the source sample.
		assertEquals(List.of(sample), aliquots.get(0).getParents(user));
	}
}
