/*
 * Stand-in for the maker's exemplar library (not the real one): the record-model layer of one run:
 * its instance, relationship and transaction managers and the other model managers (the ancestor
 * manager).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.main;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;

import java.util.HashMap;
import java.util.Map;

public class RecordModelManager {
	private final RecordModelInstanceManager instanceManager;
	private final RecordModelRelationshipManager relationshipManager = new RecordModelRelationshipManager();
	private final RecordModelTransactionManager transactionManager;
	private final Map<Class<?>, Object> modelManagers = new HashMap<>();

	public RecordModelManager(ExemplarContext exemplarContext) {
		instanceManager = new RecordModelInstanceManager(exemplarContext.getDataMgmtServer().getServer(), exemplarContext.getUser());
		transactionManager = new RecordModelTransactionManager(exemplarContext.getDataRecordManager(), exemplarContext.getUser(), instanceManager);
	}

	public RecordModelInstanceManager getInstanceManager() {
		return instanceManager;
	}

	public RecordModelRelationshipManager getRelationshipManager() {
		return relationshipManager;
	}

	public RecordModelTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/** The run's one instance of another model manager (RecordModelExemplarAncestorManager). */
	@SuppressWarnings("unchecked")
	public <T> T getModelManager(Class<T> managerClass) {
		return (T) modelManagers.computeIfAbsent(managerClass, c -> {
			try {
				return c.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("No model manager " + c.getName(), e);
			}
		});
	}

	public void storeChanges() {
		transactionManager.storeChanges();
	}

	public void rollback() {
		transactionManager.rollback();
	}
}
