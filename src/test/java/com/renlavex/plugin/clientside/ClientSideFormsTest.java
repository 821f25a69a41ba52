/*
 * Calls client-side form plugins by class name, passing their arguments as the context's user
 * object, and checks the records or preferences they change. server.answer sets the values a shown
 * form comes back with, so each form test sets it before the call.
 */
package com.renlavex.plugin.clientside;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Forms that client pages call by class name, the user preference they set, and the save-as-template field. */
class ClientSideFormsTest extends LimsTestBase {

	/**
	 * The inputs go into an ArrayList built from Arrays.asList, which accepts the null arguments
	 * the add form passes, where List.of would throw.
	 */
	private PluginHost.Run call(String plugin, Object... input) {
		ServerPluginContext context = host.context(PluginPoint.ACTIONMENU, user).userObject(new ArrayList<>(Arrays.asList(input)));
		return host.callByClassName(plugin, context);
	}

	@Test
	@SuppressWarnings("unchecked")
	void addFormCreatesTheRecordUnderTheGivenParent() throws Exception {
		server.defineDataType("Request", "Request", Field.of("RequestId", Field.Type.STRING));
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R1"), user);
		server.answer(Map.of("SampleId", "N1", "Volume", 2.0));
		// Arguments are the new record's type, the parent type and the parent's record id as text,
		// followed by two nulls.
		PluginHost.Run run = call("AddDataRecordFromForm", "Sample", "Request", request.getRecordId().toString(), null, null);
		assertTrue(run.passed());
		// The first result entry is the field map the form returned.
		Map<String, Object> fields = (Map<String, Object>) run.ran().get(0).result().getResultList().get(0);
		assertEquals("N1", fields.get("SampleId"));
		DataRecord[] children = request.getChildrenOfType("Sample", user);
		assertEquals(1, children.length);
		assertEquals(2.0, children[0].getDoubleVal("Volume", user));
	}

	@Test
	void editFormChangesTheRecordFoundByTheField() throws Exception {
		DataRecord s1 = sample("S1");
		server.answer(Map.of("Volume", 3.0));
		assertTrue(call("EditDataRecordFromForm", "Sample", "S1", "SampleId").passed());
		assertEquals(3.0, s1.getDoubleVal("Volume", user));
		// No Sample has SampleId S9, so this edit reports failure.
		assertFalse(call("EditDataRecordFromForm", "Sample", "S9", "SampleId").passed());
	}

	@Test
	void viewFormShowsTheRecordAndChangesNothing() throws Exception {
		DataRecord s1 = server.addRecord("Sample", Map.of("SampleId", "S1", "Volume", 1.0), user);
		server.answer(Map.of("Volume", 9.0));
		assertTrue(call("ViewDataRecordForm", "Sample", s1.getRecordId().toString()).passed());
		// Only a form was shown, and the answered Volume 9.0 is not written back to the record.
		assertEquals(List.of("form"), server.shown.stream().map(s -> s.kind()).toList());
		assertEquals(1.0, s1.getDoubleVal("Volume", user));
	}

	@Test
	void userPreferenceIsStored() {
		assertTrue(call("SetUserPrefValue", "GridWidth", "400").passed());
		// The value is read back from the preferences of the user named tech.
		assertEquals("400", server.preferences("tech").get("GridWidth"));
	}

	@Test
	void saveTemplateKeepsOneTemplateOfTheUsersOptions() throws Exception {
		server.defineDataType("RunOptions", "Run Options", Field.of("Cycles", Field.Type.LONG), Field.of("IsOptionsTemplate", Field.Type.BOOLEAN));
		DataRecord options = server.addRecord("RunOptions", Map.of("Cycles", 30L), user);
		assertTrue(host.actionDataField(options, "SaveOptionsAsTemplate", user).passed());
		options.setDataField("Cycles", 40L, user);
		server.commit();
		// Saving again after Cycles changes leaves a single template holding 40.
		assertTrue(host.actionDataField(options, "SaveOptionsAsTemplate", user).passed());
		List<DataRecord> templates = server.query("RunOptions", "ISOPTIONSTEMPLATE = TRUE");
		assertEquals(1, templates.size());
		assertEquals(40L, templates.get(0).getLongVal("Cycles", user));
	}
}
