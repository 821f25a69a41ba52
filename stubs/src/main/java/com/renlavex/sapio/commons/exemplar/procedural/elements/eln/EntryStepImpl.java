/* Stand-in for the maker's exemplar library (not the real one): an entry of a notebook experiment as a step: its options, records and the entries it depends on. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.eln;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.AbstractStep;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepStatus;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryStepImpl extends AbstractStep {
	private final NotebookExperiment notebookExperiment;
	private final ExperimentEntry experimentEntry;

	public EntryStepImpl(NotebookExperiment notebookExperiment, ExperimentEntry experimentEntry, ExemplarContext exemplarContext) {
		super(exemplarContext);
		this.notebookExperiment = notebookExperiment;
		this.experimentEntry = experimentEntry;
	}

	@Override
	public ExperimentEntry getSource() {
		return experimentEntry;
	}

	@Override
	public Protocol getProtocol() {
		return new NotebookProtocolImpl(notebookExperiment, exemplarContext);
	}

	@Override
	public String getName() {
		return experimentEntry.getExperimentEntryName();
	}

	@Override
	public String getTemplateName() {
		return experimentEntry.getExperimentEntryName();
	}

	@Override
	public Long getActiveId() {
		return experimentEntry.getExperimentEntryId();
	}

	@Override
	public StepType getStepType() {
		return switch (experimentEntry.getEnbEntryType()) {
			case Form -> EntryTypeImpl.FORM;
			case Table -> EntryTypeImpl.TABLE;
			case Plugin -> EntryTypeImpl.PLUGIN;
			case TemplatePlugin -> EntryTypeImpl.TEMPLATE_PLUGIN;
			default -> EntryTypeImpl.ATTACHMENT;
		};
	}

	@Override
	public StepStatus getStatus() {
		return switch (experimentEntry.getEntryStatus()) {
			case Enabled, UnlockedChangesRequired -> StepStatus.AVAILABLE;
			case Completed, CompletedApproved -> StepStatus.COMPLETE;
			default -> StepStatus.DISABLED;
		};
	}

	@Override
	public Map<String, String> getOptions() {
		return experimentEntry.options();
	}

	@Override
	public void setOptions(Map<String, String> options) {
		try {
			notebookExperiment.setEntryOptions(experimentEntry, new LinkedHashMap<>(options), exemplarContext.getUser());
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public List<String> getDataTypeNames() {
		List<String> names = new ArrayList<>();
		if (experimentEntry.getDataTypeName() != null) {
			names.add(experimentEntry.getDataTypeName());
		}
		return names;
	}

	@Override
	public List<VeloxFieldDefinition<?>> getDisplayedFields(String dataTypeName) {
		if (experimentEntry instanceof ExperimentTableEntry table && hasDataType(dataTypeName)) {
			return definitions(dataTypeName, table.getDataFieldNameList());
		}
		return new ArrayList<>();
	}

	@Override
	protected List<DataRecord> records() throws RemoteException {
		return notebookExperiment.getDataRecordsForExperimentEntry(experimentEntry, exemplarContext.getUser());
	}

	@Override
	protected void attach(List<DataRecord> records) throws RemoteException {
		notebookExperiment.addRecordsToTableEntry(experimentEntry, records, exemplarContext.getUser());
	}

	@Override
	protected void detach(List<DataRecord> records) throws RemoteException {
		notebookExperiment.removeRecordsFromTableEntry(experimentEntry, records, exemplarContext.getUser());
	}

	private List<Step> entries(Collection<Long> ids) {
		List<Step> list = new ArrayList<>();
		for (Step s : getProtocol().getStepList()) {
			if (ids.contains(s.getActiveId())) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public Collection<Step> getStepDependencies() {
		return entries(experimentEntry.getDependencySet());
	}

	@Override
	public List<Step> getRelatedSteps() {
		return entries(experimentEntry.getRelatedEntryIdList());
	}
}
