/*
 * Stand-in for the maker's exemplar library (not the real one): the record models of a run, one
 * per record (and one wrapper per record and wrapper class), for records read from the store or
 * made new.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;

import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordModelInstanceManager {
	private final DataRecordManager dataRecordManager;
	private final User user;
	private final Map<Long, RecordModelImpl> models = new LinkedHashMap<>();
	private final Map<Long, Map<Class<?>, Object>> wrappers = new HashMap<>();

	public RecordModelInstanceManager(DataRecordManager dataRecordManager, User user) {
		this.dataRecordManager = dataRecordManager;
		this.user = user;
	}

	private RecordModelImpl model(DataRecord record, boolean createdHere) {
		return models.computeIfAbsent(record.getRecordId(), id -> new RecordModelImpl(this, record, user, createdHere));
	}

	/** Registers a record made in this run. */
	void created(DataRecord record) {
		model(record, true);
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
		try {
			DataRecord record = dataRecordManager.addDataRecord(dataTypeName, user);
			return model(record, true);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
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
