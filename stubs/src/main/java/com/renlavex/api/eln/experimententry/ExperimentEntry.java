/*
 * Stand-in for the LIMS server API (not the real server): an entry of a notebook experiment. It
 * keeps its place (tab, order), its data type, the records it holds, its options and the entries
 * it is related to or depends on; the notebook experiment that made it stores it.
 */
package com.renlavex.api.eln.experimententry;

import com.renlavex.api.datarecord.DataRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ExperimentEntry implements EnbEntry {
	private final Long experimentEntryId;
	private final Long notebookExperimentId;
	private String experimentEntryName;
	private String dataTypeName;
	private Integer order;
	private Long notebookExperimentTabId;
	private Integer columnOrder;
	private Integer columnSpan;
	private String description;
	private String enbBaseDataType;
	private ExperimentEntryStatus entryStatus = ExperimentEntryStatus.Enabled;
	private boolean hidden;
	private boolean initializationRequired;
	private boolean createdFromTemplate;
	private String submittedBy;
	private Date submittedDate;
	private Long templateItemFulfilledTimestamp;
	private final List<Long> relatedEntryIdList = new ArrayList<>();
	private final Set<Long> dependencySet = new LinkedHashSet<>();
	private final List<DataRecord> records = new ArrayList<>();
	private final Map<String, String> entryOptions = new LinkedHashMap<>();

	protected ExperimentEntry(Long experimentEntryId, Long notebookExperimentId, String experimentEntryName, String dataTypeName) {
		this.experimentEntryId = experimentEntryId;
		this.notebookExperimentId = notebookExperimentId;
		this.experimentEntryName = experimentEntryName;
		this.dataTypeName = dataTypeName;
	}

	@Override
	public Long getExperimentEntryId() {
		return experimentEntryId;
	}

	public Long getNotebookExperimentId() {
		return notebookExperimentId;
	}

	@Override
	public String getExperimentEntryName() {
		return experimentEntryName;
	}

	public void setExperimentEntryName(String experimentEntryName) {
		this.experimentEntryName = experimentEntryName;
	}

	@Override
	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Long getNotebookExperimentTabId() {
		return notebookExperimentTabId;
	}

	public void setNotebookExperimentTabId(Long notebookExperimentTabId) {
		this.notebookExperimentTabId = notebookExperimentTabId;
	}

	public Integer getColumnOrder() {
		return columnOrder;
	}

	public void setColumnOrder(Integer columnOrder) {
		this.columnOrder = columnOrder;
	}

	public Integer getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(Integer columnSpan) {
		this.columnSpan = columnSpan;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The base data type of an ELN data type made for this entry (ELNSampleDetail, ELNExperimentDetail). */
	public String getEnbBaseDataType() {
		return enbBaseDataType;
	}

	public void setEnbBaseDataType(String enbBaseDataType) {
		this.enbBaseDataType = enbBaseDataType;
	}

	public ExperimentEntryStatus getEntryStatus() {
		return entryStatus;
	}

	public void setEntryStatus(ExperimentEntryStatus entryStatus) {
		this.entryStatus = entryStatus;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isInitializationRequired() {
		return initializationRequired;
	}

	public void setInitializationRequired(boolean initializationRequired) {
		this.initializationRequired = initializationRequired;
	}

	public boolean isCreatedFromTemplate() {
		return createdFromTemplate;
	}

	public void setSubmittedBy(String submittedBy) {
		this.submittedBy = submittedBy;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public Long getTemplateItemFulfilledTimestamp() {
		return templateItemFulfilledTimestamp;
	}

	public void setTemplateItemFulfilledTimestamp(Long templateItemFulfilledTimestamp) {
		this.templateItemFulfilledTimestamp = templateItemFulfilledTimestamp;
	}

	/** Ids of the entries this one takes its records from. */
	public List<Long> getRelatedEntryIdList() {
		return relatedEntryIdList;
	}

	public void setRelatedEntryIdList(List<?> ids) {
		relatedEntryIdList.clear();
		for (Object id : ids) {
			relatedEntryIdList.add(id instanceof ExperimentEntry e ? e.getExperimentEntryId() : ((Number) id).longValue());
		}
	}

	public void addRelatedEntryId(Long entryId) {
		if (entryId != null && !relatedEntryIdList.contains(entryId)) {
			relatedEntryIdList.add(entryId);
		}
	}

	/** Ids of the entries that must be submitted before this one. */
	public Set<Long> getDependencySet() {
		return dependencySet;
	}

	public void addDependency(ExperimentEntry entry) {
		dependencySet.add(entry.getExperimentEntryId());
	}

	public void addDependency(Long experimentEntryId) {
		dependencySet.add(experimentEntryId);
	}

	/** The records the entry holds, without deleted ones; the notebook experiment adds to them. */
	public List<DataRecord> records() {
		records.removeIf(DataRecord::isDeleted);
		return records;
	}

	/** The entry's options (key to value); the notebook experiment reads and writes them. */
	public Map<String, String> options() {
		return entryOptions;
	}

	@Override
	public String toString() {
		return experimentEntryName + " (" + experimentEntryId + ")";
	}
}
