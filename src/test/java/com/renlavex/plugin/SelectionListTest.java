/*
 * Defines a Config type whose selection fields carry tag markers, adds one Config record with
 * TargetType Sample, and asks the host what list each named plugin returns for a field. The list
 * helper opens the list on that record, so a plugin that reads another field of the record sees
 * its value.
 */
package com.renlavex.plugin;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Selection lists opened on tagged fields of a Config record. */
class SelectionListTest extends LimsTestBase {
	private DataRecord config;

	/**
	 * Makes a SELECTION field from the name and tag with an empty list; WorkflowName is given an
	 * empty tag.
	 */
	private static Field tagged(String name, String tag) {
		return new Field(name, Field.Type.SELECTION, name, tag, List.of());
	}

	@BeforeEach
	void configType() {
		server.defineDataType("Config", "Configuration", tagged("SystemType", "<!-- SHOW SYSTEM NAMES OF ALL DATA TYPES LIST -->"),
				tagged("DisplayType", "<!-- SHOW DISPLAY NAMES OF ALL DATA TYPES LIST -->"), Field.of("TargetType", Field.Type.STRING), tagged("WorkflowName", ""),
				tagged("TargetField", "<!-- GET FIELD NAMES FOR DATA TYPE (TargetType) -->"),
				tagged("SampleField", "<!-- SHOW FIELD NAMES FROM DATA TYPE Sample -->"));
		config = server.addRecord("Config", Map.of("TargetType", "Sample"), user);
	}

	/**
	 * Returns the named plugin's result list for the field on the Config record; where result
	 * gives null, as for WorkflowName on this record, the call would throw NullPointerException.
	 */
	private List<Object> list(String field, String plugin) {
		return host.selectionList("Config", field, config, user).result(plugin).getResultList();
	}

	@Test
	void allDataTypesListGivesSystemOrDisplayNames() {
		assertTrue(list("SystemType", "AllDataTypesSelectionList").containsAll(List.of("Sample", "Config")));
		assertTrue(list("DisplayType", "AllDataTypesSelectionList").contains("Configuration"));
	}

	@Test
	void fieldNamesForDataTypeReadTheTypeFromTheRecord() {
		// The tag names TargetType in brackets, and the record's value there, Sample, gives
		// Sample's fields SampleId and Volume.
		assertEquals(List.of("SampleId", "Volume"), list("TargetField", "GetFieldNamesForDataTypeSelectionList"));
	}

	@Test
	void fieldsOfTheTaggedDataTypeLeaveOutSystemFields() {
		assertEquals(List.of("SampleId", "Volume"), list("SampleField", "SelectionListOfDataTypeFields"));
	}

	@Test
	void workflowNameListGivesTheTrackedTemplatesNames() {
		server.addWorkflow("Extraction", Map.of(), "");
		server.addWorkflow("Library Prep", Map.of(), "");
		server.addWorkflow("Untracked", Map.of("NOT PROCESS TRACKING", ""), "<!-- NOT PROCESS TRACKING -->");
		// Opened with no data type and no record; the template marked NOT PROCESS TRACKING is left
		// out, and sorting makes the check independent of return order.
		List<Object> names = host.selectionList(null, "WorkflowName", null, user).result("WorkflowNameList").getResultList();
		assertEquals(List.of("Extraction", "Library Prep"), names.stream().sorted().toList());
		// On the Config record the same field gets no result from this plugin.
		assertNull(host.selectionList("Config", "WorkflowName", config, user).result("WorkflowNameList"));
	}
}
