/* Stand-in for the LIMS client library (not the real one): a data type as a client page gets it: its fields and layouts. */
package com.renlavex.gwt.client.csp.data.datatype;

import com.renlavex.gwt.client.csp.data.datafield.CspDataField;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CspDataType implements Serializable {
	/** The name of the layout every data type has. */
	public static final String DEFAULT_LAYOUT = "Default";

	private final String dataTypeName;
	private final String displayName;
	private final Map<String, CspDataField<?>> fields = new LinkedHashMap<>();
	private final Map<String, CspDataTypeLayout> layouts = new LinkedHashMap<>();

	public CspDataType(String dataTypeName, String displayName) {
		this.dataTypeName = dataTypeName;
		this.displayName = displayName;
		layouts.put(DEFAULT_LAYOUT, new CspDataTypeLayout(DEFAULT_LAYOUT));
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public CspDataField<?> getDataFieldDefinition(String dataFieldName) {
		return fields.get(dataFieldName);
	}

	/** Adds the field, replacing one of the same name. */
	public void addDataFieldDefinition(CspDataField<?> field) {
		fields.put(field.getDataFieldName(), field);
	}

	public List<CspDataField<?>> getDataFieldDefinitionList() {
		return new ArrayList<>(fields.values());
	}

	public CspDataTypeLayout getDefaultDataTypeLayout() {
		return layouts.get(DEFAULT_LAYOUT);
	}

	/** The layout of the name; null when the type has none of that name. */
	public CspDataTypeLayout getDataTypeLayout(String layoutName) {
		return layouts.get(layoutName == null ? DEFAULT_LAYOUT : layoutName);
	}
}
