/* Stand-in for the LIMS client library (not the real one): the data types a client page was given, and the fields added to their layouts. */
package com.renlavex.gwt.client.csp.data.manager;

import com.renlavex.gwt.client.base.data.datafield.VeloxField;
import com.renlavex.gwt.client.csp.data.datafield.CspDataField;
import com.renlavex.gwt.client.csp.data.datatype.CspDataType;
import com.renlavex.gwt.client.csp.data.layout.CspDataTypeLayout;
import com.renlavex.gwt.client.csp.data.layout.CspFieldDefinitionPosition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CspDataTypeCacheManager implements Serializable {
	private final Map<String, CspDataType> dataTypes = new LinkedHashMap<>();
	/** Colours of the added fields' values, by field and value. */
	private final Map<String, Map<String, String>> colorCodes = new LinkedHashMap<>();

	public void addDataTypeDefinition(CspDataType dataType) {
		dataTypes.put(dataType.getDataTypeName(), dataType);
	}

	public CspDataType getDataTypeDefinition(String dataTypeName) {
		return dataTypes.get(dataTypeName);
	}

	public List<String> getDataTypeNameList() {
		return new ArrayList<>(dataTypes.keySet());
	}

	public List<? extends VeloxField<?>> getDataFieldDefinitionList(String dataTypeName) {
		CspDataType type = dataTypes.get(dataTypeName);
		return type == null ? new ArrayList<>() : type.getDataFieldDefinitionList();
	}

	/** The layout of the type and name (the default layout for no name); null when there is none. */
	public CspDataTypeLayout getDataTypeLayout(String dataTypeName, String layoutName) {
		CspDataType type = dataTypes.get(dataTypeName);
		return type == null ? null : type.getDataTypeLayout(layoutName);
	}

	/**
	 * Adds fields that are not the type's own (values a plugin computed) to the type and to the
	 * end of its layout (the default one when no name is given), with their display names, kinds
	 * and value colours.
	 */
	public void addDataFieldsToLayout(String dataTypeName, List<String> fieldNames, Map<String, String> displayNames, Map<String, ?> fieldTypes,
			Map<String, ? extends Map<String, String>> fieldColorCodes, List<?> hiddenFieldNames, String layoutName) {
		CspDataType type = dataTypes.get(dataTypeName);
		if (type == null) {
			return;
		}
		CspDataTypeLayout layout = type.getDataTypeLayout(layoutName);
		if (layout == null) {
			layout = type.getDefaultDataTypeLayout();
		}
		int order = layout.getFieldDefinitionPositionList().size();
		for (String fieldName : fieldNames) {
			if (type.getDataFieldDefinition(fieldName) == null) {
				Object kind = fieldTypes.get(fieldName);
				type.addDataFieldDefinition(new CspDataField<>(fieldName, displayNames.get(fieldName), kind == null ? "STRING" : kind.toString()));
			}
			if (hiddenFieldNames == null || !hiddenFieldNames.contains(fieldName)) {
				layout.addFieldDefinitionPosition(new CspFieldDefinitionPosition(fieldName, "Added", order++));
			}
			if (fieldColorCodes != null && fieldColorCodes.get(fieldName) != null) {
				colorCodes.put(fieldName, new LinkedHashMap<>(fieldColorCodes.get(fieldName)));
			}
		}
	}

	public Map<String, Map<String, String>> getColorCodes() {
		return colorCodes;
	}
}
