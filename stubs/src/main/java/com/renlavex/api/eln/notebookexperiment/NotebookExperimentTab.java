/* Stand-in for the LIMS server API (not the real server): a tab of a notebook experiment. */
package com.renlavex.api.eln.notebookexperiment;

public class NotebookExperimentTab {
	private final Long notebookExperimentTabId;
	private String tabName;

	public NotebookExperimentTab(Long notebookExperimentTabId, String tabName) {
		this.notebookExperimentTabId = notebookExperimentTabId;
		this.tabName = tabName;
	}

	public Long getNotebookExperimentTabId() {
		return notebookExperimentTabId;
	}

	public String getTabName() {
		return tabName;
	}
}
