/* Stand-in for the LIMS client library (not the real one): values a client page and its plugins exchange, by field name. */
package com.renlavex.gwt.client.csp.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class CspFieldMap implements Serializable {
	private final HashMap<String, Object> fieldMap;

	protected CspFieldMap(HashMap<String, Object> fieldMap) {
		this.fieldMap = fieldMap == null ? new HashMap<>() : fieldMap;
	}

	/** The key the page files the values under. */
	public abstract String getModelKey();

	public Map<String, Object> getFieldMap() {
		return fieldMap;
	}

	public void setValue(String fieldName, Object value) {
		fieldMap.put(fieldName, value);
	}

	public String getStringValue(String fieldName) {
		Object v = fieldMap.get(fieldName);
		return v == null ? null : v.toString();
	}

	public Boolean getBooleanValue(String fieldName) {
		Object v = fieldMap.get(fieldName);
		return v == null ? null : v instanceof Boolean b ? b : Boolean.valueOf(v.toString());
	}
}
