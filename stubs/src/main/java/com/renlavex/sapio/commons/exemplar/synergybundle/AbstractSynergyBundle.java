/*
 * Stand-in for the maker's exemplar library (not the real library): the base of a configuration
 * bundle. The server's bundle import (in the stand-in, PluginHost.importBundle) gives the bundle
 * the run's context, then calls runBeforeSynergyImport and runAfterSynergyImport around its own
 * import of the bundle's configuration, which the stand-in does not have.
 */
package com.renlavex.sapio.commons.exemplar.synergybundle;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.Set;

public abstract class AbstractSynergyBundle {
	public static final String BUNDLE_TYPE_CONFIG = "Config";
	public static final String BUNDLE_TYPE_WORKFLOW = "Workflow";
	public static final String CONFIG_NGS = "NGS";

	protected String bundleName;
	protected String bundleType;
	protected String description;
	protected int priority;
	protected String configType;
	protected String bundlePath;
	protected Set<String> requiredBundles;
	protected Set<String> requiredWorkflows;
	protected Set<String> requiredWorkflowsToSkip;
	protected Set<String> requiredDataTypes;
	protected Set<String> requiredListNames;
	protected Set<String> requiredGroupNames;
	protected Set<String> requiredReports;
	protected Set<String> requiredPluginJars;
	/** The import run's context. */
	protected ExemplarContext context;

	/** Called by the server's import before the run methods. */
	public void setContext(ExemplarContext context) {
		this.context = context;
	}

	public String getBundleName() {
		return bundleName;
	}

	/**
	 * What the bundle requires of the system, by kind ("Bundle", "DataType", "Group", "List",
	 * "Workflow"); kinds the bundle leaves unset are left out.
	 */
	public java.util.Map<String, Set<String>> getRequirements() {
		java.util.Map<String, Set<String>> requirements = new java.util.LinkedHashMap<>();
		String[] kinds = {"Bundle", "DataType", "Group", "List", "Workflow"};
		java.util.List<Set<String>> sets = java.util.Arrays.asList(requiredBundles, requiredDataTypes, requiredGroupNames,
				requiredListNames, requiredWorkflows);
		for (int i = 0; i < kinds.length; i++) {
			if (sets.get(i) != null) {
				requirements.put(kinds[i], new java.util.TreeSet<>(sets.get(i)));
			}
		}
		return requirements;
	}

	public abstract void runBeforeSynergyImport() throws Throwable;

	public abstract void runAfterSynergyImport() throws Throwable;
}
