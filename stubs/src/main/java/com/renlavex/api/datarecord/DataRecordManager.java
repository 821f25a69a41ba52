/* Stand-in for the LIMS server API (not the real server): queries and changes records of the stand-in's H2 store. */
package com.renlavex.api.datarecord;

import com.renlavex.api.sqlbuilder.Column;
import com.renlavex.api.sqlbuilder.SqlBuilder;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRecordManager {
	private final Server server;

	public DataRecordManager(Server server) {
		this.server = server;
	}

	/** Records of the type that the where clause selects; the clause runs as written. */
	public List<DataRecord> queryDataRecords(String dataTypeName, String whereClause, User user) throws RemoteException {
		return server.query(dataTypeName, whereClause);
	}

	/** Records of the type whose field holds one of the values. */
	public List<DataRecord> queryDataRecords(String dataTypeName, String fieldName, List<?> values, User user) throws RemoteException {
		return server.queryByField(dataTypeName, fieldName, values);
	}

	/** Runs a built query on the store's tables (the audit log among them); each row maps the selected columns to values. */
	public List<Map<Column, Object>> queryDatabase(SqlBuilder sqlBuilder, User user) throws RemoteException {
		List<Map<Column, Object>> rows = new ArrayList<>();
		for (Object[] row : server.select(sqlBuilder.toSql(), sqlBuilder.getParameters())) {
			Map<Column, Object> values = new HashMap<>();
			for (int i = 0; i < row.length; i++) {
				values.put(sqlBuilder.getColumns().get(i), row[i]);
			}
			rows.add(values);
		}
		return rows;
	}

	/** The names of the fields changed since the last store, for each record in order. */
	public List<List<String>> isChanged(List<DataRecord> records) throws RemoteException {
		List<List<String>> list = new ArrayList<>();
		for (DataRecord r : records) {
			List<String> changed = new ArrayList<>();
			for (String fieldName : r.values().keySet()) {
				if (r.isChanged(fieldName, null)) {
					changed.add(fieldName);
				}
			}
			list.add(changed);
		}
		return list;
	}

	public DataRecord querySystemForRecordId(long recordId, User user) throws RemoteException {
		return server.getRecord(recordId);
	}

	/** The field's value of each record, in order (as the caller's element type; the values are not converted). */
	@SuppressWarnings("unchecked")
	public <T> List<T> getValueList(List<DataRecord> records, String fieldName, User user) throws RemoteException {
		List<T> values = new ArrayList<>();
		for (DataRecord r : records) {
			values.add((T) r.getDataField(fieldName, user));
		}
		return values;
	}

	public List<Map<String, Object>> getFieldsForRecords(List<DataRecord> records, User user) throws RemoteException {
		List<Map<String, Object>> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(r.getFields(user));
		}
		return list;
	}

	public void setFieldsForRecords(List<DataRecord> records, List<Map<String, Object>> fieldMaps, User user) throws RemoteException {
		for (int i = 0; i < records.size(); i++) {
			records.get(i).setFields(fieldMaps.get(i), user);
		}
	}

	/** The children of the type of each record, in the records' order. */
	public List<List<DataRecord>> getChildrenOfType(List<DataRecord> records, String childTypeName, User user) throws RemoteException {
		List<List<DataRecord>> lists = new ArrayList<>();
		for (DataRecord r : records) {
			lists.add(new ArrayList<>(List.of(r.getChildrenOfType(childTypeName, user))));
		}
		return lists;
	}

	/** Adds children of the type under each parent, one for each field map of the parent's list. */
	public List<List<DataRecord>> addChildren(String childTypeName, List<DataRecord> parents, List<List<Map<String, Object>>> fieldMapLists,
			User user) throws RemoteException {
		List<List<DataRecord>> lists = new ArrayList<>();
		for (int i = 0; i < parents.size(); i++) {
			lists.add(parents.get(i).addChildren(childTypeName, fieldMapLists.get(i), user));
		}
		return lists;
	}

	/** The field maps of the children of the type of each record, in the records' order. */
	public List<List<Map<String, Object>>> getFieldsForChildrenOfType(List<DataRecord> records, String childTypeName, User user)
			throws RemoteException {
		List<List<Map<String, Object>>> lists = new ArrayList<>();
		for (List<DataRecord> children : getChildrenOfType(records, childTypeName, user)) {
			lists.add(getFieldsForRecords(children, user));
		}
		return lists;
	}

	/** The data type name of each record, in order. */
	public List<String> getDataTypeNameList(List<DataRecord> records, User user) throws RemoteException {
		List<String> names = new ArrayList<>();
		for (DataRecord r : records) {
			names.add(r.getDataTypeName());
		}
		return names;
	}

	public DataRecord addDataRecord(String dataTypeName, User user) throws RemoteException {
		return server.newRecord(dataTypeName, user);
	}

	public List<DataRecord> addDataRecords(String dataTypeName, int count, User user) throws RemoteException {
		List<DataRecord> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(server.newRecord(dataTypeName, user));
		}
		return list;
	}

	public List<DataRecord> addDataRecords(String dataTypeName, List<Map<String, Object>> fieldMaps, User user) throws RemoteException {
		List<DataRecord> list = new ArrayList<>();
		for (Map<String, Object> fields : fieldMaps) {
			DataRecord r = server.newRecord(dataTypeName, user);
			r.setFields(fields, user);
			list.add(r);
		}
		return list;
	}

	public void deleteDataRecords(List<DataRecord> records, ClientCallbackRMI clientCallback, boolean recursive, User user) throws RemoteException {
		for (DataRecord r : records) {
			r.delete(clientCallback, user, recursive);
		}
	}

	public void storeAndCommit(String reason, User user) throws RemoteException {
		server.commit();
	}

	public void storeAndCommit(String reason, ClientCallbackRMI clientCallback, User user) throws RemoteException {
		server.commit();
	}

	public void rollbackChanges(User user) throws RemoteException {
		server.rollback();
	}

	/** For each record, its parents of the type. */
	public List<List<DataRecord>> getParentsOfType(List<DataRecord> records, String parentTypeName, User user) throws RemoteException {
		List<List<DataRecord>> lists = new ArrayList<>();
		for (DataRecord r : records) {
			lists.add(r.getParentsOfType(parentTypeName, user));
		}
		return lists;
	}

	/** Makes each record of a list the child of the parent at the list's place. */
	public void addChildren(List<DataRecord> parents, List<List<DataRecord>> childLists, User user) throws RemoteException {
		for (int i = 0; i < parents.size(); i++) {
			parents.get(i).addChildren(childLists.get(i), user);
		}
	}

	/** The ancestors of the type of each record, in the records' order. */
	public List<List<DataRecord>> getAncestorsOfType(List<DataRecord> records, String typeName, User user) throws RemoteException {
		List<List<DataRecord>> lists = new ArrayList<>();
		for (DataRecord r : records) {
			lists.add(r.getAncestorsOfType(typeName, user));
		}
		return lists;
	}

	/** The descendants of the type of each record, in the records' order. */
	public List<List<DataRecord>> getDescendantsOfType(List<DataRecord> records, String typeName, User user) throws RemoteException {
		List<List<DataRecord>> lists = new ArrayList<>();
		for (DataRecord r : records) {
			lists.add(r.getDescendantsOfType(typeName, user));
		}
		return lists;
	}

	/** The record with the id if it is of the type, else null. */
	public DataRecord querySystemForRecord(Long recordId, String dataTypeName, User user) throws RemoteException {
		DataRecord record = server.getRecord(recordId);
		return record != null && record.getDataTypeName().equalsIgnoreCase(dataTypeName) ? record : null;
	}

	/** Takes each list of children off the parent in the same place. */
	public void removeChildren(List<DataRecord> parents, List<List<DataRecord>> childLists, User user) throws RemoteException {
		for (int i = 0; i < parents.size(); i++) {
			for (DataRecord child : childLists.get(i)) {
				parents.get(i).removeChild(child, user);
			}
		}
	}

	/** The records of the type that the where clause selects (all with no clause), for callers that only look at what is there. */
	public List<DataRecord> getDataRecordInfoList(String dataTypeName, String whereClause, User user) throws RemoteException {
		return server.query(dataTypeName, whereClause);
	}

	/** The fields of each record's parents of the type, in the records' order. */
	public List<List<Map<String, Object>>> getFieldsForParentsOfType(List<DataRecord> records, String parentTypeName, User user)
			throws RemoteException {
		List<List<Map<String, Object>>> lists = new ArrayList<>();
		for (List<DataRecord> parents : getParentsOfType(records, parentTypeName, user)) {
			lists.add(getFieldsForRecords(parents, user));
		}
		return lists;
	}

	/** The children of the type of each record with the ids, in the ids' order. */
	public List<List<DataRecord>> getChildrenOfTypeById(List<Long> recordIds, String childTypeName, User user) throws RemoteException {
		List<DataRecord> records = new ArrayList<>();
		for (Long id : recordIds) {
			records.add(server.getRecord(id));
		}
		return getChildrenOfType(records, childTypeName, user);
	}
}
