/* Stand-in for the maker's plugin utilities (not the real library): a record with the field values read for it. */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataRecordMapPair extends RecMapPair {
	public DataRecordMapPair(DataRecord dataRecord, Map<String, Object> fields) {
		super(dataRecord, fields);
	}

	public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> records, ManagerContext managerContext)
			throws RemoteException {
		List<DataRecordMapPair> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(new DataRecordMapPair(r, r.getFields(managerContext.getUser())));
		}
		return list;
	}

	public String getSampleId() {
		Object id = fields.get("SampleId");
		return id == null ? null : id.toString();
	}

	/** The records of the pairs, in order. */
	public static List<DataRecord> getDataRecordList(List<? extends RecMapPair> pairs) {
		List<DataRecord> list = new ArrayList<>();
		for (RecMapPair pair : pairs) {
			list.add(pair.getDataRecord());
		}
		return list;
	}

	/** The field's value of each pair, in order. */
	public static List<Object> getValueList(List<? extends RecMapPair> pairs, String fieldName) {
		List<Object> values = new ArrayList<>();
		for (RecMapPair pair : pairs) {
			values.add(pair.get(fieldName));
		}
		return values;
	}

	/** The records paired with their fields, by their value of the field (a later record with the same value wins). */
	public static <K> Map<K, DataRecordMapPair> toMapFieldAndPair(String fieldName, List<DataRecord> records, ManagerContext managerContext)
			throws RemoteException {
		return toMapFieldAndPair(toDataRecordMapPairList(records, managerContext), fieldName);
	}

	/** The pairs by their value of the field (a later pair with the same value wins). */
	@SuppressWarnings("unchecked")
	public static <K> Map<K, DataRecordMapPair> toMapFieldAndPair(List<DataRecordMapPair> pairs, String fieldName) {
		Map<K, DataRecordMapPair> map = new LinkedHashMap<>();
		for (DataRecordMapPair pair : pairs) {
			map.put((K) pair.get(fieldName), pair);
		}
		return map;
	}

	/** The pairs grouped by their value of the field, in order. */
	@SuppressWarnings("unchecked")
	public static <K> com.google.common.collect.Multimap<K, DataRecordMapPair> toMultimapFieldAndPair(List<DataRecordMapPair> pairs,
			String fieldName) {
		com.google.common.collect.Multimap<K, DataRecordMapPair> map = com.google.common.collect.LinkedListMultimap.create();
		for (DataRecordMapPair pair : pairs) {
			map.put((K) pair.get(fieldName), pair);
		}
		return map;
	}

	/** The records (with their fields) by their value of the field. */
	public static <K> com.google.common.collect.Multimap<K, DataRecordMapPair> toMultimapFieldAndPair(String fieldName, List<DataRecord> records,
			ManagerContext managerContext) throws RemoteException {
		return toMultimapFieldAndPair(toDataRecordMapPairList(records, managerContext), fieldName);
	}

	/** Each record paired with the field map at its place in the list. */
	public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> records, List<Map<String, Object>> fieldMaps) {
		List<DataRecordMapPair> list = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			list.add(new DataRecordMapPair(records.get(i), fieldMaps.get(i)));
		}
		return list;
	}

	/** Sets the field of every pair to the value. */
	public static void setValue(List<? extends RecMapPair> pairs, String fieldName, Object value) {
		for (RecMapPair pair : pairs) {
			pair.set(fieldName, value);
		}
	}

	/** Writes the fields set on each pair to its record (committed with the run's other changes). */
	public static void setChangesToRecords(List<? extends RecMapPair> pairs, ManagerContext managerContext) {
		for (RecMapPair pair : pairs) {
			if (!pair.getChangedFields().isEmpty()) {
				pair.getDataRecord().setFields(new LinkedHashMap<>(pair.getChangedFields()), managerContext.getUser());
				pair.getChangedFields().clear();
			}
		}
	}

	/** The field map of each pair, in order. */
	public static List<Map<String, Object>> getFieldList(List<? extends RecMapPair> pairs) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (RecMapPair pair : pairs) {
			list.add(pair.getFields());
		}
		return list;
	}

	/** The data type of each pair's record, in the pairs' order. */
	public static List<String> getDataTypeNameList(List<? extends RecMapPair> pairs, ManagerContext managerContext) {
		List<String> names = new java.util.ArrayList<>();
		for (RecMapPair p : pairs) {
			names.add(p.getDataRecord().getDataTypeName());
		}
		return names;
	}
}
