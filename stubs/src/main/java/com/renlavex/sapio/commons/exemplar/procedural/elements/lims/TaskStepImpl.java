/* Stand-in for the maker's exemplar library (not the real one): a task of an active workflow as a step: its options, attached records and the tasks it waits for. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.lims;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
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

public class TaskStepImpl extends AbstractStep {
	private final ActiveTask activeTask;

	public TaskStepImpl(ActiveTask activeTask, ExemplarContext exemplarContext) {
		super(exemplarContext);
		this.activeTask = activeTask;
	}

	@Override
	public ActiveTask getSource() {
		return activeTask;
	}

	/** The active workflow that holds the task. */
	@Override
	public Protocol getProtocol() {
		for (ActiveWorkflow aw : exemplarContext.getDataMgmtServer().getServer().getActiveWorkflows()) {
			if (aw.getActiveTaskList().contains(activeTask)) {
				return new TaskProtocolImpl(aw, exemplarContext);
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return activeTask.getTaskName();
	}

	@Override
	public String getTemplateName() {
		return activeTask.getTask().getTaskName();
	}

	@Override
	public Long getActiveId() {
		return activeTask.getActiveTaskId();
	}

	@Override
	public StepType getStepType() {
		return TaskTypeImpl.of(activeTask.getTask().getTypeName());
	}

	@Override
	public StepStatus getStatus() {
		return switch (activeTask.getStatus()) {
			case ActiveTask.READY, ActiveTask.FORCE_READY -> StepStatus.AVAILABLE;
			case ActiveTask.COMPLETE -> StepStatus.COMPLETE;
			default -> StepStatus.DISABLED;
		};
	}

	@Override
	public Map<String, String> getOptions() {
		return activeTask.getTask().options();
	}

	@Override
	public void setOptions(Map<String, String> options) {
		Map<String, String> copy = new LinkedHashMap<>(options);
		getOptions().clear();
		getOptions().putAll(copy);
	}

	/** The task's data types (a task may name several, comma-separated). */
	@Override
	public List<String> getDataTypeNames() {
		List<String> names = new ArrayList<>();
		String typeNames = activeTask.getDataTypeName();
		if (typeNames != null) {
			for (String name : typeNames.split(",")) {
				if (!name.isBlank()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	@Override
	public List<VeloxFieldDefinition<?>> getDisplayedFields(String dataTypeName) {
		try {
			return hasDataType(dataTypeName) ? definitions(dataTypeName, activeTask.getDataFieldNameList(exemplarContext.getUser())) : new ArrayList<>();
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	protected List<DataRecord> records() throws RemoteException {
		return activeTask.getAttachedDataRecords(exemplarContext.getUser());
	}

	@Override
	protected void attach(List<DataRecord> records) {
		activeTask.addAttachedDataRecords(records);
	}

	@Override
	protected void detach(List<DataRecord> records) {
		activeTask.removeAttachedDataRecords(records);
	}

	@Override
	public Collection<Step> getStepDependencies() {
		List<Step> list = new ArrayList<>();
		for (ActiveTask t : activeTask.getDependencies()) {
			list.add(new TaskStepImpl(t, exemplarContext));
		}
		return list;
	}

	@Override
	public List<Step> getRelatedSteps() {
		return new ArrayList<>();
	}
}
