/* Stand-in for the LIMS server API (not the real one): the data type definitions of the stand-in server. New types and changes are written by the store calls. */
package com.renlavex.api.servermanager;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataTypeManager {
	private final Server server;
	/** Definitions handed out by this manager, which the store calls write. */
	private final Map<String, DataTypeDefinition> definitions = new LinkedHashMap<>();

	public DataTypeManager(Server server) {
		this.server = server;
	}

	public DataTypeManager(ManagerContext managerContext) {
		this(managerContext.getDataMgmtServer().getServer());
	}

	/** The type's definition, or null when there is no such type. */
	public DataTypeDefinition getDataTypeDefinition(String dataTypeName) {
		if (dataTypeName == null) {
			return null;
		}
		DataTypeDefinition d = definitions.get(dataTypeName.toUpperCase());
		if (d != null) {
			return d;
		}
		if (server.getDataType(dataTypeName) == null) {
			return null;
		}
		d = new DataTypeDefinition(server, dataTypeName);
		definitions.put(dataTypeName.toUpperCase(), d);
		return d;
	}

	public List<DataTypeDefinition> getDataTypeDefinitionList() {
		List<DataTypeDefinition> list = new ArrayList<>();
		for (String name : getDataTypeNameList()) {
			list.add(getDataTypeDefinition(name));
		}
		return list;
	}

	public List<String> getDataTypeNameList() {
		List<String> names = new ArrayList<>();
		for (DataTypeDef def : server.getDataTypes()) {
			names.add(def.getName());
		}
		return names;
	}

	/** The type's display name, or null when there is no such type. */
	public String getDisplayName(String dataTypeName) {
		DataTypeDef def = server.getDataType(dataTypeName);
		return def == null ? null : def.getDisplayName();
	}

	public String getPluralDisplayName(String dataTypeName) {
		DataTypeDef def = server.getDataType(dataTypeName);
		return def == null ? null : def.getPluralDisplayName();
	}

	/** The definitions of the types that records of this type may hold. */
	public List<DataTypeDefinition> getChildDefinitionList(String dataTypeName) {
		List<DataTypeDefinition> list = new ArrayList<>();
		DataTypeDef def = server.getDataType(dataTypeName);
		if (def != null) {
			for (String child : def.getChildTypes()) {
				list.add(getDataTypeDefinition(child));
			}
		}
		return list;
	}

	/** A new data type, stored by storeDataTypeDefinitions. */
	public DataTypeDefinition createDataTypeDefinition(User user, String dataTypeName) {
		DataTypeDefinition d = new DataTypeDefinition(server, dataTypeName);
		definitions.put(dataTypeName.toUpperCase(), d);
		return d;
	}

	/** Stores every definition this manager handed out: new types first, then the changes of the others. */
	public void storeDataTypeDefinitions(User user) {
		List<DataTypeDefinition> all = new ArrayList<>(definitions.values());
		for (DataTypeDefinition d : all) {
			if (!d.isStored()) {
				d.store();
			}
		}
		for (DataTypeDefinition d : all) {
			d.store();
		}
	}

	public void storeDataTypeDefinition(User user, DataTypeDefinition definition) {
		definition.store();
	}
}
