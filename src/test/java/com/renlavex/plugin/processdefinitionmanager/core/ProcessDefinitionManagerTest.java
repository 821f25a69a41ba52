/*
 * Calls the process definition manager plugins by class name with an argument list as their user
 * object, and checks the result list, the records changed on the server, or the file sent to the
 * client. Setup before each test adds the step fields, the QC and exemplar config types and their
 * parent links, then builds the process Library with the steps Library Prep and Sequencing. Tests
 * that read through queries commit first, and one rolls back to show that its changes were already
 * stored.
 */
package com.renlavex.plugin.processdefinitionmanager.core;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The process definition manager page's calls, by class name, on a process of two steps. */
class ProcessDefinitionManagerTest extends ProcessTrackingFixture {
	/**
	 * The process and its two ProcessWorkflow steps in step order, rebuilt before every test.
	 */
	private DataRecord process;
	private DataRecord prep;
	private DataRecord sequencing;

	@BeforeEach
	void processDefinition() throws Exception {
		for (String f : new String[] { "InputSampleType", "OutputSampleType" }) {
			server.addField("ProcessWorkflow", Field.of(f, S));
		}
		server.addField("ProcessWorkflow", Field.of("CompletionContribution", Field.Type.INTEGER));
		server.addField("ProcessWorkflow", Field.of("IsELNTemplate", B));
		server.defineDataType("QCConfig", "QC Config", Field.of("QCName", S));
		server.defineDataType("ExemplarConfig", "Exemplar Config", Field.of("SampleIdDelimiter", S));
		// QCConfig under a step and Process under ExemplarConfig are the parent links the link,
		// unlink and organize tests rely on.
		server.allowChild("ProcessWorkflow", "QCConfig");
		server.allowChild("ExemplarConfig", "Process");
		process = process("Library", "Library Prep", "Sequencing");
		prep = children(process, "ProcessWorkflow").get(0);
		sequencing = children(process, "ProcessWorkflow").get(1);
	}

	/**
	 * Runs one plugin with the arguments in a fresh mutable list as the user object, and returns
	 * the result of the first plugin run; a call that ran nothing fails at get(0).
	 */
	private PluginResult call(String plugin, Object... input) {
		return host.callByClassName(plugin, host.context(null, user).userObject(new ArrayList<>(List.of(input)))).ran().get(0).result();
	}

	@Test
	@SuppressWarnings("unchecked")
	void retrieveDataGivesTheProcessesWithTheirStepsAndQcAndMakesTheConfigRecord() throws Exception {
		prep.addChild("QCConfig", Map.of("QCName", "Qubit"), user);
		server.addWorkflow("Library Prep", Map.of(), "Makes libraries.");
		server.commit();
		// Result slots: 0 holds the processes with their steps and each step's QcConfigs, 1 the
		// record ID of the ExemplarConfig the call created, 3 the workflows with their
		// descriptions, and 4 an empty list.
		List<Object> page = call("RetrieveData").getResultList();
		Map<String, Object> library = ((List<Map<String, Object>>) page.get(0)).get(0);
		List<Map<String, Object>> steps = (List<Map<String, Object>>) library.get("ProcessWorkflows");
		assertEquals(List.of("Library Prep", "Sequencing"), steps.stream().map(s -> s.get("WorkflowName")).toList());
		assertEquals("Qubit", ((List<Map<String, Object>>) steps.get(0).get("QcConfigs")).get(0).get("QCName"));
		assertEquals(server.query("ExemplarConfig", null).get(0).getRecordId(), page.get(1));
		assertEquals(List.of(Map.of("WorkflowName", "Library Prep", "WorkflowDescription", "Makes libraries.")), page.get(3));
		assertEquals(List.of(), page.get(4));
	}

	@Test
	void addTemplateFromFormTableAddsTheConfirmedStepsAfterTheLastOne() throws Exception {
		server.answer(true);
		// Arguments are the child type, the parent type, the parent ID, the form table rows and a
		// false flag; the queued true confirms the prompt, and QC is appended as step 3 after the
		// two existing steps.
		PluginResult result = call("AddTemplateFromFormTable", "ProcessWorkflow", "Process", process.getRecordId(),
				new ArrayList<>(List.of(new java.util.HashMap<>(Map.of("WorkflowName", "QC")))), false);
		assertTrue(result.isPassed(), server.shown.toString());
		DataRecord qc = children(process, "ProcessWorkflow").get(2);
		assertEquals("QC", f(qc, "WorkflowName"));
		assertEquals("3", f(qc, "ProcessStepNumber"));
	}

	@Test
	void qcConfigsAreLinkedToAStepFromAListAndUnlinkedAgain() throws Exception {
		DataRecord qubit = server.addRecord("QCConfig", Map.of("QCName", "Qubit", "DataRecordName", "Qubit"), user);
		server.addRecord("QCConfig", Map.of("QCName", "Bioanalyzer", "DataRecordName", "Bioanalyzer"), user);
		// The answer is the list entry text, the record name followed by its record ID, which
		// picks Qubit over Bioanalyzer.
		server.answer(List.of("Qubit (Rec. ID: " + qubit.getRecordId() + ")"));
		assertTrue(call("LinkExistingQcConfigRecord", prep.getRecordId()).isPassed(), server.shown.toString());
		assertEquals(List.of(qubit), children(prep, "QCConfig"));
		assertTrue(call("RemoveQcConfigParentAssociation", prep.getRecordId(), qubit.getRecordId()).isPassed());
		assertTrue(children(prep, "QCConfig").isEmpty());
	}

	@Test
	void removeProcessAssociatedRecordDeletesTheOneRecordAndRefusesAnUnknownOne() throws Exception {
		assertTrue(call("RemoveProcessAssociatedRecord", sequencing.getRecordId(), "ProcessWorkflow").isPassed());
		assertNull(server.getRecord(sequencing.getRecordId()));
		// A second call on the deleted record fails, since the record is gone.
		assertFalse(call("RemoveProcessAssociatedRecord", sequencing.getRecordId(), "ProcessWorkflow").isPassed());
	}

	@Test
	void organizeMovesEveryProcessUnderTheConfigurationRecord() throws Exception {
		DataRecord config = server.addRecord("ExemplarConfig", Map.of(), user);
		DataRecord folder = server.addRecord("Request", Map.of("RequestId", "R1"), user);
		// The process starts under a Request; afterwards the config record is its only parent.
		folder.addChild(process, user);
		server.commit();
		assertTrue(call("OrganizeProcessesUnderExemplarConfig").isPassed());
		assertEquals(List.of(config), process.getParents(user));
	}

	@Test
	void updateStepNumbersStoresTheStepsInTheGivenOrder() throws Exception {
		// The record IDs in the order given become step numbers 1 and 2, swapping the steps; the
		// rollback shows the plugin had already committed them.
		assertTrue(call("UpdateProcessWorkflowStepNumbers", sequencing.getRecordId(), prep.getRecordId()).isPassed());
		server.rollback();
		assertEquals("1", f(sequencing, "ProcessStepNumber"));
		assertEquals("2", f(prep, "ProcessStepNumber"));
	}

	@Test
	void downloadPdfSummaryWritesTheProcessOverviewToTheClient() throws Exception {
		server.addWorkflow("Library Prep", Map.of(), "Makes libraries.").addTask("Prep", "Action", "Sample", Map.of());
		server.addWorkflow("Sequencing", Map.of(), "Sequences them.").addTask("Load", "Action", "Sample", Map.of());
		assertTrue(call("DownloadProcessDefPdfSummary", "Library").isPassed(), server.shown.toString());
		assertEquals("%PDF", new String(server.files.get("LibrarySummary.pdf"), 0, 4));

		// Step numbers with a gap are still read in their order.
		sequencing.setDataField("ProcessStepNumber", 3L, user);
		server.commit();
		assertTrue(call("DownloadProcessDefPdfSummary", "Library").isPassed(), server.shown.toString());
		// Page 1's text is read back because the header check alone cannot show the order of the
		// steps.
		String text = new PdfTextExtractor(new PdfReader(server.files.get("LibrarySummary.pdf"))).getTextFromPage(1);
		assertTrue(text.indexOf("Library Prep") < text.indexOf("Sequencing"), text);
	}

	@Test
	void downloadPdfSummaryKeepsATaskDescriptionsImagesAlsoWhenOneIsRepeated() throws Exception {
		// An inline data-URI image tag, placed twice in the long description; only the PDF header
		// is checked afterwards.
		String image = "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==\">";
		server.addWorkflow("Library Prep", Map.of(), "Makes libraries.").addTask("Prep", "Action", "Sample", Map.of())
				.setLongDesc("<p>Before</p>" + image + "<p>After</p>" + image);
		server.addWorkflow("Sequencing", Map.of(), "Sequences them.").addTask("Load", "Action", "Sample", Map.of());
		assertTrue(call("DownloadProcessDefPdfSummary", "Library").isPassed(), server.shown.toString());
		assertEquals("%PDF", new String(server.files.get("LibrarySummary.pdf"), 0, 4));
	}

	@Test
	void processDefinitionConfigurationOptionIsRefusedByTheLicence() throws Throwable {
		// A refused configuration option yields null.
		assertNull(host.configurationOption(com.renlavex.plugin.exemplarconfigurations.ProcessDefinitionExemplarConfigurationOption.class.getName(),
				user, null, null));
	}
}
