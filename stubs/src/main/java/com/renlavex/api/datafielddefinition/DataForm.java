/* Stand-in for the LIMS server API (not the real one): a form of the older field definition API. */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;

public class DataForm implements Serializable {
	private final String dataTypeName;
	private final String name;
	private final int order;
	private int columnSpan = 4;

	public DataForm(String dataTypeName, String name, int order) {
		this.dataTypeName = dataTypeName;
		this.name = name;
		this.order = order;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}
}
