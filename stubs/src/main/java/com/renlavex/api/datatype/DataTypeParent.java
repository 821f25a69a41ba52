/* Stand-in for the LIMS server API (not the real one): a type that may hold records of a data type. */
package com.renlavex.api.datatype;

public class DataTypeParent {
	private final String parentDataTypeName;

	public DataTypeParent(String parentDataTypeName) {
		this.parentDataTypeName = parentDataTypeName;
	}

	public String getParentDataTypeName() {
		return parentDataTypeName;
	}
}
