/* Stand-in for the LIMS server API (not the real server): queries and changes records of the stand-in's H2 store. */
package com.renlavex.api.datarecord;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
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

	public DataRecord querySystemForRecordId(long recordId, User user) throws RemoteException {
		return server.getRecord(recordId);
	}

	public List<Object> getValueList(List<DataRecord> records, String fieldName, User user) throws RemoteException {
		List<Object> values = new ArrayList<>();
		for (DataRecord r : records) {
			values.add(r.getDataField(fieldName, user));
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
			if (recursive) {
				deleteDataRecords(r.getChildren(user), clientCallback, true, user);
			}
			r.delete(user);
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
}
