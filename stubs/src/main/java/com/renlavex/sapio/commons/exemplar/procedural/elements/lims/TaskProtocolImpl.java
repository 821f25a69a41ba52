/* Stand-in for the maker's exemplar library (not the real one): an active workflow as a protocol: its tasks as steps, its options and its experiment record. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.lims;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.AbstractProtocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskProtocolImpl extends AbstractProtocol {
	private final ActiveWorkflow activeWorkflow;

	public TaskProtocolImpl(ActiveWorkflow activeWorkflow, ExemplarContext exemplarContext) {
		super(exemplarContext);
		this.activeWorkflow = activeWorkflow;
	}

	@Override
	public ActiveWorkflow getSource() {
		return activeWorkflow;
	}

	@Override
	public String getName() {
		return activeWorkflow.getActiveWorkflowName();
	}

	@Override
	public String getTemplateName() {
		return activeWorkflow.getWorkflow().getWorkflowName();
	}

	@Override
	public Long getActiveId() {
		return activeWorkflow.getActiveWorkflowId();
	}

	@Override
	public Long getTemplateId() {
		return activeWorkflow.getWorkflow().getWorkflowId();
	}

	@Override
	public Long getTemplateVersion() {
		return activeWorkflow.getWorkflow().getVersion();
	}

	@Override
	public Map<String, String> getOptions() {
		return activeWorkflow.getWorkflow().getWorkflowOptions();
	}

	@Override
	public RecordModel getExperiment() {
		Long id = activeWorkflow.getRelatedRecordId();
		if (id == null) {
			return null;
		}
		try {
			DataRecord record = exemplarContext.getDataRecordManager().querySystemForRecordId(id, exemplarContext.getUser());
			return record == null ? null : exemplarContext.getInstance(RecordModelManager.class).getInstanceManager().addExistingRecord(record);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public List<Step> getStepList() {
		List<Step> list = new ArrayList<>();
		for (ActiveTask t : activeWorkflow.getActiveTaskList()) {
			list.add(new TaskStepImpl(t, exemplarContext));
		}
		return list;
	}
}
