/*
 * Drives the high-throughput indexing plugins through the host's ELN entry points. The setup
 * builds plate P-1 with wells A1 and B1, and three index sets of which only UDI Set A holds an
 * index, the one for A1. It also builds a three-entry experiment in which the indexing entry
 * depends on the plates entry and the library plates entry depends on the indexing entry.
 * Initialization fills the indexing entry with one detail per plate, validation reads the chosen
 * set and writes a library plate, and the selection-list helper fires the selection plugins
 * against one detail record.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.invocation.SelectionListPlugin;
import com.renlavex.api.plugin.invocation.context.SelectionListContext;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** High-throughput indexing in the ELN: each plate gets an index set, whose indexes go to the wells of a new library plate. */
class HTIndexingTest extends LimsTestBase {
	/**
	 * Short alias for the string field type, which most field definitions below use.
	 */
	private static final Field.Type S = Field.Type.STRING;
	private NotebookExperiment experiment;
	private ExperimentEntry indexing;
	private ExperimentEntry libraryPlates;

	/**
	 * Builds a string field whose display name equals its name and whose tag is the given marker
	 * text; the IndexingDetail fields are made this way.
	 */
	private static Field tagged(String name, String tag) {
		return new Field(name, S, name, tag, List.of());
	}

	@BeforeEach
	void experiment() throws Exception {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", S), Field.of("PlateRows", Field.Type.INTEGER));
		server.defineDataType("PlateWell", "Plate Well", Field.of("PlateId", S), Field.of("SampleId", S), Field.of("RowPosition", S), Field.of("ColPosition", S));
		server.defineDataType("PlateWellIndex", "Plate Well Index", Field.of("PlateId", S), Field.of("SampleId", S), Field.of("RowPosition", S),
				Field.of("ColPosition", S), Field.of("IndexId", S), Field.of("IndexTag", S));
		server.defineDataType("IndexAssignmentBatch", "Index Batch", Field.of("IndexSetName", S), Field.of("IndexType", S));
		server.defineDataType("IndexAssignment", "Index Assignment", Field.of("IndexId", S), Field.of("IndexTag", S), Field.of("RowPosition", S),
				Field.of("ColPosition", S));
		// The indexing entry's record type; each of its three fields carries an HT Indexing marker
		// in its tag.
		server.defineDataType("IndexingDetail", "Indexing Detail", tagged("PlateId", "<!-- HT Indexing Plate ID -->"),
				tagged("IndexType", "<!-- HT Indexing Index Type -->"), tagged("IndexSetName", "<!-- HT Indexing Set Name -->"));
		// These links let wells sit under plates and well indexes under wells; the validation test
		// reads the library plate's wells and their PlateWellIndex children through them.
		server.allowChild("Plate", "PlateWell");
		server.allowChild("Plate", "Plate");
		server.allowChild("PlateWell", "PlateWell");
		server.allowChild("PlateWell", "PlateWellIndex");
		server.allowChild("IndexAssignmentBatch", "IndexAssignment");
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P-1", "PlateRows", 8), user);
		// Two wells are created, A1 holding S-1 and B1 holding S-2; PlateRows 8 is the value the
		// library plate is expected to copy.
		for (String[] well : new String[][] { { "A", "1", "S-1" }, { "B", "1", "S-2" } }) {
			plate.addChild("PlateWell", Map.of("PlateId", "P-1", "RowPosition", well[0], "ColPosition", well[1], "SampleId", well[2]), user);
		}
		// Only UDI Set A gets an index, and only for row A, column 1, so well B1 will find no
		// match.
		DataRecord set = server.addRecord("IndexAssignmentBatch", Map.of("IndexSetName", "UDI Set A", "IndexType", "UDI"), user);
		set.addChild("IndexAssignment", Map.of("IndexId", "UDI001", "IndexTag", "AACCGGTT", "RowPosition", "A", "ColPosition", "1"), user);
		// Set B has the same UDI type as Set A while CD Set has another type; the selection-list
		// test relies on this split.
		server.addRecord("IndexAssignmentBatch", Map.of("IndexSetName", "UDI Set B", "IndexType", "UDI"), user);
		server.addRecord("IndexAssignmentBatch", Map.of("IndexSetName", "CD Set", "IndexType", "Combinatorial"), user);
		server.commit();

		experiment = server.addNotebookExperiment("Library Prep 1", user);
		ExperimentEntry plates = experiment.addExperimentTableEntry("Plates", 1, "Plate", user);
		experiment.addRecordsToTableEntry(plates, List.of(plate), user);
		indexing = experiment.addExperimentTableEntry("Index Assignment", 2, "IndexingDetail", user);
		// The high-throughput option is set by its key alone, with an empty value.
		experiment.setEntryOptions(indexing, Map.of("INDEX HIGH THROUGHPUT PLATES", ""), user);
		// The dependency chain runs from plates to indexing to library plates; detail records come
		// from the plates entry and the new plate must land in the library plates entry.
		indexing.addDependency(plates);
		libraryPlates = experiment.addExperimentTableEntry("Library Plates", 3, "Plate", user);
		libraryPlates.addDependency(indexing);
	}

	@Test
	void entryInitializationGivesTheIndexingEntryADetailForEachPlate() throws Exception {
		// One detail record is expected per plate in the plates entry, which here means just P-1.
		assertTrue(host.entryInitialization(experiment, indexing, user).passed());
		assertEquals(1, indexing.records().size());
		assertEquals("P-1", indexing.records().get(0).getStringVal("PlateId", user));
	}

	@Test
	void openingANewExperimentInitializesTheIndexingEntryWhenTheProtocolAsks() throws Exception {
		// Without the experiment option, opening the notebook runs no plugin at all.
		assertTrue(host.notebookOpened(experiment, user).ran().isEmpty());
		// Once the launch option is set, opening the notebook initializes the indexing entry as
		// the previous test does directly.
		experiment.setNotebookExperimentOptionMap(Map.of("INITIALIZE HT INDEXING STEP ON EXPERIMENT LAUNCH", ""), user);
		assertTrue(host.notebookOpened(experiment, user).passed());
		assertEquals(1, indexing.records().size());
	}

	@Test
	void validationMakesALibraryPlateWhoseWellsCarryTheSetsIndexes() throws Exception {
		assertTrue(host.entryInitialization(experiment, indexing, user).passed());
		// The set chosen on the detail record is committed, because validation reads it from
		// there.
		indexing.records().get(0).setDataField("IndexSetName", "UDI Set A", user);
		server.commit();

		// The failure message prints everything shown to the user, so a failed run shows the
		// popups that explain it.
		assertTrue(host.entryValidation(experiment, indexing, user).passed(), String.valueOf(server.shown));
		DataRecord library = libraryPlates.records().get(0);
		// The library plate id is the source id with -1 appended, P-1 becoming P-1-1, and its row
		// count is copied from P-1.
		assertEquals("P-1-1", library.getStringVal("PlateId", user));
		assertEquals(8, library.getIntegerVal("PlateRows", user));
		// Both wells are copied, even though only A1 gets an index.
		DataRecord[] wells = library.getChildrenOfType("PlateWell", user);
		assertEquals(2, wells.length);
		// A1's index record combines the set's id and tag with the sample from the matching source
		// well.
		DataRecord index = wells[0].getChildrenOfType("PlateWellIndex", user)[0];
		assertEquals(List.of("UDI001", "AACCGGTT", "S-1"), List.of(index.getStringVal("IndexId", user), index.getStringVal("IndexTag", user),
				index.getStringVal("SampleId", user)));
		// the set has no index for B1: that well is named in a warning and gets none
		assertEquals(0, wells[1].getChildrenOfType("PlateWellIndex", user).length);
		// The well is named by its row letter followed by its column number, so B and 1 become B1.
		assertEquals("Missing an index assignment for well B1", shown("popup Warning").get(0));
	}

	@SuppressWarnings("unchecked")
	@Test
	void theSetListOffersTheSetsOfTheRowsIndexTypeAndTheTypeListTheTypes() throws Exception {
		// A detail record created directly with type UDI, outside the entry's initialization.
		DataRecord detail = server.addRecord("IndexingDetail", Map.of("PlateId", "P-1", "IndexType", "UDI"), user);
		// Only sets whose IndexType equals the row's type are offered, so CD Set is left out.
		assertEquals(List.of("UDI Set A", "UDI Set B"), selectionList(detail, "IndexSetName"));
		// With no Index Types pick list, the choices are the distinct set types in sorted order,
		// Combinatorial before UDI.
		assertEquals(List.of("Combinatorial", "UDI"), selectionList(detail, "IndexType"));
		// Once an Index Types pick list exists, its entries replace the set types and are sorted
		// as well: UDI, TruSeq LT becomes TruSeq LT, UDI.
		server.pickLists.put("Index Types", new ArrayList<>(List.of("UDI", "TruSeq LT")));
		assertEquals(List.of("TruSeq LT", "UDI"), selectionList(detail, "IndexType"));
	}

	/**
	 * Builds a selection-field ELN context on the indexing entry with the detail as the current
	 * and only record, fires the selection-list plugins at it, and returns the list produced by
	 * HTIndexTypeOrSetSelectionList.
	 */
	private List<Object> selectionList(DataRecord detail, String field) {
		ServerPluginContext context = host.elnContext(PluginPoint.SELECTIONDATAFIELD, experiment, indexing, null, user)
				.records("IndexingDetail", detail, List.of(detail)).dataFieldName(field);
		PluginHost.Run run = host.fire(context, SelectionListPlugin.class, new SelectionListContext(context));
		return run.result("HTIndexTypeOrSetSelectionList").getResultList();
	}
}
