package com.renlavex.plugin.processview.sample;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.plugin.workflows.process.ProcessTrackingFixture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SampleProcessViewTest extends ProcessTrackingFixture {

	/** The process view is a process tracking feature, which the stand-in's licence does not hold. */
	@Test
	void sampleProcessViewIsRefusedByTheLicence() throws Exception {
		process("Library", "Library Prep", "Sequencing");
		DataRecord s1 = sample("S1", null);
		assign(s1, "Library", 2, "Ready for - Sequencing");
		// The descriptor check tells "not loaded" apart from "refused"; without it, the empty run
		// below would pass for either reason.
		assertNotNull(host.descriptor("SampleProcessViewPlugin"), "the job is loaded: only the licence keeps it from running");
		assertTrue(host.processViewDetail(s1, user).ran().isEmpty());
	}
}
