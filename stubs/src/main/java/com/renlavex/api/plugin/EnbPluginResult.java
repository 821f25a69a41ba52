/* Stand-in for the LIMS server API (not the real server): what a notebook experiment plugin gives back, with the entries the client is to refresh. */
package com.renlavex.api.plugin;

import com.renlavex.api.eln.experimententry.ExperimentEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnbPluginResult extends PluginResult {
	private boolean passed;
	private List<Object> resultList;
	private boolean refreshNotebookExperiment;
	private PluginDirective pluginDirective;
	private final List<ExperimentEntry> experimentEntryList = new ArrayList<>();

	public EnbPluginResult() {
		this(true);
	}

	public EnbPluginResult(boolean passed) {
		super(passed);
		this.passed = passed;
	}

	/** Passed or not, and whether the client reloads the whole experiment. */
	public EnbPluginResult(boolean passed, boolean refreshNotebookExperiment) {
		this(passed);
		this.refreshNotebookExperiment = refreshNotebookExperiment;
	}

	/** Passed or not, and the entries the client is to reload. */
	public EnbPluginResult(boolean passed, ExperimentEntry... entries) {
		this(passed);
		experimentEntryList.addAll(Arrays.asList(entries));
	}

	@Override
	public boolean isPassed() {
		return passed;
	}

	public void setPassed(boolean passed) {
		this.passed = passed;
	}

	@Override
	public List<Object> getResultList() {
		return resultList;
	}

	public void setResultList(List<?> resultList) {
		this.resultList = resultList == null ? null : new ArrayList<>(resultList);
	}

	@Override
	public PluginDirective getDirective() {
		return pluginDirective;
	}

	public void setPluginDirective(PluginDirective pluginDirective) {
		this.pluginDirective = pluginDirective;
	}

	public List<ExperimentEntry> getExperimentEntryList() {
		return experimentEntryList;
	}

	public void addExperimentEntryList(List<? extends ExperimentEntry> entries) {
		experimentEntryList.addAll(entries);
	}
}
