/* Stand-in for the maker's plugin utilities (not the real library): a record paired with its field values. */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;

import java.util.Map;

public class RecMapPair {
	protected final DataRecord dataRecord;
	protected final Map<String, Object> fields;
	/** Fields set through set() that are not yet written to the record. */
	protected final Map<String, Object> changes = new java.util.LinkedHashMap<>();

	public RecMapPair(DataRecord dataRecord, Map<String, Object> fields) {
		this.dataRecord = dataRecord;
		this.fields = fields;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}

	/** Pairs of the same record are equal, whatever fields were read for them. */
	@Override
	public boolean equals(Object other) {
		return other instanceof RecMapPair pair && java.util.Objects.equals(dataRecord, pair.dataRecord);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(dataRecord);
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	/** The record's value of the field, as read for it. */
	public Object get(String fieldName) {
		return fields.get(fieldName);
	}

	/** Sets the field's value in the pair; DataRecordMapPair.setChangesToRecords writes it to the record. */
	public void set(String fieldName, Object value) {
		fields.put(fieldName, value);
		changes.put(fieldName, value);
	}

	/** The fields set since the pair was made or last written. */
	public Map<String, Object> getChangedFields() {
		return changes;
	}

	@Override
	public String toString() {
		Object id = fields.get("SampleId");
		return id != null ? id.toString() : dataRecord == null ? String.valueOf(fields) : dataRecord.getDataRecordName();
	}
}
