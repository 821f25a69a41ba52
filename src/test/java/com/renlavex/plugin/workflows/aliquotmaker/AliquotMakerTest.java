/*
 * Calls the aliquot maker plugins directly by class name through the plugin host. Data retrieval
 * returns a positional list of sorted samples, earlier well assignments, destination plates and
 * layout settings. The spreadsheet plugins write a PlateMap workbook, named after the workflow,
 * into the server's files. The parts that need a licence refuse to save, or run nothing on an ELN
 * experiment.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.aliquot.AliquotingTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The untyped positional result list is cast to lists of maps.
 */
@SuppressWarnings("unchecked")
class AliquotMakerTest extends AliquotingTestBase {

	@Test
	void retrieveGivesTheSamplesPlatesAndEarlierAssignments() throws Exception {
		DataRecord s1 = sample("S1", 50.0, 10.0);
		DataRecord s2 = sample("S2", 20.0, 5.0);
		DataRecord plate = record("Plate", "PlateId", "P1", "PlateRows", 8, "PlateColumns", 12);
		DataRecord a1 = record("Aliquot", "SampleId", "S1", "DestinationPlateId", "P1", "DestinationWell", "B3");
		// The task options set a 16 by 24 plate and a default fill method; both reappear at the
		// end of the result list.
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("ALIQUOT MAKER PLATE SIZE", "ROWS (16) COLUMNS (24)", "DEFAULT FILL BY METHOD", "Fill By Row"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1, s2, plate, a1));
		PluginHost.Run run = host.callByClassName(RetrieveData.class.getName(),
				host.taskContext(PluginPoint.TASKTOOLBAR, aw, task, user));
		// The result list is read by position: index 0 holds samples, 1 holds prior assignments,
		// 14 holds destination plates, and 17 to 20 hold the layout settings.
		List<Object> returned = run.ran().get(0).result().getResultList();
		// S2 comes before S1, which is not the order they were attached in.
		assertEquals(List.of("S2", "S1"), ((List<Map<String, Object>>) returned.get(0)).stream().map(m -> m.get("SampleId")).toList());
		Map<String, Object> assignment = ((List<Map<String, Object>>) returned.get(1)).get(0);
		// The existing aliquot's plate and well become an assignment keyed by S1's record id,
		// found through its SampleId.
		assertEquals(List.of(s1.getRecordId(), "P1", "B3"), List.of(assignment.get("SampleRecordId"), assignment.get("PlateId"), assignment.get("WellLocation")));
		Map<String, Object> destination = ((List<Map<String, Object>>) returned.get(14)).get(0);
		// Plate P1, attached to the task, is reported as an existing plate.
		assertEquals(List.of("P1", true), List.of(destination.get("PlateId"), destination.get("IsExistingPlate")));
		// The fill method, a false flag, then rows 16 and columns 24 from the option, not the
		// attached plate's 8 by 12.
		assertEquals(List.of("Fill By Row", false, 16, 24), returned.subList(17, 21));
	}

	@Test
	void plateMapSpreadsheetsAreWrittenToTheClient() throws Exception {
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of("ALIQUOT MAKER PLATE SIZE", "ROWS (8) COLUMNS (12)"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// Each inner list is one plate row of well labels.
		List<List<String>> rows = List.of(List.of("S1_1", "S2_1"), List.of("S3_1"));
		// The XLSX plugin takes the plate id followed by the rows.
		assertTrue(host.callByClassName(GenerateAliquotXLSX.class.getName(), host.taskContext(PluginPoint.TASKTOOLBAR, aw, task, user)
				.userObject(List.of("P1", rows))).passed());
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(server.files.get(aw.getActiveWorkflowName() + ".xlsx")))) {
			Sheet sheet = workbook.getSheet("PlateMap");
			// The plate id sits at row 0, column 3. The first row list starts at row 3, column 2,
			// and the second list sits one row lower.
			assertEquals(List.of("P1", "S1_1", "S2_1", "S3_1"), List.of(sheet.getRow(0).getCell(3).getStringCellValue(),
					sheet.getRow(3).getCell(2).getStringCellValue(), sheet.getRow(3).getCell(3).getStringCellValue(),
					sheet.getRow(4).getCell(2).getStringCellValue()));
		}
		// Cleared so the next lookup can only find the CSV plugin's output.
		server.files.clear();
		ActiveWorkflow noSize = typedWorkflow("Aliquot", Map.of());
		// Without a plate size option and given only the rows, the CSV plugin still writes an
		// .xlsx workbook with the same layout.
		assertTrue(host.callByClassName(GenerateAliquotCSV.class.getName(), host.taskContext(PluginPoint.TASKTOOLBAR, noSize,
				noSize.getActiveTaskList().get(0), user).userObject(rows)).passed());
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(server.files.get(noSize.getActiveWorkflowName() + ".xlsx")))) {
			assertEquals("S3_1", workbook.getSheet("PlateMap").getRow(4).getCell(2).getStringCellValue());
		}
	}

	@Test
	void theLicensedPartsOfTheAliquotMakerAreRefused() throws Exception {
		ActiveWorkflow aw = typedWorkflow("Aliquot", Map.of());
		ActiveTask task = aw.getActiveTaskList().get(0);
		PluginHost.Run save = host.callByClassName(SaveData.class.getName(), host.taskContext(PluginPoint.TASKTOOLBAR, aw, task, user)
				.userObject(List.of(List.of(Map.of("SampleRecordId", 1L, "PlateId", "P1", "WellLocation", "A1")))));
		// Saving is refused, and the licence error is the only message shown.
		assertFalse(save.passed());
		assertEquals(List.of("This system is not licensed for Aliquot."), shown("error"));
		NotebookExperiment eln = server.addNotebookExperiment("Aliquoting", user);
		ExperimentTableEntry samples = eln.addExperimentTableEntry("Samples", 1, "Sample", user);
		// The grabber at entry position 2 runs nothing.
		assertTrue(host.grabber(AliquotMakerGrabberPlugin.class.getName(), eln, new ExperimentEntryPosition(null, 2), user).ran().isEmpty());
		for (Class<?> licensed : List.of(AliquotMakerSavePlateSize.class, AliquotMakerAddPlateAccessioningPlugin.class,
				SelectExistingPlatesButton.class, SelectExistingPlatesInitialization.class, OnEntryExtensionTags.class)) {
			// Each licensed plugin, called at entry initialization, runs nothing.
			assertTrue(host.callByClassName(licensed.getName(), host.elnContext(PluginPoint.EXPERIMENTENTRYINITIALIZATION, eln, samples, null, user))
					.ran().isEmpty());
		}
		assertTrue(host.entryInitialization(eln, samples, user).ran().isEmpty());
		// The experiment still holds only its Samples entry, so nothing was added.
		assertEquals(1, eln.getExperimentEntryList(user).size());
	}
}
