/*
 * Checks two selection-list plugins against a fixed set of users and a "Run" data type whose
 * selection fields each carry a tag in their description. list() asks the host for one field's
 * selection list and reads the result of the named plugin.
 */
package com.renlavex.plugin.userlist;

import com.renlavex.LimsTestBase;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UserListTest extends LimsTestBase {

	@BeforeEach
	void people() {
		// The base user gets a full name. Bob and api share Lab Techs, and cy is in Admin. api is
		// flagged with kind(true, false), which the first test expects to keep it out of the user
		// lists.
		user.name("Ada", "Lovelace");
		server.addUser("bob", "Lab Techs", "bob@localhost").name("Bob", "Smith");
		server.addUser("api", "Lab Techs", null).kind(true, false);
		server.addUser("cy", "Admin", "cy@localhost");
		server.defineDataType("Run", "Run",
				new Field("Tech", Field.Type.SELECTION, "Tech", "<!-- USER LIST FROM GROUPS (Lab Techs) FORMAT AS (LASTNAME, FIRSTNAME) -->", List.of()),
				new Field("Witness", Field.Type.SELECTION, "Witness", "<!-- USER LIST --> <!-- WITNESS -->", List.of()),
				new Field("Bad", Field.Type.SELECTION, "Bad", "<!-- USER LIST FROM GROUPS (Nobody) -->", List.of()),
				new Field("Shoe", Field.Type.SELECTION, "Shoe", "<!-- USER LIST FORMAT AS (SHOESIZE) -->", List.of()),
				new Field("Group", Field.Type.SELECTION, "Group", "<!-- USER GROUP LIST -->", List.of()));
	}

	private List<Object> list(String field, String plugin) {
		return host.selectionList("Run", field, null, user).result(plugin).getResultList();
	}

	@Test
	void userListFiltersByGroupFormatsAndLeavesOutApiUsersAndTheWitnessHimself() {
		assertEquals(List.of("Smith, Bob"), list("Tech", "UserList"));
		// The untagged list drops api and the asking user, since that user is the witness, and it
		// gives user names rather than formatted names.
		assertEquals(List.of("bob", "cy"), list("Witness", "UserList"));
		assertEquals(List.of("[USER LIST][ERROR] This USER LIST tag has no valid groups specified"), list("Bad", "UserList"));
		assertEquals(List.of("[USER LIST][ERROR] Failed to parse USER LIST tag"), list("Shoe", "UserList"));
	}

	@Test
	void userGroupListGivesTheGroupsInUse() {
		// The expected group names come back in sorted order.
		assertEquals(List.of("Admin", "Lab", "Lab Techs"), list("Group", "UserGroupList"));
	}
}
