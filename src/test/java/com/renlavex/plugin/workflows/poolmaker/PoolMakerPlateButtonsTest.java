/*
 * Calls the pool maker plate buttons by class name in an ELN context for one table entry, and
 * checks their results and the entry's options. Setup before each test builds the plate POOL-7
 * holding sample S-9 at B3 with an index assignment, commits, and gives the Pooling entry options
 * for pool assignment, 384-well aliquoting and a list of existing plates holding 41. That
 * existing-plate option is a comma-separated list of plate record IDs that swapping appends to and
 * removing takes from.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The pool maker page's plate buttons in the ELN: swap in an existing plate, a new one, or take a plate out. */
class PoolMakerPlateButtonsTest extends LimsTestBase {
	private static final String EXISTING = "USE EXISTING PLATE RECORD ID";
	private NotebookExperiment experiment;
	private ExperimentEntry pooling;
	private DataRecord plate;

	@BeforeEach
	void poolingEntry() throws Exception {
		server.addField("Sample", Field.of("RowPosition", Field.Type.STRING));
		server.addField("Sample", Field.of("ColPosition", Field.Type.STRING));
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		server.defineDataType("Pooling", "Pooling", Field.of("SampleId", Field.Type.STRING));
		server.allowChild("Plate", "Sample");
		plate = server.addRecord("Plate", Map.of("PlateId", "POOL-7"), user);
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexId", Field.Type.STRING), Field.of("IndexTag", Field.Type.STRING));
		server.allowChild("Sample", "IndexAssignment");
		// The sample sits at row B, column 3 of the plate and has the index assignment D701 as its
		// child.
		plate.addChild("Sample", Map.of("SampleId", "S-9", "RowPosition", "B", "ColPosition", "3"), user)
				.addChild("IndexAssignment", Map.of("IndexId", "D701", "IndexTag", "ATTACTCG"), user);
		server.commit();
		experiment = server.addNotebookExperiment("Pooling 1", user);
		pooling = experiment.addExperimentTableEntry("Pool Maker", 1, "Pooling", user);
		experiment.setEntryOptions(pooling, new HashMap<>(Map.of("POOL MAKER", "ASSIGN POOLS", "ALIQUOTING 384 WELL", "", EXISTING, "41")), user);
	}

	/**
	 * Runs the plugin in an ELN context on this experiment and the pooling entry, with pageData as
	 * the user object; the buttons that need no page input get null.
	 */
	private PluginHost.Run call(Class<?> plugin, Object pageData) {
		return host.callByClassName(plugin.getName(), host.elnContext(null, experiment, pooling, null, user).userObject(pageData));
	}

	@SuppressWarnings("unchecked")
	@Test
	void swappingInAnExistingPlateGivesItsSamplesAndRemembersThePlate() throws Exception {
		// The queued answer picks this plate in the button's prompt.
		server.answer(List.of(plate));
		PluginHost.Run run = call(SwapPlateButton.class, null);
		assertTrue(run.passed(), String.valueOf(server.shown));
		List<Map<String, Object>> assignments = (List<Map<String, Object>>) run.result("SwapPlateButton").getResultList().get(0);
		assertEquals(1, assignments.size());
		// Row B and column 3 join into the destination location B3.
		assertEquals("B3", assignments.get(0).get("DestinationLocation"));
		assertEquals("POOL-7", assignments.get(0).get("DestinationPlateId"));
		// The map reads back into the same assignment, index included.
		PoolMakerAssignment readBack = new PoolMakerAssignment(assignments.get(0));
		assertEquals("D701", readBack.getIndexId());
		assertEquals("ATTACTCG", readBack.getIndexTag());
		// The swapped plate's record ID is appended after the existing 41.
		assertEquals("41," + plate.getRecordId(), experiment.getEntryOptions(pooling, user).get(EXISTING));
	}

	@SuppressWarnings("unchecked")
	@Test
	void swappingToANewPlateGivesTheTaggedPlateSize() {
		PluginHost.Run run = call(SwapToNewPlateButton.class, null);
		// With the ALIQUOTING 384 WELL option the new plate is 16 rows by 24 columns, 384 wells.
		assertEquals(Map.of("PlateRows", 16, "PlateColumns", 24), run.result("SwapToNewPlateButton").getResultList().get(0));
	}

	@Test
	void removingAPlateTakesItOutOfTheExistingPlates() throws Exception {
		experiment.addEntryOptions(pooling, Map.of(EXISTING, "41," + plate.getRecordId()), user);
		// The page data gives the plate as a row with its RecordId; removing it leaves only 41.
		assertTrue(call(PoolMakerRemovePlate.class, List.of(Map.of("RecordId", plate.getRecordId()))).passed());
		assertEquals("41", experiment.getEntryOptions(pooling, user).get(EXISTING));
	}
}
