/* Stand-in for the maker's exemplar library (not the real one): a notebook experiment as a protocol: its entries as steps, its options and its record. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.eln;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.AbstractProtocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotebookProtocolImpl extends AbstractProtocol {
	private final NotebookExperiment notebookExperiment;

	public NotebookProtocolImpl(NotebookExperiment notebookExperiment, ExemplarContext exemplarContext) {
		super(exemplarContext);
		this.notebookExperiment = notebookExperiment;
	}

	@Override
	public NotebookExperiment getSource() {
		return notebookExperiment;
	}

	@Override
	public String getName() {
		return notebookExperiment.getNotebookExperimentName();
	}

	@Override
	public String getTemplateName() {
		return notebookExperiment.getNotebookExperimentName();
	}

	@Override
	public Long getActiveId() {
		return notebookExperiment.getNotebookExperimentId();
	}

	@Override
	public Long getTemplateId() {
		return null;
	}

	@Override
	public Long getTemplateVersion() {
		return null;
	}

	@Override
	public Map<String, String> getOptions() {
		try {
			return notebookExperiment.getNotebookExperimentOptionMap(exemplarContext.getUser());
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public RecordModel getExperiment() {
		try {
			DataRecord record = notebookExperiment.getExperimentDataRecord(exemplarContext.getUser());
			return record == null ? null : exemplarContext.getInstance(RecordModelManager.class).getInstanceManager().addExistingRecord(record);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public List<Step> getStepList() {
		List<Step> list = new ArrayList<>();
		try {
			for (ExperimentEntry entry : notebookExperiment.getExperimentEntryList(exemplarContext.getUser())) {
				list.add(new EntryStepImpl(notebookExperiment, entry, exemplarContext));
			}
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
		return list;
	}
}
