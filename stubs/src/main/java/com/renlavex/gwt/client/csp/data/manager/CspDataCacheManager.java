/* Stand-in for the LIMS client library (not the real one): what a client page is given about data types, and its field map form. */
package com.renlavex.gwt.client.csp.data.manager;

import com.renlavex.gwt.client.base.data.datafield.VeloxField;
import com.renlavex.gwt.client.csp.data.datatype.CspDataType;
import com.renlavex.gwt.client.csp.data.layout.CspFieldDefinitionPosition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CspDataCacheManager implements Serializable {
	private final CspDataTypeCacheManager dataTypeCacheManager = new CspDataTypeCacheManager();
	/** Pick list values, by pick list name, when they were asked for. */
	private final Map<String, List<String>> pickLists = new LinkedHashMap<>();
	/** The user the page is for. */
	private transient com.renlavex.api.user.User user;

	public com.renlavex.api.user.User getUser() {
		return user;
	}

	public void setUser(com.renlavex.api.user.User user) {
		this.user = user;
	}

	public CspDataTypeCacheManager getDataTypeCacheManager() {
		return dataTypeCacheManager;
	}

	public Map<String, List<String>> getPickLists() {
		return pickLists;
	}

	/**
	 * The data the page is sent: for each data type (by name) its DisplayName, its Fields (each
	 * with DataFieldName, DisplayName, DataFieldType) and the field names of its Layout in order;
	 * the pick lists under "PickLists" when there are any.
	 */
	public HashMap<String, Object> getFieldMap() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		for (String name : dataTypeCacheManager.getDataTypeNameList()) {
			CspDataType type = dataTypeCacheManager.getDataTypeDefinition(name);
			HashMap<String, Object> typeMap = new HashMap<>();
			typeMap.put("DataTypeName", name);
			typeMap.put("DisplayName", type.getDisplayName());
			ArrayList<Map<String, Object>> fields = new ArrayList<>();
			for (VeloxField<?> f : type.getDataFieldDefinitionList()) {
				HashMap<String, Object> fieldMap = new HashMap<>();
				fieldMap.put("DataFieldName", f.getDataFieldName());
				fieldMap.put("DisplayName", f.getDisplayName());
				fieldMap.put("DataFieldType", f.getDataFieldType());
				Map<String, String> colors = dataTypeCacheManager.getColorCodes().get(f.getDataFieldName());
				if (colors != null) {
					fieldMap.put("ColorCodes", new HashMap<>(colors));
				}
				fields.add(fieldMap);
			}
			typeMap.put("Fields", fields);
			ArrayList<String> layout = new ArrayList<>();
			for (CspFieldDefinitionPosition p : type.getDefaultDataTypeLayout().getFieldDefinitionPositionList()) {
				layout.add(p.getDataFieldName());
			}
			typeMap.put("Layout", layout);
			map.put(name, typeMap);
		}
		if (!pickLists.isEmpty()) {
			map.put("PickLists", new HashMap<>(pickLists));
		}
		return map;
	}
}
