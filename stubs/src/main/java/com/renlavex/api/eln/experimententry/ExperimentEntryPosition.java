/* Stand-in for the LIMS server API (not the real server): where an entry sits in a notebook experiment (tab, order, column). */
package com.renlavex.api.eln.experimententry;

public class ExperimentEntryPosition {
	private final Long notebookExperimentTabId;
	private final Integer order;
	private final Integer columnSpan;
	private final Integer columnOrder;

	public ExperimentEntryPosition(Long notebookExperimentTabId, Integer order, Integer columnSpan, Integer columnOrder) {
		this.notebookExperimentTabId = notebookExperimentTabId;
		this.order = order;
		this.columnSpan = columnSpan;
		this.columnOrder = columnOrder;
	}

	public ExperimentEntryPosition(Long notebookExperimentTabId, Integer order) {
		this(notebookExperimentTabId, order, null, null);
	}

	public Long getNotebookExperimentTabId() {
		return notebookExperimentTabId;
	}

	public Integer getOrder() {
		return order;
	}

	public Integer getColumnSpan() {
		return columnSpan;
	}

	public Integer getColumnOrder() {
		return columnOrder;
	}
}
