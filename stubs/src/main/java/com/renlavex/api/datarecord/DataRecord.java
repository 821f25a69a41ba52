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
		return getDataRecordName();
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

	/** Adds a child of the type for each field map. */
	public List<DataRecord> addChildren(String childTypeName, List<Map<String, Object>> fieldMaps, User user) throws RemoteException {
		List<DataRecord> children = new ArrayList<>();
		for (Map<String, Object> fields : fieldMaps) {
			children.add(addChild(childTypeName, fields, user));
		}
		return children;
	}

	public void removeChild(DataRecord child, User user) throws RemoteException {
		server.unlink(this, child);
	}

	/** The children, as the server's API gives them: an array. */
	public DataRecord[] getChildren(User user) throws RemoteException {
		return server.children(this).toArray(new DataRecord[0]);
	}

	/** The children of the type, as the server's API gives them: an array. */
	public DataRecord[] getChildrenOfType(String typeName, User user) throws RemoteException {
		return ofType(server.children(this), typeName).toArray(new DataRecord[0]);
	}

	public List<DataRecord> getParents(User user) throws RemoteException {
		return server.parents(this);
	}

	public List<DataRecord> getParentsOfType(String typeName, User user) throws RemoteException {
		return ofType(server.parents(this), typeName);
	}

	/** Adds the given number of new children of the type. */
	public List<DataRecord> addChildren(String childTypeName, int count, User user) throws RemoteException {
		List<DataRecord> children = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			children.add(addChild(childTypeName, user));
		}
		return children;
	}

	/** The first child of the type whose two fields hold the two values, or null. */
	public DataRecord findChild(String childTypeName, String field1, Object value1, String field2, Object value2, User user)
			throws RemoteException {
		for (DataRecord child : ofType(server.children(this), childTypeName)) {
			if (String.valueOf(value1).equals(String.valueOf(child.getDataField(field1, user)))
					&& String.valueOf(value2).equals(String.valueOf(child.getDataField(field2, user)))) {
				return child;
			}
		}
		return null;
	}

	/** A file field's value: the file's path. */
	public String getFileVal(String fieldName, User user) throws RemoteException {
		return getStringVal(fieldName, user);
	}

	/** The content of this attachment record (Server.attachments); empty when it has none. */
	public byte[] getAttachmentData(User user) {
		byte[] data = server.attachments.get(recordId);
		return data == null ? new byte[0] : data;
	}

	/** Makes the bytes this attachment record's content. */
	public void setAttachmentData(byte[] data) {
		server.attachments.put(recordId, data);
	}

	/** A stream whose bytes become this attachment record's content when it closes. */
	public java.io.OutputStream openAttachmentDataOutputStream(User user) throws RemoteException {
		return new java.io.ByteArrayOutputStream() {
			@Override
			public void close() {
				server.attachments.put(recordId, toByteArray());
			}
		};
	}

	public void delete(User user) throws RemoteException {
		deleted = true;
		server.changed(this);
	}

	/** Deletes the record, and with recursive its children and theirs. */
	public void delete(com.renlavex.api.util.ClientCallbackRMI clientCallback, User user, boolean recursive) throws RemoteException {
		if (recursive) {
			for (DataRecord child : getChildren(user)) {
				child.delete(clientCallback, user, true);
			}
		}
		delete(user);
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

	/** Makes the record a child of this one unless it already is. */
	public void addChildIfNotExists(DataRecord child, User user) throws RemoteException {
		server.link(this, child);
	}

	public Object getValue(String fieldName, User user) throws RemoteException {
		return getDataField(fieldName, user);
	}

	/** The field's stored value as text, or null. */
	public String getLastSavedStringVal(String fieldName) throws RemoteException {
		Object value = getLastSavedValue(fieldName);
		return value == null ? null : value.toString();
	}

	public Object getLastSavedValue(String fieldName) throws RemoteException {
		return getLastSavedValue(fieldName, null);
	}

	public boolean isChanged(String fieldName) throws RemoteException {
		return isChanged(fieldName, null);
	}

	/** The records of the type above this one (parents, their parents, ...), nearest first, each once. */
	public List<DataRecord> getAncestorsOfType(String typeName, User user) throws RemoteException {
		return ofType(related(true), typeName);
	}

	/** The records of the type below this one (children, their children, ...), nearest first, each once. */
	public List<DataRecord> getDescendantsOfType(String typeName, User user) throws RemoteException {
		return ofType(related(false), typeName);
	}

	private List<DataRecord> related(boolean up) {
		java.util.LinkedHashSet<DataRecord> found = new java.util.LinkedHashSet<>();
		java.util.ArrayDeque<DataRecord> next = new java.util.ArrayDeque<>(List.of(this));
		while (!next.isEmpty()) {
			DataRecord r = next.poll();
			for (DataRecord other : up ? server.parents(r) : server.children(r)) {
				if (other != this && found.add(other)) {
					next.add(other);
				}
			}
		}
		return new ArrayList<>(found);
	}

	/** Whether any of the fields has changed since the record was last stored. */
	public boolean isChanged(String[] fieldNames) throws RemoteException {
		for (String fieldName : fieldNames) {
			if (isChanged(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/** Takes the child off this record (the client, told of it by the real server, aside). */
	public void removeChild(DataRecord child, com.renlavex.api.util.ClientCallbackRMI clientCallback, User user) throws RemoteException {
		removeChild(child, user);
	}

	/** The same as getParents. */
	public List<DataRecord> getParentList(User user) throws RemoteException {
		return getParents(user);
	}
}
