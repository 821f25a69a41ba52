/*
 * Stand-in for the maker's exemplar library (not the real one): loads relationships of record
 * models, after which get(Children/Parents/Child/Parent) shows the related records in the store.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelImpl.Kind;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecordModelRelationshipManager {

	public void loadChildren(Iterable<? extends RecordModel> models, String childTypeName) {
		RecordModelImpl.markLoaded(models, Kind.CHILDREN, childTypeName);
	}

	public void loadChildren(Iterable<? extends RecordModel> models, Class<?> childModelClass) {
		loadChildren(models, ModelType.typeNameOf(childModelClass));
	}

	public void loadChildren(RecordModel model, Class<?> childModelClass) {
		loadChildren(List.of(model), childModelClass);
	}

	public void loadParents(Iterable<? extends RecordModel> models, String parentTypeName) {
		RecordModelImpl.markLoaded(models, Kind.PARENTS, parentTypeName);
	}

	public void loadParents(Iterable<? extends RecordModel> models, Class<?> parentModelClass) {
		loadParents(models, ModelType.typeNameOf(parentModelClass));
	}

	/** Loads the children of every type. */
	public void loadAllChildren(Iterable<? extends RecordModel> models) {
		for (RecordModel m : models) {
			Set<String> types = new LinkedHashSet<>();
			try {
				for (com.renlavex.api.datarecord.DataRecord r : m.getDataRecord().getChildren(null)) {
					types.add(r.getDataTypeName());
				}
			} catch (java.rmi.RemoteException e) {
				throw new com.renlavex.api.util.ServerException(e.getMessage(), e);
			}
			for (String type : types) {
				((RecordModelImpl) m.getBackingModel()).markLoaded(Kind.CHILDREN, type);
			}
		}
	}

	/** The model's children of the type as far as they are known: those loaded or added in this run. */
	public java.util.Collection<RecordModel> getKnownChildren(RecordModel model, String childTypeName) {
		return new java.util.ArrayList<>(model.get(Children.ofType(childTypeName)));
	}

	public void loadChildren(RecordModel model, String childTypeName) {
		loadChildren(List.of(model), childTypeName);
	}

	/** Loads each step of the path in turn, from the models reached by the step before. */
	public void loadPath(Iterable<? extends RecordModel> models, RelationshipPath.Steps path) {
		Iterable<? extends RecordModel> current = models;
		for (RelationshipPath.Step step : path.getSteps()) {
			Set<RecordModel> next = new LinkedHashSet<>();
			if (step.toParent()) {
				loadParents(current, step.typeName());
				current.forEach(m -> next.addAll(m.get(Parents.ofType(step.typeName()))));
			} else {
				loadChildren(current, step.typeName());
				current.forEach(m -> next.addAll(m.get(Children.ofType(step.typeName()))));
			}
			current = next;
		}
	}
}
