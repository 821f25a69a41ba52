/* Stand-in for the maker's plugin utilities (not the real library): a record paired with its field values. */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;

import java.util.Map;

public class RecMapPair {
	protected final DataRecord dataRecord;
	protected final Map<String, Object> fields;

	public RecMapPair(DataRecord dataRecord, Map<String, Object> fields) {
		this.dataRecord = dataRecord;
		this.fields = fields;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}

	public Map<String, Object> getFields() {
		return fields;
	}
}
