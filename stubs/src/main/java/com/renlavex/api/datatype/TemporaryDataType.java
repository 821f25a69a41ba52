/* Stand-in for the LIMS server API (not the real one): a data type that exists only for one dialog or table; it is never stored. */
package com.renlavex.api.datatype;

import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class TemporaryDataType {
	private final String dataTypeName;
	private final String displayName;
	private final List<VeloxFieldDefinition<?>> fields = new ArrayList<>();
	private DataTypeLayout layout;

	public TemporaryDataType(String dataTypeName, String displayName) {
		this.dataTypeName = dataTypeName;
		this.displayName = displayName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<VeloxFieldDefinition<?>> getVeloxFieldDefinitionList() {
		return new ArrayList<>(fields);
	}

	public void setVeloxFieldDefinitionList(List<? extends VeloxFieldDefinition<?>> fieldList) {
		fields.clear();
		fields.addAll(fieldList);
	}

	public DataTypeLayout getDataTypeLayout() {
		return layout;
	}

	public void setDataTypeLayout(DataTypeLayout layout) {
		this.layout = layout;
	}
}
