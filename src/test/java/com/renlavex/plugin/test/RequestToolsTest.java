/*
 * Tests the request tools: GenerateTestRequest builds a request of numbered samples in a process,
 * AddProcessForRequest assigns a process to a request's samples, two views list the assigned
 * processes, and a test mail goes to a typed address. The setup adds the fields these plugins
 * write, lets directories hold requests, and defines a Library process. It also commits request R1
 * with sample S1 as its child. server.answer supplies the replies to the plugins' prompts before
 * each call.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.host.Field;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The tools for trying out requests: a test request, processes for it, their views, and a test mail. */
class RequestToolsTest extends ProcessTrackingFixture {
	private DataRecord request;
	private DataRecord s1;

	@BeforeEach
	void request() throws Exception {
		server.addField("Request", Field.of("ServicesRequested", S));
		server.addField("Process", Field.of("ExemplarSampleType", S));
		server.addField("Sample", Field.of("ConcentrationUnits", S));
		server.defineDataType("Directory", "Directory", Field.of("DirectoryName", S));
		server.allowChild("Directory", "Request");
		process("Library", "Library Prep");
		request = server.addRecord("Request", Map.of("RequestId", "R1"), user);
		s1 = sample("S1", null);
		request.addChild(s1, user);
		server.commit();
	}

	/**
	 * Calls the plugin with the first record's type and the whole list as the selection, and
	 * returns the directive of the first plugin that ran; the list must not be empty and at least
	 * one plugin must run.
	 */
	private PluginDirective directive(String plugin, List<DataRecord> records) {
		return host.callByClassName(plugin, host.context(null, user).records(records.get(0).getDataTypeName(), records.get(0), records))
				.ran().get(0).result().getDirective();
	}

	@Test
	void generateTestRequestMakesARequestOfNumberedSamplesEachInTheChosenProcess() throws Exception {
		// The replies are two samples, the id prefix A001 and the Library process.
		server.answer("2", "A001", List.of("Library"));
		assertTrue(host.callByClassName("GenerateTestRequest", host.context(null, user)).passed(), server.shown.toString());
		// The new request is placed under the first Directory record.
		DataRecord folder = server.query("Directory", null).get(0);
		DataRecord a001 = children(folder, "Request").get(0);
		assertEquals("Library", f(a001, "ServicesRequested"));
		List<DataRecord> samples = children(a001, "Sample");
		// Sample ids are the prefix followed by a four-digit counter starting at 0001, so A001
		// gives A0010001.
		assertEquals(List.of("A0010001", "A0010002"), List.of(f(samples.get(0), "SampleId"), f(samples.get(1), "SampleId")));
		DataRecord ap = samples.get(1).getParentsOfType("AssignedProcess", user).get(0);
		assertEquals("Library", f(ap, "ProcessName"));
		// The assigned process stores the sample's record id as a string.
		assertEquals(samples.get(1).getRecordId().toString(), f(ap, "SampleRecordId"));
	}

	@Test
	void processesAddedForARequestAreShownForItAndForItsSample() throws Exception {
		server.answer(List.of("Library"));
		assertTrue(host.callByClassName("AddProcessForRequest", host.context(null, user).records("Request", request, List.of(request))).passed());
		DataRecord ap = s1.getParentsOfType("AssignedProcess", user).get(0);
		// A process added this way starts with the status Approved.
		assertEquals("Approved", f(ap, "Status"));
		// The request view and the sample's toolbar button both return the one assigned process.
		assertEquals(List.of(ap), directive("ShowProcessesForRequest", List.of(request)).getDataRecordList());
		assertEquals(List.of(ap), host.recordButton(PluginPoint.FORMTOOLBAR, "ShowSampleProcessStatus", List.of(s1), user)
				.result("ShowSampleProcessStatus").getDirective().getDataRecordList());
	}

	@Test
	void sendTestMailSendsToTheEnteredAddress() {
		server.defineDataType("ExemplarConfig", "Exemplar Config", Field.of("SendTestMail", S));
		DataRecord config = server.addRecord("ExemplarConfig", Map.of(), user);
		// The first reply is blank, and the second is the address the mail is sent to.
		server.answer("", "lab@localhost");
		assertTrue(host.actionDataField(config, "SendTestMail", user).passed());
		assertEquals(List.of("lab@localhost"), server.outbox.get(0).to());
	}
}
