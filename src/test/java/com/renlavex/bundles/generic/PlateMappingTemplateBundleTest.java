/*
 * Sets up part of what the plate mapping template bundle needs on the test server, then checks
 * that the host's requirement check reports exactly the rest, by name.
 */
package com.renlavex.bundles.generic;

import com.renlavex.LimsTestBase;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The server's import check names what the plate mapping template bundle still lacks. */
class PlateMappingTemplateBundleTest extends LimsTestBase {

	@Test
	void importCheckNamesWhatIsMissing() throws Throwable {
		String bundle = PlateMappingTemplateBundle.class.getName();
		server.bundles.add("Storage");
		server.defineDataType("PlateWellMapping", "Well Mapping", Field.of("SourceItemId", Field.Type.STRING));
		server.group("PlateMappingTemplateAdmin");
		server.pickLists.put("ControlTypes", List.of("Positive", "Negative"));
		server.addWorkflow("PlateMappingTemplateSetup", Map.of(), "");
		// The list must match in this exact order, which reads alphabetically as "Kind: Name"
		// strings; the bundle, data type, group, list and workflow added above do not appear in
		// it, so adding or removing one of them above changes the expected list.
		assertEquals(List.of("Bundle: Default System Configurations", "DataType: PlateMappingSourceItem", "DataType: PlateMappingTemplate",
				"Group: PlateMappingTemplateLabManager", "Group: PlateMappingTemplateLabTech", "List: PlateMappingTemplatePlatingMethod",
				"List: WellCompaction"), host.missingBundleRequirements(bundle));
	}
}
