/* Stand-in for the LIMS server API (not the real server): a data record kept in the stand-in's H2 store. Field changes are kept until the record manager commits them. */
package com.renlavex.api.datarecord;

import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataRecord {
	private final Server server;
	private final DataTypeDef type;
	private final long recordId;
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> saved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private boolean isNew;
	private boolean deleted;

	public DataRecord(Server server, DataTypeDef type, long recordId, Map<String, Object> values, boolean isNew) {
		this.server = server;
		this.type = type;
		this.recordId = recordId;
		this.values.putAll(values);
		this.saved.putAll(values);
		this.isNew = isNew;
	}

	public Long getRecordId() {
		return recordId;
	}

	public String getDataTypeName() {
		return type.getName();
	}

	public Object getDataField(String fieldName, User user) throws RemoteException {
		if ("RecordId".equalsIgnoreCase(fieldName)) {
			return recordId;
		}
		field(fieldName);
		return values.get(fieldName);
	}

	public void setDataField(String fieldName, Object value, User user) {
		Field field = field(fieldName);
		values.put(field.name(), convert(field, value));
		server.changed(this);
	}

	public Map<String, Object> getFields(User user) throws RemoteException {
		Map<String, Object> fields = new HashMap<>(values);
		fields.put("RecordId", recordId);
		return fields;
	}

	public void setFields(Map<String, Object> fields, User user) {
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (!"RecordId".equalsIgnoreCase(e.getKey())) {
				setDataField(e.getKey(), e.getValue(), user);
			}
		}
	}

	public String getStringVal(String fieldName, User user) throws RemoteException {
		Object v = getDataField(fieldName, user);
		return v == null ? null : v.toString();
	}

	public String getSelectionVal(String fieldName, User user) throws RemoteException {
		return getStringVal(fieldName, user);
	}

	public String getPickListVal(String fieldName, User user) throws RemoteException {
		return getStringVal(fieldName, user);
	}

	public long getLongVal(String fieldName, User user) throws RemoteException {
		Object v = getDataField(fieldName, user);
		return v == null ? 0L : ((Number) v).longValue();
	}

	public double getDoubleVal(String fieldName, User user) throws RemoteException {
		Object v = getDataField(fieldName, user);
		return v == null ? 0.0 : ((Number) v).doubleValue();
	}

	public int getIntegerVal(String fieldName, User user) throws RemoteException {
		Object v = getDataField(fieldName, user);
		return v == null ? 0 : ((Number) v).intValue();
	}

	public boolean getBooleanVal(String fieldName, User user) throws RemoteException {
		return Boolean.TRUE.equals(getDataField(fieldName, user));
	}

	/** The record's name: its DataRecordName, else its type and id. */
	public String getName(User user) throws RemoteException {
		Object name = values.get("DataRecordName");
		return name == null ? type.getName() + " " + recordId : name.toString();
	}

	public String getDataRecordName() {
		Object name = values.get("DataRecordName");
		return name == null ? type.getName() + " " + recordId : name.toString();
	}

	public Object getLastSavedValue(String fieldName, User user) throws RemoteException {
		return saved.get(fieldName);
	}

	public boolean isChanged(String fieldName, User user) throws RemoteException {
		return !java.util.Objects.equals(saved.get(fieldName), values.get(fieldName));
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public DataRecord addChild(String childTypeName, User user) throws RemoteException {
		DataRecord child = server.newRecord(childTypeName, user);
		server.link(this, child);
		return child;
	}

	public DataRecord addChild(String childTypeName, Map<String, Object> fields, User user) throws RemoteException {
		DataRecord child = addChild(childTypeName, user);
		child.setFields(fields, user);
		return child;
	}

	public void addChild(DataRecord child, User user) throws RemoteException {
		server.link(this, child);
	}

	public void addChildren(List<DataRecord> children, User user) throws RemoteException {
		for (DataRecord child : children) {
			server.link(this, child);
		}
	}

	public void removeChild(DataRecord child, User user) throws RemoteException {
		server.unlink(this, child);
	}

	public List<DataRecord> getChildren(User user) throws RemoteException {
		return server.children(this);
	}

	public List<DataRecord> getChildrenOfType(String typeName, User user) throws RemoteException {
		return ofType(server.children(this), typeName);
	}

	public List<DataRecord> getParents(User user) throws RemoteException {
		return server.parents(this);
	}

	public List<DataRecord> getParentsOfType(String typeName, User user) throws RemoteException {
		return ofType(server.parents(this), typeName);
	}

	public void delete(User user) throws RemoteException {
		deleted = true;
		server.changed(this);
	}

	private static List<DataRecord> ofType(List<DataRecord> records, String typeName) {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord r : records) {
			if (r.getDataTypeName().equalsIgnoreCase(typeName)) {
				list.add(r);
			}
		}
		return list;
	}

	private Field field(String fieldName) {
		Field field = type.getField(fieldName);
		if (field == null) {
			throw new NotFound("Data type " + type.getName() + " has no field " + fieldName);
		}
		return field;
	}

	/** Converts a value to the kind the field holds. */
	public static Object convert(Field field, Object value) {
		if (value == null) {
			return null;
		}
		switch (field.type()) {
			case LONG:
			case DATE:
				if (value instanceof Date d) {
					return d.getTime();
				}
				return value instanceof Number n ? n.longValue() : Long.parseLong(value.toString().trim());
			case INTEGER:
				return value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
			case SHORT:
				return value instanceof Number n ? n.shortValue() : Short.parseShort(value.toString().trim());
			case DOUBLE:
				return value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString().trim());
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
			default:
				return value.toString();
		}
	}

	/** The field values the store writes on commit. */
	public Map<String, Object> values() {
		return values;
	}

	/** Called by the store once the changes are written. */
	public void saved() {
		saved.clear();
		saved.putAll(values);
		isNew = false;
	}

	/** Called by the store when the changes are rolled back. */
	public void restore() {
		values.clear();
		values.putAll(saved);
		deleted = false;
	}

	@Override
	public String toString() {
		return type.getName() + " " + recordId;
	}
}
