/*
 * Stand-in for the maker's exemplar library (not the real one): the base of the exemplar generic
 * plugins. Before shouldRun() it sets up the record-model layer of the run and the active step and
 * protocol: the active task and its workflow, or the ELN entry and its notebook experiment.
 */
package com.renlavex.sapio.commons.exemplar.plugin;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

public abstract class ExemplarGenericPlugin extends DefaultGenericPlugin {
	/** The task or entry the plugin runs on; null when it runs on neither. */
	protected Step activeStep;
	/** The workflow or notebook experiment of the step. */
	protected Protocol activeProtocol;
	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected RecordModelTransactionManager transMan;

	@Override
	protected void prepare() throws Throwable {
		recMan = exemplarContext.getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		relationshipMan = recMan.getRelationshipManager();
		transMan = recMan.getTransactionManager();
		// DefaultGenericPlugin.invoke() has set the run's task or entry as the context's active step
		activeStep = exemplarContext.get(Step.ACTIVE_STEP);
		activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
	}

	public ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	/** The run's one instance of the manager class. */
	public <T> T getInstance(Class<T> managerClass) {
		return exemplarContext.getInstance(managerClass);
	}
}
