/*
 * Tests the export task options. Excel exports on submit, on entry and from a button, a CSV
 * button, and a plate map written into a template. Each test builds a one-task Data Collection
 * workflow on a given type with the export option. It queues the file name the user types, runs
 * the plugin through the host and reads the file from server.files. The .xls files are opened with
 * POI's HSSFWorkbook and the plate map with XSSFWorkbook, then checked cell by cell.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Exports of a task's records: Excel and CSV files of the data collection, and the plate map from its template. */
class ExportTest extends LimsTestBase {

	/**
	 * Builds and launches an "Export" workflow with one Data Collection task on dataType and
	 * attaches the given records to it.
	 */
	private ActiveWorkflow flow(String dataType, Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("Export", Map.of(), "");
		w.addTask("Task", "Data Collection", dataType, options);
		ActiveWorkflow aw = server.launch(w, user);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	@Test
	void excelExportOnSubmitWritesTheRecordsValuesUnderTheirDisplayNames() throws Exception {
		DataRecord s1 = server.addRecord("Sample", Map.of("SampleId", "S1", "Volume", 5.0), user);
		ActiveWorkflow aw = flow("Sample", Map.of("EXPORT TO EXCEL SUBMIT", ""), List.of(s1));
		// The queued answer is the file name. The exporter adds ".xls", so the file is stored as
		// "run 1.xls".
		server.answer("run 1");
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(server.files.get("run 1.xls")))) {
			Sheet sheet = wb.getSheetAt(0);
			// Column order is not fixed, so the two header cells are collected and searched by
			// name.
			List<String> header = List.of(sheet.getRow(0).getCell(0).getStringCellValue(), sheet.getRow(0).getCell(1).getStringCellValue());
			assertTrue(header.contains("SampleId") && header.contains("Volume"), header.toString());
			int idColumn = header.indexOf("SampleId");
			assertEquals("S1", sheet.getRow(1).getCell(idColumn).getStringCellValue());
			// With two columns the other column index is 1 - idColumn: if SampleId is column 0,
			// Volume is column 1, and the reverse.
			assertEquals(5.0, sheet.getRow(1).getCell(1 - idColumn).getNumericCellValue());
		}
	}

	@Test
	void excelExportOnEntryWritesTheAttachedRecords() throws Exception {
		ActiveWorkflow aw = flow("Sample", Map.of("EXPORT TO EXCEL ENTRY", ""), List.of(sample("S1")));
		server.answer("entry");
		assertTrue(host.taskEntry(aw, aw.getActiveTaskList().get(0), user).result("ExportDCtoExcelEntry").isPassed());
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(server.files.get("entry.xls")))) {
			Sheet sheet = wb.getSheetAt(0);
			// Two physical rows are the header plus the single attached record.
			assertEquals(2, sheet.getPhysicalNumberOfRows());
			assertTrue(sheet.getRow(1).getCell(0).toString().equals("S1") || sheet.getRow(1).getCell(1).toString().equals("S1"));
		}
	}

	@Test
	void csvButtonShowsOnTaggedTasksAndWritesOneLinePerRecord() {
		ActiveWorkflow aw = flow("Sample", Map.of("EXPORT TO CSV TOOLBAR BUTTON", ""), List.of(sample("S1"), sample("S2")));
		ActiveTask task = aw.getActiveTaskList().get(0);
		// An empty answer leaves the file name "Samples.csv", which is what the test then reads.
		server.answer("");
		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "ExportDCtoCsvButton", aw, task, user).passed());
		String csv = new String(server.files.get("Samples.csv"), StandardCharsets.UTF_8);
		// Lines end with CRLF, and three pieces are the header plus one line for each of the two
		// samples.
		assertEquals(3, csv.split("\r\n").length);
		assertTrue(csv.contains("S1") && csv.contains("S2"));
		ActiveWorkflow untagged = flow("Sample", Map.of(), List.of());
		// On a task without the CSV option, the host runs no plugin for the button.
		assertTrue(host.taskButton(PluginPoint.TASKTABLETOOLBAR, "ExportDCtoCsvButton", untagged, untagged.getActiveTaskList().get(0), user).ran().isEmpty());
	}

	@Test
	void excelButtonExportsTheTaskRecordsToTheNamedWorkbook() throws Exception {
		ActiveWorkflow aw = flow("Sample", Map.of("EXPORT TO EXCEL TOOLBAR BUTTON", ""), List.of(sample("S1")));
		// Two answers are queued, and the test expects two input prompts and a workbook stored as
		// "tubes.xls".
		server.answer("tubes.txt", "tubes");
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "ExportDCtoExcelButton", aw, aw.getActiveTaskList().get(0), user).passed());
		assertEquals(2, shown("input").size());
		try (Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(server.files.get("tubes.xls")))) {
			// The sheet is named after the data type, and it holds the header plus one record row.
			assertEquals("Sample", wb.getSheetName(0));
			assertEquals(2, wb.getSheetAt(0).getPhysicalNumberOfRows());
		}
	}

	@Test
	void plateMapPutsEachSampleInItsWellOfTheTemplate() throws Exception {
		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		server.addField("Sample", Field.of("RowPosition", Field.Type.STRING));
		server.addField("Sample", Field.of("ColPosition", Field.Type.STRING));
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		// The sample sits in well B3 of plate P1, with Volume 4.0 as the field to show.
		plate.addChild("Sample", Map.of("SampleId", "S1", "RowPosition", "B", "ColPosition", "3", "Volume", 4.0), user);
		server.commit();
		// The option value FIELDS TO SHOW(Volume) picks which fields appear in each well cell
		// above the sample id.
		ActiveWorkflow aw = flow("Plate", Map.of("EXPORT PLATEMAP TO EXCEL", "FIELDS TO SHOW(Volume)"), List.of(plate));
		assertTrue(host.taskSubmit(aw, aw.getActiveTaskList().get(0), user).passed());
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(server.files.get("PlateMap1.xlsx")))) {
			Sheet sheet = wb.getSheet("PlateMap");
			// The template puts the plate id at row 0, cell 3.
			assertEquals("P1", sheet.getRow(0).getCell(3).getStringCellValue());
			// Well B3 lands at row index 4, cell index 4. Its text is the shown fields and then
			// the SampleId, each ending with CRLF: "4.0\r\nS1\r\n".
			assertEquals("4.0\r\nS1\r\n", sheet.getRow(4).getCell(4).getStringCellValue());
		}
	}
}
