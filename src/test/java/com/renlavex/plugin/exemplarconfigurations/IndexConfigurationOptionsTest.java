/*
 * Adds one IndexAssignmentType record, then checks that the host returns null for both the index
 * and the multiplex configuration option, each looked up by class name.
 */
package com.renlavex.plugin.exemplarconfigurations;

import com.renlavex.LimsTestBase;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNull;

/** The wizard's index and multiplexing options need the aliquot licence, which the stand-in refuses. */
class IndexConfigurationOptionsTest extends LimsTestBase {

	@Test
	void indexAndMultiplexOptionsAreRefusedByTheLicence() throws Throwable {
		server.defineDataType("IndexAssignmentType", "Index Assignment Type", Field.of("IndexType", Field.Type.STRING));
		server.addRecord("IndexAssignmentType", Map.of("IndexType", "TruSeq LT"), user);
		assertNull(host.configurationOption(IndexAssignmentExemplarConfigurationOption.class.getName(), user, null, null));
		assertNull(host.configurationOption(MultiplexAssignmentExemplarConfigurationOption.class.getName(), user, null, null));
	}
}
