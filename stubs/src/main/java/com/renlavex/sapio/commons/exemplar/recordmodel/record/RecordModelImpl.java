/*
 * Stand-in for the maker's exemplar library (not the real one): the record model of one data
 * record. Fields are read and written on the record. A relationship of a type shows the related
 * records in the store once it is loaded (by the relationship or ancestor manager); before that it
 * shows only those related in this run through the model, as the real layer does.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RecordModelImpl implements RecordModel {
	/** Which relationships of a model are loaded. */
	public enum Kind {
		CHILDREN, PARENTS, ANCESTORS, DESCENDANTS
	}

	private final RecordModelInstanceManager instMan;
	private final DataRecord record;
	private final User user;
	/** Made in this run: every relationship shows. */
	private final boolean createdHere;
	private final Map<Kind, Set<String>> loaded = Map.of(Kind.CHILDREN, new TreeSet<>(String.CASE_INSENSITIVE_ORDER),
			Kind.PARENTS, new TreeSet<>(String.CASE_INSENSITIVE_ORDER), Kind.ANCESTORS, new TreeSet<>(String.CASE_INSENSITIVE_ORDER),
			Kind.DESCENDANTS, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
	private final Set<Long> relatedHere = new HashSet<>();

	RecordModelImpl(RecordModelInstanceManager instMan, DataRecord record, User user, boolean createdHere) {
		this.instMan = instMan;
		this.record = record;
		this.user = user;
		this.createdHere = createdHere;
	}

	/** Marks the relationships of the type as loaded. */
	public void markLoaded(Kind kind, String typeName) {
		loaded.get(kind).add(typeName);
	}

	/** Marks the relationships of the type as loaded on each of the models. */
	public static void markLoaded(Iterable<? extends RecordModel> models, Kind kind, String typeName) {
		for (RecordModel m : models) {
			((RecordModelImpl) m.getBackingModel()).markLoaded(kind, typeName);
		}
	}

	private boolean shows(Kind kind, String typeName, DataRecord related) {
		return createdHere || loaded.get(kind).contains(typeName) || relatedHere.contains(related.getRecordId());
	}

	@Override
	public RecordModel getBackingModel() {
		return this;
	}

	@Override
	public <T> T wrap(Class<T> modelClass) {
		return instMan.wrap(this, modelClass);
	}

	@Override
	public DataRecord getDataRecord() {
		return record;
	}

	@Override
	public String getDataTypeName() {
		return record.getDataTypeName();
	}

	@Override
	public Long getRecordId() {
		return record.getRecordId();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getField(String fieldName) {
		try {
			return (T) record.getDataField(fieldName, user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public void setField(String fieldName, Object value) {
		record.setDataField(fieldName, value, user);
	}

	@Override
	public Map<String, Object> getFields() {
		try {
			return record.getFields(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public void setFields(Map<String, Object> fields) {
		record.setFields(fields, user);
	}

	@Override
	public Map<String, Object> getExemplarFields() {
		return getFields();
	}

	@Override
	public void delete() {
		try {
			record.delete(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	/** The related records of the type in the store, as far as they show. */
	private List<DataRecord> related(Kind kind, String typeName) {
		List<DataRecord> all = switch (kind) {
			case CHILDREN, PARENTS -> ofType(instMan.linked(record, kind == Kind.PARENTS), typeName);
			default -> lineage(kind == Kind.ANCESTORS, typeName);
		};
		List<DataRecord> shown = new ArrayList<>();
		for (DataRecord r : all) {
			if (shows(kind, typeName, r)) {
				shown.add(r);
			}
		}
		return shown;
	}

	/** Ancestors (or descendants) of the type, nearest first, each once. */
	private List<DataRecord> lineage(boolean up, String typeName) {
		Set<DataRecord> seen = new LinkedHashSet<>();
		Deque<DataRecord> todo = new ArrayDeque<>(List.of(record));
		while (!todo.isEmpty()) {
			for (DataRecord next : instMan.linked(todo.poll(), up)) {
				if (seen.add(next)) {
					todo.add(next);
				}
			}
		}
		return ofType(seen, typeName);
	}

	private static List<DataRecord> ofType(Collection<DataRecord> records, String typeName) {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord r : records) {
			if (r.getDataTypeName().equalsIgnoreCase(typeName)) {
				list.add(r);
			}
		}
		return list;
	}

	private <T> List<T> models(List<DataRecord> records, ModelType<T> type) {
		List<T> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(instMan.modelOf(r, type.getModelClass()));
		}
		return list;
	}

	private void unlinkChild(Object model) {
		instMan.unlink(record, ((RecordModel) model).getDataRecord());
	}

	private void unlinkParent(Object model) {
		instMan.unlink(((RecordModel) model).getDataRecord(), record);
	}

	@Override
	public <T> Relationships<T> get(Children<T> children) {
		return new Relationships<>(models(related(Kind.CHILDREN, children.getTypeName()), children), this::unlinkChild);
	}

	@Override
	public <T> Relationships<T> get(Parents<T> parents) {
		return new Relationships<>(models(related(Kind.PARENTS, parents.getTypeName()), parents), this::unlinkParent);
	}

	@Override
	public <T> T get(Child<T> child) {
		List<T> list = models(related(Kind.CHILDREN, child.getTypeName()), child);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public <T> T get(Parent<T> parent) {
		List<T> list = models(related(Kind.PARENTS, parent.getTypeName()), parent);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public <T> Collection<T> get(ExemplarAncestors<T> ancestors) {
		return models(related(Kind.ANCESTORS, ancestors.getTypeName()), ancestors);
	}

	@Override
	public <T> Collection<T> get(ExemplarDescendants<T> descendants) {
		return models(related(Kind.DESCENDANTS, descendants.getTypeName()), descendants);
	}

	@Override
	public <T> T add(Child<T> child) {
		if (child.getRef() != null) {
			addRef((RecordModel) child.getRef());
			return child.getRef();
		}
		DataRecord created = instMan.addNewRecord(child.getTypeName()).getDataRecord();
		instMan.link(record, created);
		relatedHere.add(created.getRecordId());
		return instMan.modelOf(created, child.getModelClass());
	}

	@Override
	public <T> void add(Children<T> children) {
		for (T ref : children.getRefs()) {
			addRef((RecordModel) ref);
		}
	}

	private void addRef(RecordModel ref) {
		instMan.link(record, ref.getDataRecord());
		relatedHere.add(ref.getRecordId());
		((RecordModelImpl) ref.getBackingModel()).relatedHere.add(getRecordId());
	}

	@Override
	public String toString() {
		return record.toString();
	}
}
