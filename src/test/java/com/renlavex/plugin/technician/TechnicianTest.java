/*
 * Checks the technician plugins against three users: the test user Ada Lovelace, a lab tech and a
 * lab manager. Sample gets three fields that differ by tag: a TECHNICIAN string, a WITNESS
 * selection, and a user-list selection formatted as username with email. On entry the plugin fills
 * the blank fields of the attached records, and the selection list offers the names of lab staff.
 */
package com.renlavex.plugin.technician;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TechnicianTest extends LimsTestBase {

	@BeforeEach
	void people() {
		user.name("Ada", "Lovelace");
		server.addUser("bob", "Lab Techs", "bob@localhost").name("Bob", "Smith");
		server.addUser("ann", "Lab Managers", "ann@localhost").name("Ann", "Lee");
		server.addField("Sample", new Field("Tech", Field.Type.STRING, "Tech", "<!-- TECHNICIAN -->", List.of()));
		server.addField("Sample", new Field("Witness", Field.Type.SELECTION, "Witness", "<!-- WITNESS -->", List.of()));
		server.addField("Sample", new Field("Operator", Field.Type.SELECTION, "Operator", "<!-- USER LIST FORMAT AS (USERNAME, EMAIL) -->", List.of()));
	}

	@Test
	void setTechnicianFillsEmptyTechnicianAndUserListFieldsOnEntry() throws Exception {
		DataRecord empty = sample("S-1");
		DataRecord done = server.addRecord("Sample", Map.of("SampleId", "S-2", "Tech", "Someone"), user);
		ActiveWorkflow aw = workflow(Map.of(), Map.of("SET TECHNICIAN", ""));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(empty, done));
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(SetTechnician.class.getName()));
		// Tech is read from the server's saved copy, which proves the write was saved.
		assertEquals("Ada Lovelace", server.getRecord(empty.getRecordId()).getLastSavedValue("Tech", user));
		// The user-list field is filled in username (email) form; the expected value shows the
		// test user's login as tech.
		assertEquals("tech (tech@localhost)", empty.getStringVal("Operator", user));
		// S-2 already named a technician, so its value is kept.
		assertEquals("Someone", done.getStringVal("Tech", user));
	}

	@Test
	void technicianListGivesLabStaffAndAWitnessListLeavesOutTheUser() {
		List<Object> techs = host.selectionList("Sample", "Tech", null, user).result("TechnicianList").getResultList();
		// The two added users are listed as first name then last name; Ada does not appear.
		assertEquals(List.of("Bob Smith", "Ann Lee"), techs);
		// For the Witness field, the list built for bob leaves out bob himself, so only Ann Lee
		// remains.
		List<Object> witnesses = host.selectionList("Sample", "Witness", null, server.getUser("bob")).result("TechnicianList").getResultList();
		assertEquals(List.of("Ann Lee"), witnesses);
	}
}
