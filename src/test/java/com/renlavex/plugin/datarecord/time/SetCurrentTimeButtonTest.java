/*
 * Adds a field tagged to set the current time on Stamp and checks that, without its licence, the
 * button gives no result and Stamp stays null.
 */
package com.renlavex.plugin.datarecord.time;

import com.renlavex.LimsTestBase;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SetCurrentTimeButtonTest extends LimsTestBase {

	@Test
	void setCurrentTimeIsRefusedWithoutItsLicence() throws Exception {
		server.addField("Sample", new Field("Now", Field.Type.STRING, "Now", "<!-- SET CURRENT TIME (HH:mm) ON (Stamp) -->", List.of()));
		server.addField("Sample", Field.of("Stamp", Field.Type.STRING));
		assertNull(host.actionDataField(sample("S-1"), "Now", user).result("SetCurrentTimeButton"));
		assertNull(server.query("Sample", null).get(0).getStringVal("Stamp", user));
	}
}
