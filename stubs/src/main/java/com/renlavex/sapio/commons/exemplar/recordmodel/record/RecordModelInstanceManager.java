/*
 * Stand-in for the maker's exemplar library (not the real one): the record models of a run, one
 * per record (and one wrapper per record and wrapper class), for records read from the store or
 * made new. New records, and the links made to or from them, reach the store only when the
 * transaction stores its changes.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordModelInstanceManager {
	private final Server server;
	private final User user;
	private final Map<Long, RecordModelImpl> models = new LinkedHashMap<>();
	private final Map<Long, Map<Class<?>, Object>> wrappers = new HashMap<>();
	private final List<DataRecord> unstored = new ArrayList<>();
	private final List<DataRecord[]> unstoredLinks = new ArrayList<>();

	public RecordModelInstanceManager(Server server, User user) {
		this.server = server;
		this.user = user;
	}

	/** Links the records, or keeps the link for the transaction when either is not stored yet. */
	void link(DataRecord parent, DataRecord child) {
		if (unstored.contains(parent) || unstored.contains(child)) {
			unstoredLinks.add(new DataRecord[] { parent, child });
		} else {
			server.link(parent, child);
		}
	}

	void unlink(DataRecord parent, DataRecord child) {
		if (!unstoredLinks.removeIf(l -> l[0] == parent && l[1] == child)) {
			server.unlink(parent, child);
		}
	}

	/** The record's parents (up) or children, stored or linked in this run. */
	List<DataRecord> linked(DataRecord record, boolean up) {
		List<DataRecord> list = new ArrayList<>(up ? server.parents(record) : server.children(record));
		for (DataRecord[] l : unstoredLinks) {
			if (l[up ? 1 : 0] == record) {
				list.add(l[up ? 0 : 1]);
			}
		}
		return list;
	}

	/** Puts the records made new in this run and their links in the store, or (store false) drops them. */
	public void storeNew(boolean store) {
		if (store) {
			unstored.forEach(server::store);
			unstoredLinks.forEach(l -> server.link(l[0], l[1]));
		}
		unstored.clear();
		unstoredLinks.clear();
	}

	private RecordModelImpl model(DataRecord record, boolean createdHere) {
		return models.computeIfAbsent(record.getRecordId(), id -> new RecordModelImpl(this, record, user, createdHere));
	}

	/** The model of the record as the class: RecordModel itself, or a wrapper class. */
	<T> T modelOf(DataRecord record, Class<T> modelClass) {
		return wrap(model(record, false), modelClass);
	}

	public RecordModel addExistingRecord(DataRecord record) {
		return model(record, false);
	}

	public List<RecordModel> addExistingRecords(Collection<DataRecord> records) {
		List<RecordModel> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(addExistingRecord(r));
		}
		return list;
	}

	public <T> T addExistingRecordOfType(DataRecord record, Class<T> modelClass) {
		return modelOf(record, modelClass);
	}

	public <T> List<T> addExistingRecordsOfType(Collection<DataRecord> records, Class<T> modelClass) {
		List<T> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(modelOf(r, modelClass));
		}
		return list;
	}

	/** The models of the records that are of the type. */
	public List<RecordModel> addExistingRecordsOfType(Collection<DataRecord> records, String dataTypeName) {
		List<RecordModel> list = new ArrayList<>();
		for (DataRecord r : records) {
			if (r.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
				list.add(addExistingRecord(r));
			}
		}
		return list;
	}

	public <T> List<List<T>> addExistingRecordsListOfType(Collection<? extends Collection<DataRecord>> recordLists, Class<T> modelClass) {
		List<List<T>> list = new ArrayList<>();
		for (Collection<DataRecord> records : recordLists) {
			list.add(addExistingRecordsOfType(records, modelClass));
		}
		return list;
	}

	/** The models of each list of records, in order. */
	public List<List<RecordModel>> addExistingRecordsList(Collection<? extends Collection<DataRecord>> recordLists) {
		List<List<RecordModel>> list = new ArrayList<>();
		for (Collection<DataRecord> records : recordLists) {
			list.add(addExistingRecords(records));
		}
		return list;
	}

	public RecordModel addNewRecord(String dataTypeName) {
		DataRecord record = server.unstoredRecord(dataTypeName, user);
		unstored.add(record);
		return model(record, true);
	}

	public RecordModel addNewRecord(String dataTypeName, Map<String, Object> fields) {
		RecordModel model = addNewRecord(dataTypeName);
		model.setFields(fields);
		return model;
	}

	public <T extends RecordModel> T addNewRecord(Class<T> modelClass) {
		return wrap(addNewRecord(getDataTypeNameForType(modelClass)), modelClass);
	}

	public <T extends RecordModel> T addNewRecord(Class<T> modelClass, Map<String, Object> fields) {
		return wrap(addNewRecord(getDataTypeNameForType(modelClass), fields), modelClass);
	}

	public List<RecordModel> addNewRecords(String dataTypeName, int count) {
		List<RecordModel> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(addNewRecord(dataTypeName));
		}
		return list;
	}

	public List<RecordModel> addNewRecords(String dataTypeName, Collection<Map<String, Object>> fieldMaps) {
		List<RecordModel> list = new ArrayList<>();
		for (Map<String, Object> fields : fieldMaps) {
			list.add(addNewRecord(dataTypeName, fields));
		}
		return list;
	}

	public <T extends RecordModel> List<T> addNewRecords(Class<T> modelClass, int count) {
		return wrapList(addNewRecords(getDataTypeNameForType(modelClass), count), modelClass);
	}

	public <T extends RecordModel> List<T> addNewRecords(Class<T> modelClass, Collection<Map<String, Object>> fieldMaps) {
		return wrapList(addNewRecords(getDataTypeNameForType(modelClass), fieldMaps), modelClass);
	}

	/** The model as the wrapper class; the same wrapper each time for one record. */
	@SuppressWarnings("unchecked")
	public <T> T wrap(RecordModel model, Class<T> modelClass) {
		RecordModel backing = model.getBackingModel();
		if (modelClass.isInstance(model)) {
			return (T) model;
		}
		return (T) wrappers.computeIfAbsent(backing.getRecordId(), id -> new HashMap<>()).computeIfAbsent(modelClass, c -> {
			try {
				Constructor<?> constructor = c.getDeclaredConstructor(RecordModel.class);
				constructor.setAccessible(true);
				return constructor.newInstance(backing);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot wrap a record model as " + c.getName(), e);
			}
		});
	}

	public <T> List<T> wrapList(Collection<? extends RecordModel> models, Class<T> modelClass) {
		List<T> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add(wrap(m, modelClass));
		}
		return list;
	}

	/** The model of this run for the record id, or null. */
	public RecordModel getKnownRecordWithId(Long recordId) {
		return models.get(recordId);
	}

	/** The models of this run of the type. */
	public Iterable<RecordModel> getKnownRecordsOfTypeIterable(String dataTypeName) {
		List<RecordModel> list = new ArrayList<>();
		for (RecordModelImpl m : models.values()) {
			if (m.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
				list.add(m);
			}
		}
		return list;
	}

	public String getDataTypeNameForType(Class<?> modelClass) {
		return ModelType.typeNameOf(modelClass);
	}
}
