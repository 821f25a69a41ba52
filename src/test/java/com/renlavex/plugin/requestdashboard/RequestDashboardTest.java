/*
 * Presses the request dashboard toolbar button on a request with a sample, on a request without
 * one, and on a sample. It then checks that the two request status plugins are loaded yet do not
 * run. The result handed to server.answer comes back as the button's own result, so the test can
 * compare it by identity.
 */
package com.renlavex.plugin.requestdashboard;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.host.PluginHost;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The request dashboard: its button opens the page; the page's status calls are licensed. */
class RequestDashboardTest extends ProcessTrackingFixture {

	@Test
	void dashboardButtonOpensTheDashboardPageForARequestWithSamples() throws Exception {
		// Request R0 gets no samples, so that the empty case can be tried later.
		DataRecord empty = server.addRecord("Request", Map.of("RequestId", "R0"), user);
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R1"), user);
		request.addChild(sample("S1", null), user);
		server.commit();
		PluginResult done = new PluginResult(true);
		server.answer(done);
		PluginHost.Run run = host.recordButton(PluginPoint.FORMTOOLBAR, "RequestDashboardButton", List.of(request), user);
		assertSame(done, run.result("RequestDashboardButton"));
		// The client plugin call is shown with the list of request ids as its message, here just
		// R1.
		assertEquals("[R1]", server.shown.stream().filter(s -> s.kind().equals("clientplugin")).findFirst().get().message());

		host.recordButton(PluginPoint.FORMTOOLBAR, "RequestDashboardButton", List.of(empty), user);
		assertEquals("The selected request has no samples that are assigned to a process.", server.shown.get(server.shown.size() - 1).message());
		// On a Sample record the dashboard button runs no plugin.
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "RequestDashboardButton", List.of(sample("S2", null)), user).ran().isEmpty());
	}

	/** The dashboard page's calls need the request creation licence, which the stand-in's licence does not hold. */
	@Test
	void requestStatusCallsAreRefusedByTheLicence() {
		// Each plugin must be loaded, yet it must not run when called with a user object holding
		// one request id.
		for (String plugin : new String[] { "GetRequestStatus", "GetUserRequests" }) {
			assertNotNull(host.descriptor(plugin), plugin + " is loaded: only the licence keeps it from running");
			// The user object is a mutable list holding the request id R1.
			assertTrue(host.callByClassName(plugin, host.context(null, user).userObject(new ArrayList<>(List.of("R1")))).ran().isEmpty());
		}
	}
}
