/*
 * Stand-in for the maker's client plugin utilities (not the real library): what a client page is
 * told about data types, read from the stand-in server's data type definitions (each field in the
 * type's default layout, in the type's order).
 */
package com.renlavex.veloxclientpluginutils.utilities;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.gwt.client.csp.data.datafield.CspDataField;
import com.renlavex.gwt.client.csp.data.datatype.CspDataType;
import com.renlavex.gwt.client.csp.data.layout.CspFieldDefinitionPosition;
import com.renlavex.gwt.client.csp.data.manager.CspDataCacheManager;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CspDataCacheUtils {

	private CspDataCacheUtils() {
	}

	/** The types (those the server defines; others are left out) with their fields. */
	public static CspDataCacheManager getDataCacheManager(List<String> dataTypeNames, DataMgmtServer dataMgmtServer, User user)
			throws RemoteException {
		return getDataCacheManager(new CspDataCacheRetrievalOptions(dataTypeNames), dataMgmtServer, user);
	}

	public static CspDataCacheManager getDataCacheManager(CspDataCacheRetrievalOptions options, DataMgmtServer dataMgmtServer, User user)
			throws RemoteException {
		CspDataCacheManager manager = new CspDataCacheManager();
		manager.setUser(user);
		for (String name : options.getDataTypeNames()) {
			DataTypeDef def = dataMgmtServer.getServer().getDataType(name);
			if (def == null) {
				continue;
			}
			CspDataType type = new CspDataType(def.getName(), def.getDisplayName());
			int order = 0;
			for (Field f : def.getFields()) {
				type.addDataFieldDefinition(new CspDataField<>(f.name(), f.displayName(), f.type().name()));
				type.getDefaultDataTypeLayout().addFieldDefinitionPosition(new CspFieldDefinitionPosition(f.name(), "General", order++));
				if (options.isShouldRetrievePickListsForDataFields() && f.pickList() != null && !f.pickList().isEmpty()) {
					manager.getPickLists().put(f.name(), new ArrayList<>(f.pickList()));
				}
			}
			manager.getDataTypeCacheManager().addDataTypeDefinition(type);
		}
		return manager;
	}

	/**
	 * Shows fields of another data type as fields of the type (values a page fills in for each
	 * record, such as its index): they are added to the type's layout of the id (the default
	 * layout for none) with the other type's display names (or the ones given) and kinds.
	 */
	public static void addFieldsToDataTypeFromOtherDataType(CspDataCacheManager manager, String dataTypeName, String otherDataTypeName,
			List<String> fieldNames, java.util.Map<String, String> displayNames, String layoutId, DataMgmtServer dataMgmtServer, User user)
			throws RemoteException {
		DataTypeDef other = dataMgmtServer.getServer().getDataType(otherDataTypeName);
		java.util.Map<String, String> names = new java.util.HashMap<>();
		java.util.Map<String, String> kinds = new java.util.HashMap<>();
		List<String> known = new ArrayList<>();
		for (String fieldName : fieldNames) {
			Field f = other == null ? null : other.getField(fieldName);
			if (f == null) {
				continue;
			}
			known.add(fieldName);
			names.put(fieldName, displayNames != null && displayNames.get(fieldName) != null ? displayNames.get(fieldName) : f.displayName());
			kinds.put(fieldName, f.type().name());
		}
		manager.getDataTypeCacheManager().addDataFieldsToLayout(dataTypeName, known, names, kinds, null, null, layoutId);
	}
}
