/* Stand-in for the LIMS server API (not the real one): the older-API field definitions of the stand-in server's data types. */
package com.renlavex.api.servermanager;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

public class DataFieldDefinitionManager {
	private final Server server;

	public DataFieldDefinitionManager(Server server) {
		this.server = server;
	}

	public DataFieldDefinitionManager(ManagerContext managerContext) {
		this(managerContext.getDataMgmtServer().getServer());
	}

	/**
	 * The type's fields on two forms, as its default layout shows them: "(display name) Details"
	 * for its own fields and "System Fields" for the server's. Null for a type that does not exist.
	 */
	public DataFieldDefinitions getDataFieldDefinitions(String dataTypeName) {
		DataTypeDef def = dataTypeName == null ? null : server.getDataType(dataTypeName);
		if (def == null) {
			return null;
		}
		DataFieldDefinitions defs = new DataFieldDefinitions(def.getName());
		String formName = def.getDisplayName() + " Details";
		defs.addDataForm(new DataForm(def.getName(), formName, 0));
		defs.addDataForm(new DataForm(def.getName(), "System Fields", 1));
		int order = 0;
		for (Field f : def.getFields()) {
			defs.set(DataFieldDefinition.of(def.getName(), formName, f, order++));
		}
		// Every record also has its id, a system field of its own.
		DataFieldDefinition recordId = DataFieldDefinition.of(def.getName(), formName,
				new Field("RecordId", Field.Type.LONG, "Record Id", null, java.util.List.of()), order);
		recordId.formName = "System Fields";
		recordId.editable = false;
		defs.set(recordId);
		return defs;
	}

	/** The same as the type's own fields: the stand-in has no extension types. */
	public DataFieldDefinitions getDataFieldDefinitionsWithExtensionFields(String dataTypeName, com.renlavex.api.user.User user) {
		return getDataFieldDefinitions(dataTypeName);
	}

	/** Stores the field definitions of an ELN entry's data type: a field the type lacks is added to it. */
	public void setEnbDataFieldDefinitions(com.renlavex.api.user.User user, DataFieldDefinitions definitions,
			com.renlavex.api.util.ClientCallbackRMI clientCallback) {
		DataTypeDef def = server.getDataType(definitions.getDataTypeName());
		for (com.renlavex.api.datafielddefinition.DataFieldDefinition d : definitions.getDataFieldDefinitionList()) {
			if (def.getField(d.dataFieldName) == null && !"RecordId".equalsIgnoreCase(d.dataFieldName)) {
				Field.Type type = Field.Type.STRING;
				for (com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition.FieldType t
						: com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition.FieldType.values()) {
					if (t.getCode() == d.dataFieldType) {
						type = t.toFieldType();
					}
				}
				server.addField(def.getName(), new Field(d.dataFieldName, type, d.displayName, d.tag, java.util.List.of()));
			}
		}
	}
}
