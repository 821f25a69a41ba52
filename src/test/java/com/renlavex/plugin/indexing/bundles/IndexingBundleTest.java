/*
 * Checks that importing IndexingBundle into a server whose Exemplar Configurations workflow has
 * three tasks adds two configuration tasks and writes sixteen default index assignments under the
 * single configuration record. The bundle is imported twice in a row, and every count checked
 * afterwards is the one a single import gives, so the second import must add neither tasks nor
 * records.
 */
package com.renlavex.plugin.indexing.bundles;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Importing the indexing bundle places its configuration tasks and loads the default index assignments once. */
class IndexingBundleTest extends LimsTestBase {

	@Test
	void importPlacesTasksAndLoadsDefaultIndexesOnce() throws Throwable {
		// The data types and the parent-child link are defined before the import, because the
		// import writes IndexAssignment records as children of the ExemplarConfig record.
		server.defineDataType("ExemplarConfig", "Exemplar Config", Field.of("ConfigName", Field.Type.STRING));
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexId", Field.Type.STRING),
				Field.of("IndexTag", Field.Type.STRING), Field.of("IndexType", Field.Type.STRING));
		server.allowChild("ExemplarConfig", "IndexAssignment");
		Workflow config = server.addWorkflow("Exemplar Configurations", Map.of(), "");
		config.addTask("Welcome", "Action", "ExemplarConfig", Map.of());
		config.addTask("Sample Types", "Action", "ExemplarConfig", Map.of());
		config.addTask("Finish", "Action", "ExemplarConfig", Map.of());

		host.importBundle(IndexingBundle.class.getName(), user);
		// This second import of the same bundle must leave the task list, the assignment count and
		// the single config record exactly as the first import left them.
		host.importBundle(IndexingBundle.class.getName(), user);

		// The two new tasks go between Sample Types and Finish, and the existing tasks keep their
		// order.
		assertEquals(List.of("Welcome", "Sample Types", "Index Assignment Configurations", "Multiplexing Configurations", "Finish"),
				config.getTaskList().stream().map(Task::getTaskName).toList());
		List<DataRecord> indexes = server.query("IndexAssignment", null);
		assertEquals(16, indexes.size());
		// The assertion relies on the query returning AD001 first, with its tag and its TruSeq LT
		// type.
		assertEquals(List.of("AD001", "ATCACG", "TruSeq LT"), List.of(indexes.get(0).getStringVal("IndexId", user),
				indexes.get(0).getStringVal("IndexTag", user), indexes.get(0).getStringVal("IndexType", user)));
		assertEquals(1, server.query("ExemplarConfig", null).size());
		// All sixteen assignments hang under the one ExemplarConfig record, as the allowChild call
		// in the setup permits.
		assertEquals(16, server.query("ExemplarConfig", null).get(0).getChildren(user).length);
	}
}
