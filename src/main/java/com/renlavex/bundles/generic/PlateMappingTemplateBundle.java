/*
 * Declares a workflow-type configuration bundle for plate mapping templates. The constructor fills
 * in the inherited metadata fields and builds the sets of bundles, data types, groups, lists and
 * workflows that this bundle depends on.
 */
package com.renlavex.bundles.generic;

import com.renlavex.sapio.commons.exemplar.synergybundle.AbstractSynergyBundle;

import java.util.HashSet;

public class PlateMappingTemplateBundle extends AbstractSynergyBundle {

	public PlateMappingTemplateBundle() {
		bundleName = "Plate Mapping Template (Sapio Generic)";
		bundleType = BUNDLE_TYPE_WORKFLOW;
		description = "This bundle contains plate mapping template datatype and setup workflows. These are ncessary to support auto-plating by plate mapping templates.";
		priority = 10;
		configType = CONFIG_NGS;
		bundlePath = "com/renlavex/bundles/generic";
		
		// Dependencies on other bundles are given as bundle name strings, in the same form as the
		// bundleName set above.
		requiredBundles = new HashSet<>();
		requiredBundles.add("Default System Configurations");
		requiredBundles.add("Storage");
		
		requiredDataTypes = new HashSet<>();
		requiredDataTypes.add("PlateMappingSourceItem");
		requiredDataTypes.add("PlateMappingTemplate");
		requiredDataTypes.add("PlateWellMapping");
		
		requiredGroupNames = new HashSet<>();
		requiredGroupNames.add("PlateMappingTemplateAdmin");
        requiredGroupNames.add("PlateMappingTemplateLabManager");
        requiredGroupNames.add("PlateMappingTemplateLabTech");
		
		requiredListNames = new HashSet<>();
		requiredListNames.add("ControlTypes");
		requiredListNames.add("PlateMappingTemplatePlatingMethod");
		requiredListNames.add("WellCompaction");

		requiredWorkflows = new HashSet<>();
		requiredWorkflows.add("PlateMappingTemplateSetup");
		
		// Reports and plugin jars get empty sets with no entries, so this bundle declares none of
		// either.
		requiredReports = new HashSet<>();
        
        requiredPluginJars = new HashSet<>();
		
	}

	@Override
	public void runAfterSynergyImport() throws Throwable {
	}

	@Override
	public void runBeforeSynergyImport() throws Throwable {
	}

}
