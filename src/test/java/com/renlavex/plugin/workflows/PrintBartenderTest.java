/*
 * Checks label printing, where each test reads the CSV files written into a temporary folder.
 * Setup registers one active Label Printer instrument whose NetworkFilePath is that folder. flow()
 * builds a one-task Sample workflow with the given options and attaches the records, and entry()
 * builds a notebook table entry holding one new sample. File names are the type, an underscore and
 * the task or entry id, with a copy number after the id when several copies print.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Label printing: a CSV of the records' fields in the label printer's folder, from a task or a notebook entry. */
class PrintBartenderTest extends LimsTestBase {
	/**
	 * JUnit gives each test a new folder and removes it afterwards.
	 */
	@TempDir
	Path printer;

	@BeforeEach
	void labelPrinter() {
		server.defineDataType("Instrument", "Instrument", Field.of("InstrumentType", Field.Type.STRING),
				Field.of("IsActive", Field.Type.BOOLEAN), Field.of("NetworkFilePath", Field.Type.STRING));
		// This record is how the plugins find where to write; its NetworkFilePath is the temp
		// folder.
		server.addRecord("Instrument", Map.of("InstrumentType", "Label Printer", "IsActive", true, "NetworkFilePath", printer.toString()), user);
	}

	private ActiveWorkflow flow(Map<String, String> options, List<DataRecord> records) {
		Workflow w = server.addWorkflow("Labels", Map.of(), "");
		w.addTask("Print", "Action", "Sample", options);
		ActiveWorkflow aw = server.launch(w, user);
		aw.getActiveTaskList().get(0).addAttachedDataRecords(records);
		return aw;
	}

	private List<String> lines(String fileName) throws Exception {
		return Files.readAllLines(printer.resolve(fileName));
	}

	@Test
	void submitPrintsOneLinePerSampleAndMarksTheOptionComplete() throws Exception {
		ActiveWorkflow aw = flow(Map.of("PRINT BARTENDER Sample", "SampleId, Volume"),
				List.of(server.addRecord("Sample", Map.of("SampleId", "S2", "Volume", 1.5), user), sample("S1")));
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// The header joins the listed fields with commas once the spaces in "SampleId, Volume" are
		// trimmed. Rows follow attachment order, and S1 has no Volume, so its last column is
		// empty. After printing, ", COMPLETE" is appended to the option value.
		assertEquals(List.of("SampleId,Volume", "S2,1.5", "S1,"), lines("Sample_" + task.getActiveTaskId() + ".csv"));
		assertEquals("SampleId, Volume, COMPLETE", task.getTask().options().get("PRINT BARTENDER Sample"));
	}

	@Test
	void submitWithNoRecordsOfTheTypePassesAndPrintsNothing() throws Exception {
		ActiveWorkflow aw = flow(Map.of("PRINT BARTENDER Sample", "SampleId"), List.of());
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskSubmit(aw, task, user).passed());
		// With no Sample attached, submit still passes and no file is created.
		assertFalse(Files.exists(printer.resolve("Sample_" + task.getActiveTaskId() + ".csv")));
	}

	@Test
	void buttonShowsForTheButtonOptionAndPrintsEachCopy() throws Exception {
		ActiveWorkflow aw = flow(Map.of("PRINT BARTENDER BUTTON Sample x2", "SampleId"), List.of(sample("S1")));
		ActiveTask task = aw.getActiveTaskList().get(0);
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "PrintBartenderButton", aw, task, user).passed());
		// "x2" at the end of the option key prints two copies. Each copy is its own file, numbered
		// 1 and 2 after the task id.
		assertEquals(List.of("SampleId", "S1"), lines("Sample_" + task.getActiveTaskId() + "1.csv"));
		assertEquals(List.of("SampleId", "S1"), lines("Sample_" + task.getActiveTaskId() + "2.csv"));
		ActiveWorkflow plain = flow(Map.of("PRINT BARTENDER Sample", "SampleId"), List.of(sample("S2")));
		// A task with only the plain PRINT BARTENDER option shows no button, so no plugin runs.
		assertTrue(host.taskButton(PluginPoint.TASKTOOLBAR, "PrintBartenderButton", plain, plain.getActiveTaskList().get(0), user).ran().isEmpty());
	}

	private ExperimentEntry entry(NotebookExperiment experiment, Map<String, String> options) throws Exception {
		// The options are set on the entry itself, and one new sample is added to its records.
		ExperimentEntry entry = experiment.addExperimentTableEntry("Samples", 1, "Sample", user);
		experiment.setEntryOptions(entry, options, user);
		entry.records().add(sample("S1"));
		return entry;
	}

	@Test
	void notebookEntryButtonPrintsTheEntrysRecords() throws Exception {
		NotebookExperiment experiment = server.addNotebookExperiment("Run", user);
		ExperimentEntry entry = entry(experiment, Map.of("PRINT BARTENDER BUTTON Sample", "SampleId"));
		assertTrue(host.experimentEntryButton("PrintBartenderELNEntryButton", experiment, entry, user).passed());
		// Entry files are named by the entry id instead of a task id.
		assertEquals(List.of("SampleId", "S1"), lines("Sample_" + entry.getExperimentEntryId() + ".csv"));
	}

	@Test
	void notebookEntryValidationPrintsOnSubmitOfTheEntry() throws Exception {
		NotebookExperiment experiment = server.addNotebookExperiment("Run", user);
		ExperimentEntry entry = entry(experiment, Map.of("PRINT BARTENDER Sample", "SampleId"));
		// Validating an entry that carries the non-button option also prints its records.
		assertTrue(host.entryValidation(experiment, entry, user).passed());
		assertEquals(List.of("SampleId", "S1"), lines("Sample_" + entry.getExperimentEntryId() + ".csv"));
	}
}
