/* Stand-in for the maker's plugin utilities (not the real library): record helpers for a plugin run. */
package com.renlavex.sapioutils.shared.managers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataRecordUtilManager {
	private final ManagerContext managerContext;

	public DataRecordUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** Whether the field's tag text holds the tag (ignoring case); false for a missing definition. */
	public boolean fieldHasTag(com.renlavex.api.datafielddefinition.DataFieldDefinition field, String tag) {
		return field != null && field.tag != null && tag != null && field.tag.toUpperCase().contains(tag.toUpperCase());
	}

	/** Whether one of the patterns is found in the field's tag text; false for a missing definition. */
	public boolean fieldHasTag(com.renlavex.api.datafielddefinition.DataFieldDefinition field, java.util.regex.Pattern[] patterns) {
		if (field == null || field.tag == null) {
			return false;
		}
		for (java.util.regex.Pattern p : patterns) {
			if (p.matcher(field.tag).find()) {
				return true;
			}
		}
		return false;
	}

	/** The records by their data type name. */
	public static com.google.common.collect.Multimap<String, DataRecord> multimapByDataTypeName(List<DataRecord> records) {
		com.google.common.collect.Multimap<String, DataRecord> map = com.google.common.collect.ArrayListMultimap.create();
		for (DataRecord r : records) {
			map.put(r.getDataTypeName(), r);
		}
		return map;
	}

	/** Attaches the experiment record of the active workflow to the active task and gives it back; null when there is none. */
	public DataRecord attachExperiment() throws RemoteException {
		DataRecord experiment = getExperiment();
		if (experiment != null && managerContext.getActiveTask() != null) {
			managerContext.getActiveTask().addAttachedDataRecords(java.util.List.of(experiment));
		}
		return experiment;
	}

	/** The experiment record the active workflow runs for, or null. */
	public DataRecord getExperiment() throws RemoteException {
		Long id = managerContext.getActiveWorkflow().getRelatedRecordId();
		return id == null ? null : managerContext.getDataRecordManager().querySystemForRecordId(id, managerContext.getUser());
	}

	/** The ids of the records, in order. */
	public static List<Long> getRecordIds(List<DataRecord> records) {
		List<Long> ids = new ArrayList<>();
		for (DataRecord r : records) {
			ids.add(r.getRecordId());
		}
		return ids;
	}

	/** For each list of records, the children of the type of each record. */
	public List<List<List<DataRecord>>> getChildrenOfType(List<List<DataRecord>> recordLists, String childTypeName) throws RemoteException {
		List<List<List<DataRecord>>> result = new ArrayList<>();
		for (List<DataRecord> records : recordLists) {
			result.add(managerContext.getDataRecordManager().getChildrenOfType(records, childTypeName, managerContext.getUser()));
		}
		return result;
	}

	/** For each list of lists of records, the field's value of each record. */
	public List<List<List<Object>>> getValueListsForRecordsLists(List<List<List<DataRecord>>> recordListLists, String fieldName)
			throws RemoteException {
		List<List<List<Object>>> result = new ArrayList<>();
		for (List<List<DataRecord>> recordLists : recordListLists) {
			result.add(getValueLists(recordLists, fieldName));
		}
		return result;
	}

	/** For each list of records, the field's value of each record. */
	public List<List<Object>> getValueLists(List<List<DataRecord>> recordLists, String fieldName) throws RemoteException {
		List<List<Object>> result = new ArrayList<>();
		for (List<DataRecord> records : recordLists) {
			result.add(managerContext.getDataRecordManager().getValueList(records, fieldName, managerContext.getUser()));
		}
		return result;
	}

	/** The field maps grouped by their value of the field, in order. */
	public Multimap<Object, Map<String, Object>> multimapValueToFields(String fieldName, List<Map<String, Object>> fieldMaps) {
		Multimap<Object, Map<String, Object>> map = ArrayListMultimap.create();
		for (Map<String, Object> fields : fieldMaps) {
			map.put(fields.get(fieldName), fields);
		}
		return map;
	}

	/** Sets the field of each record to the value at its place in the list. */
	public void setValuesForRecords(List<DataRecord> records, String fieldName, List<?> values) {
		for (int i = 0; i < records.size(); i++) {
			records.get(i).setDataField(fieldName, values.get(i), managerContext.getUser());
		}
	}

	/** Puts into the destination map each source field whose name is in both lists, and gives the destination map back. */
	public Map<String, Object> mapFieldsToFields(Map<String, Object> sourceFields, Map<String, Object> destinationFields, List<String> sourceFieldNames,
			List<String> destinationFieldNames) {
		for (String name : sourceFieldNames) {
			for (String destinationName : destinationFieldNames) {
				if (destinationName.equalsIgnoreCase(name) && sourceFields.containsKey(name)) {
					destinationFields.put(destinationName, sourceFields.get(name));
				}
			}
		}
		return destinationFields;
	}

	/** The field maps by their value of the field (a later map with the same value wins). */
	public Map<Object, Map<String, Object>> mapValueToFields(String fieldName, List<Map<String, Object>> fieldMaps) {
		Map<Object, Map<String, Object>> map = new java.util.LinkedHashMap<>();
		for (Map<String, Object> fields : fieldMaps) {
			map.put(fields.get(fieldName), fields);
		}
		return map;
	}

	/** A new record of the type with the fields. */
	public DataRecord addDataRecord(String dataTypeName, Map<String, Object> fields) throws RemoteException {
		DataRecord record = managerContext.getDataRecordManager().addDataRecord(dataTypeName, managerContext.getUser());
		record.setFields(fields, managerContext.getUser());
		return record;
	}

	/** Attaches the records to every task of the active workflow that holds their data type. */
	public void attachProtocolsToTasks(String dataTypeName, List<DataRecord> records) {
		for (com.renlavex.api.workflow.ActiveTask task : managerContext.getActiveWorkflow().getActiveTaskList()) {
			if (dataTypeName.equalsIgnoreCase(task.getDataTypeName())) {
				task.addAttachedDataRecords(records);
			}
		}
	}

	/** Deletes the records (with their descendants when recursive) on commit. */
	public void deleteRecords(List<DataRecord> records, boolean recursive) throws RemoteException {
		managerContext.getDataRecordManager().deleteDataRecords(records, null, recursive, managerContext.getUser());
	}

	/** For each record, the fields of its parents of the type. */
	public List<List<Map<String, Object>>> getFieldsForParentsOfType(List<DataRecord> records, String parentTypeName) throws RemoteException {
		List<List<Map<String, Object>>> lists = new ArrayList<>();
		for (DataRecord r : records) {
			lists.add(managerContext.getDataRecordManager().getFieldsForRecords(r.getParentsOfType(parentTypeName, managerContext.getUser()),
					managerContext.getUser()));
		}
		return lists;
	}

	/** For each list of records, the fields of each record. */
	public List<List<Map<String, Object>>> getFieldsForRecords(List<List<DataRecord>> recordLists) throws RemoteException {
		List<List<Map<String, Object>>> lists = new ArrayList<>();
		for (List<DataRecord> records : recordLists) {
			lists.add(managerContext.getDataRecordManager().getFieldsForRecords(records, managerContext.getUser()));
		}
		return lists;
	}

	/** Each record's first parent of the type, or null, in the records' order. */
	public List<DataRecord> getParentOfType(List<DataRecord> records, String parentTypeName) throws RemoteException {
		List<DataRecord> parents = new java.util.ArrayList<>();
		for (DataRecord record : records) {
			List<DataRecord> found = record.getParentsOfType(parentTypeName, managerContext.getUser());
			parents.add(found.isEmpty() ? null : found.get(0));
		}
		return parents;
	}

	/** The records by their record ids. */
	public static Map<Long, DataRecord> mapRecordsByRecordId(List<DataRecord> records) {
		Map<Long, DataRecord> map = new java.util.LinkedHashMap<>();
		for (DataRecord record : records) {
			map.put(record.getRecordId(), record);
		}
		return map;
	}

	/** Each record by its value of the field (the last record wins for a repeated value). */
	public Map<Object, DataRecord> mapValueToRecord(String fieldName, List<DataRecord> records) throws RemoteException {
		Map<Object, DataRecord> map = new java.util.LinkedHashMap<>();
		for (DataRecord r : records) {
			map.put(r.getDataField(fieldName, managerContext.getUser()), r);
		}
		return map;
	}

	/** Each record's fields by its value of the field (the last record wins for a repeated value). */
	public Map<Object, Map<String, Object>> getOneValueKeyedToMap(String fieldName, List<DataRecord> records) throws RemoteException {
		return mapValueToFields(fieldName, managerContext.getDataRecordManager().getFieldsForRecords(records, managerContext.getUser()));
	}

	/** The fields of each record, in the lists' shape. */
	public List<List<List<Map<String, Object>>>> getFieldsForRecordsLists(List<List<List<DataRecord>>> recordListLists) throws RemoteException {
		List<List<List<Map<String, Object>>>> result = new ArrayList<>();
		for (List<List<DataRecord>> lists : recordListLists) {
			result.add(getFieldsForRecords(lists));
		}
		return result;
	}

	/** Sets the field of each record to the value in the same place of the value lists. */
	public void setValueListForRecords(List<List<DataRecord>> recordLists, String fieldName, List<List<Object>> valueLists) {
		for (int i = 0; i < recordLists.size(); i++) {
			setValuesForRecords(recordLists.get(i), fieldName, valueLists.get(i));
		}
	}

	/** A new protocol record of the active task's data type under each sample, attached to the task. */
	public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean copySampleId) throws RemoteException {
		return createProtocols(experiment, samples, copySampleId, null, managerContext.getActiveTask().getDataTypeName(), managerContext.getActiveTask());
	}

	/**
	 * A new record of the protocol type under each sample (and under the experiment, when there is
	 * one), taking the sample's SampleId when asked and the type has that field, and attached to the
	 * task when one is given.
	 */
	public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean copySampleId, String experimentType,
			String protocolType, com.renlavex.api.workflow.ActiveTask task) throws RemoteException {
		com.renlavex.api.user.User user = managerContext.getUser();
		boolean hasSampleId = managerContext.getDataMgmtServer().getServer().getDataType(protocolType).getField("SampleId") != null;
		List<DataRecord> protocols = new ArrayList<>();
		for (DataRecord sample : samples) {
			DataRecord protocol = sample.addChild(protocolType, user);
			if (copySampleId && hasSampleId) {
				protocol.setDataField("SampleId", sample.getDataField("SampleId", user), user);
			}
			if (experiment != null) {
				experiment.addChild(protocol, user);
			}
			protocols.add(protocol);
		}
		if (task != null) {
			task.addAttachedDataRecords(protocols);
		}
		return protocols;
	}

	/** The protocol data type of an experiment data type: its name with "Experiment" at the end made "Protocol" (else "Protocol" added). */
	public String renameExperimentToProtocol(String experimentTypeName) {
		return (experimentTypeName.endsWith("Experiment")
				? experimentTypeName.substring(0, experimentTypeName.length() - "Experiment".length()) : experimentTypeName) + "Protocol";
	}

	/** The same as the next, with the protocol type named after the experiment's type. */
	public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean asChildren, boolean includeFailedSamples,
			boolean copyFields) throws RemoteException {
		return createProtocols(experiment, samples, renameExperimentToProtocol(experiment.getDataTypeName()), asChildren, includeFailedSamples,
				copyFields);
	}

	/**
	 * A protocol record of the type for each sample (failed samples, whose status starts with
	 * "Failed", only when included), under the experiment and, as children, under its sample too.
	 * It takes the sample's SampleId, and with copyFields every other field the two types share.
	 */
	public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, String protocolType, boolean asChildren,
			boolean includeFailedSamples, boolean copyFields) throws RemoteException {
		com.renlavex.api.user.User user = managerContext.getUser();
		com.renlavex.host.DataTypeDef type = managerContext.getDataMgmtServer().getServer().getDataType(protocolType);
		List<DataRecord> protocols = new ArrayList<>();
		for (DataRecord sample : samples) {
			String status = sample.getStringVal("ExemplarSampleStatus", user);
			if (!includeFailedSamples && status != null && status.startsWith("Failed")) {
				continue;
			}
			DataRecord protocol = managerContext.getDataRecordManager().addDataRecord(protocolType, user);
			for (Map.Entry<String, Object> field : sample.getFields(user).entrySet()) {
				boolean system = com.renlavex.host.Server.isSystemField(field.getKey());
				if (type.getField(field.getKey()) != null && !system
						&& (field.getKey().equalsIgnoreCase("SampleId") || copyFields && !field.getKey().equalsIgnoreCase("RecordId"))) {
					protocol.setDataField(field.getKey(), field.getValue(), user);
				}
			}
			if (experiment != null) {
				experiment.addChild(protocol, user);
			}
			if (asChildren) {
				sample.addChild(protocol, user);
			}
			protocols.add(protocol);
		}
		return protocols;
	}

	/** The Sample children of each record, in order. */
	public List<List<DataRecord>> getSampleChildren(List<DataRecord> records) throws RemoteException {
		return managerContext.getDataRecordManager().getChildrenOfType(records, "Sample", managerContext.getUser());
	}

	/** A where clause selecting the column's rows that hold one of the values ("SAMPLE.SAMPLEID IN ('S-1', 'S-2')"). */
	public String asWhereClause(String column, List<?> values) {
		if (values.isEmpty()) {
			return "1 = 0";
		}
		StringBuilder clause = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			clause.append(i == 0 ? "" : ", ").append(v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
		}
		return clause.append(')').toString();
	}

	/** The shown value of an enum field (its value is the place of that in the field's values); other fields' values as text. */
	public String getEnumValueString(DataRecord record, String fieldName) throws RemoteException {
		Object value = record.getDataField(fieldName, managerContext.getUser());
		com.renlavex.api.datafielddefinition.DataFieldDefinition def = managerContext.getDataMgmtServer()
				.getDataFieldDefManager(managerContext.getUser()).getDataFieldDefinitions(record.getDataTypeName()).get(fieldName);
		if (value instanceof Number n && def instanceof com.renlavex.api.datafielddefinition.EnumFieldDefinition e
				&& n.intValue() >= 0 && n.intValue() < e.values.length) {
			return e.values[n.intValue()];
		}
		return value == null ? null : value.toString();
	}

	/** New protocols of the type under the samples, attached to the active task (see the fuller form). */
	public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean copySampleId, String experimentType,
			String protocolType) throws RemoteException {
		return createProtocols(experiment, samples, copySampleId, experimentType, protocolType, managerContext.getActiveTask());
	}

	/** The parents of the type of each record of each list, in the same shape. */
	public List<List<List<DataRecord>>> getParentListsOfType(List<List<DataRecord>> recordLists, String parentTypeName) throws RemoteException {
		List<List<List<DataRecord>>> lists = new ArrayList<>();
		for (List<DataRecord> records : recordLists) {
			lists.add(managerContext.getDataRecordManager().getParentsOfType(records, parentTypeName, managerContext.getUser()));
		}
		return lists;
	}

	/** The records of the type whose key field holds the value of the given field of one of the records. */
	public List<DataRecord> queryRelatedRecordsByKeyField(List<DataRecord> records, String relatedTypeName, String fieldName,
			String relatedKeyFieldName) throws RemoteException {
		List<Object> values = managerContext.getDataRecordManager().getValueList(records, fieldName, managerContext.getUser());
		return managerContext.getDataRecordManager().queryDataRecords(relatedTypeName, relatedKeyFieldName, values, managerContext.getUser());
	}
}
