/* Stand-in for the maker's exemplar library (not the real one): an exemplar context seen as the context of a plugin run (active task or ELN entry, data type, records). */
package com.renlavex.sapio.commons.exemplar.context.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.List;

public class ExemplarPluginContext extends ExemplarContext {

	public ExemplarPluginContext(ManagerContext managerContext) {
		super(managerContext);
	}

	/** Another view of the run (ExemplarContext.wrap()). */
	protected ExemplarPluginContext(ExemplarContext run) {
		super(run);
	}

	protected ServerPluginContext server() {
		return getManagerContext().getServerPluginContext();
	}

	public ActiveWorkflow getActiveWorkflow() {
		return server().getActiveWorkflow();
	}

	public ActiveTask getActiveTask() {
		return server().getActiveTask();
	}

	public NotebookExperiment getNotebookExperiment() {
		return server().getNotebookExperiment();
	}

	public ExperimentEntry getExperimentEntry() {
		return server().getExperimentEntry();
	}

	public String getDataTypeName() {
		return server().getDataTypeName();
	}

	public List<DataRecord> getDataRecordList() {
		return server().getDataRecordList();
	}
}
