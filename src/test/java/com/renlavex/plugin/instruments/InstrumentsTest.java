/*
 * Exercises the instrument plugins: copying an instrument onto task records, the instrument
 * selection list, and the toolbar buttons that add an instrument or a maintenance item. The setup
 * lets directories hold directories and instruments, lets instruments hold maintenance items, and
 * gives Sample a Machine selection field. That field is tagged with the same INST PCR marker as
 * the instrument's NextService field.
 */
package com.renlavex.plugin.instruments;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.directive.CustomReportDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InstrumentsTest extends LimsTestBase {

	@BeforeEach
	void instruments() {
		server.defineDataType("Directory", "Directory", Field.of("DirectoryName", Field.Type.STRING));
		server.defineDataType("Instrument", "Instrument", Field.of("InstrumentName", Field.Type.STRING),
				Field.of("InstrumentType", Field.Type.STRING), Field.of("IsActive", Field.Type.BOOLEAN),
				new Field("NextService", Field.Type.SELECTION, "Next Service", "<!-- INST PCR -->", List.of()));
		server.defineDataType("MaintenanceItem", "Maintenance Item", Field.of("Note", Field.Type.STRING));
		server.allowChild("Directory", "Directory");
		server.allowChild("Directory", "Instrument");
		server.allowChild("Instrument", "MaintenanceItem");
		server.addField("Sample", new Field("Machine", Field.Type.SELECTION, "Machine", "<!-- INST PCR -->", List.of()));
	}

	@Test
	void setInstrumentCopiesTheFirstRecordsInstrumentToEmptyFields() throws Exception {
		// The first record already names Cycler 2, and the second is created with Machine blank.
		DataRecord first = server.addRecord("Sample", Map.of("SampleId", "S-1", "Machine", "Cycler 2"), user);
		DataRecord second = sample("S-2");
		// The SET INSTRUMENT PCR task option is what makes SetInstrumentOnEntry run when the task
		// is entered.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SET INSTRUMENT PCR", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(first, second));
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(SetInstrumentOnEntry.class.getName()));
		// The second record's blank Machine field now holds the first record's value.
		assertEquals("Cycler 2", second.getStringVal("Machine", user));
	}

	@Test
	void instrumentsListIsRefusedWithoutItsLicence() {
		// No InstrumentsList result comes back for the Machine field, which the test name puts
		// down to the licence.
		assertNull(host.selectionList("Sample", "Machine", null, user).result("InstrumentsList"));
	}

	@Test
	void addInstrumentMakesOneUnderTheInstrumentsFolderAndOpensTheirReport() throws Exception {
		// The folder is a Directory named Instruments, and the new instrument is expected under
		// it.
		DataRecord folder = server.addRecord("Directory", Map.of("DirectoryName", "Instruments"), user);
		PluginHost.Run run = host.recordButton(PluginPoint.FORMTOOLBAR, "AddInstrumentToolbar", List.of(folder), user);
		assertTrue(run.passed());
		assertEquals(1, folder.getChildrenOfType("Instrument", user).length);
		// The first directive opens the custom report named Instruments.
		assertEquals("Instruments", ((CustomReportDirective) run.directives().get(0)).getCustomReport().getReportName());
	}

	@Test
	void addMaintenanceShowsOnInstrumentsAndAddsAnItemUnderIt() throws Exception {
		DataRecord instrument = server.addRecord("Instrument", Map.of("InstrumentName", "Cycler 2"), user);
		// On a Sample record the maintenance button runs no plugin; it acts only on an Instrument.
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "AddMaintenanceToolbar", List.of(sample("S-1")), user).ran().isEmpty());
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "AddMaintenanceToolbar", List.of(instrument), user).passed());
		assertEquals(1, server.query("MaintenanceItem", null).size());
		// The new maintenance item's only parent is the instrument the button was pressed on.
		assertEquals(List.of(instrument), server.query("MaintenanceItem", null).get(0).getParents(user));
	}
}
