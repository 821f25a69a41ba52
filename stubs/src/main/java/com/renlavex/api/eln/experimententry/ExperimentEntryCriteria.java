/* Stand-in for the LIMS server API (not the real server): what a new notebook experiment entry is to be (name, place, data type, fields). */
package com.renlavex.api.eln.experimententry;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class ExperimentEntryCriteria {
	public String experimentEntryName;
	public Integer order;
	public String dataTypeName;
	public Long notebookExperimentTabId;
	public Integer columnOrder;
	public Integer columnSpan;
	public boolean isShownInTemplate;
	public boolean requiresGrabberPlugin;
	public List<ExperimentEntry> relatedEntryList = new ArrayList<>();
	public List<VeloxFieldDefinition<?>> fieldDefinitionList = new ArrayList<>();

	public ExperimentEntryCriteria() {
	}

	public ExperimentEntryCriteria(String experimentEntryName, String dataTypeName) {
		this.experimentEntryName = experimentEntryName;
		this.dataTypeName = dataTypeName;
	}

	public ExperimentEntryCriteria(String experimentEntryName, Integer order, String dataTypeName) {
		this(experimentEntryName, dataTypeName);
		this.order = order;
	}

	public static ExperimentEntryCriteriaBuilder builder() {
		return new ExperimentEntryCriteriaBuilder();
	}

	/** Builds criteria one property at a time. */
	public static class ExperimentEntryCriteriaBuilder {
		private final ExperimentEntryCriteria criteria = new ExperimentEntryCriteria();

		public ExperimentEntryCriteriaBuilder experimentEntryName(String name) {
			criteria.experimentEntryName = name;
			return this;
		}

		public ExperimentEntryCriteriaBuilder order(Integer order) {
			criteria.order = order;
			return this;
		}

		public ExperimentEntryCriteriaBuilder dataTypeName(String dataTypeName) {
			criteria.dataTypeName = dataTypeName;
			return this;
		}

		public ExperimentEntryCriteriaBuilder notebookExperimentTabId(Long tabId) {
			criteria.notebookExperimentTabId = tabId;
			return this;
		}

		public ExperimentEntryCriteriaBuilder columnOrder(Integer columnOrder) {
			criteria.columnOrder = columnOrder;
			return this;
		}

		public ExperimentEntryCriteriaBuilder columnSpan(Integer columnSpan) {
			criteria.columnSpan = columnSpan;
			return this;
		}

		public ExperimentEntryCriteriaBuilder isShownInTemplate(boolean shown) {
			criteria.isShownInTemplate = shown;
			return this;
		}

		public ExperimentEntryCriteriaBuilder requiresGrabberPlugin(boolean requires) {
			criteria.requiresGrabberPlugin = requires;
			return this;
		}

		public ExperimentEntryCriteriaBuilder relatedEntryList(List<? extends ExperimentEntry> entries) {
			criteria.relatedEntryList = new ArrayList<>(entries);
			return this;
		}

		public ExperimentEntryCriteriaBuilder fieldDefinitionList(List<? extends VeloxFieldDefinition<?>> fields) {
			criteria.fieldDefinitionList = new ArrayList<>(fields);
			return this;
		}

		public ExperimentEntryCriteria build() {
			return criteria;
		}
	}
}
