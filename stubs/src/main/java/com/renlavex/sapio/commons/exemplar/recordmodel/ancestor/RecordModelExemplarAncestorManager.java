/*
 * Stand-in for the maker's exemplar library (not the real one): loads the ancestors and
 * descendants of a type of record models, after which get(ExemplarAncestors/ExemplarDescendants)
 * and getKnown* show them.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.ancestor;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelImpl.Kind;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;

import java.util.Collection;


public class RecordModelExemplarAncestorManager {

	public RecordModelExemplarAncestorManager() {
	}

	/** The same manager, for the run of the record model manager (the ancestors are loaded on the models themselves). */
	public RecordModelExemplarAncestorManager(com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager recordModelManager) {
	}

	public void loadAncestors(Iterable<? extends RecordModel> models, String typeName) {
		RecordModelImpl.markLoaded(models, Kind.ANCESTORS, typeName);
	}

	public void loadAncestors(Iterable<? extends RecordModel> models, Class<?> modelClass) {
		loadAncestors(models, ModelType.typeNameOf(modelClass));
	}

	public void loadDescendants(Iterable<? extends RecordModel> models, String typeName) {
		RecordModelImpl.markLoaded(models, Kind.DESCENDANTS, typeName);
	}

	public void loadDescendants(Iterable<? extends RecordModel> models, Class<?> modelClass) {
		loadDescendants(models, ModelType.typeNameOf(modelClass));
	}

	public Collection<RecordModel> getKnownAncestors(RecordModel model, String typeName) {
		return model.get(ExemplarAncestors.ofType(typeName));
	}

	public <T extends RecordModel> Collection<T> getKnownAncestors(RecordModel model, Class<T> modelClass) {
		return model.get(ExemplarAncestors.ofType(modelClass));
	}

	public Collection<RecordModel> getKnownDescendants(RecordModel model, String typeName) {
		return model.get(ExemplarDescendants.ofType(typeName));
	}

	public <T extends RecordModel> Collection<T> getKnownDescendants(RecordModel model, Class<T> modelClass) {
		return model.get(ExemplarDescendants.ofType(modelClass));
	}
}
