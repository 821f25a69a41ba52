/*
 * Stand-in for the LIMS server API (not the real one): the ELN's predefined field sets (the
 * stand-in server defines none) and predefined fields: those of the ELN base data type (such as
 * ELNSampleDetail) as the stand-in's store defines it.
 */
package com.renlavex.api.servermanager;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.user.User;

import java.util.ArrayList;
import java.util.List;

public class EnbPredefinedFieldManager {
	private final com.renlavex.host.Server server;

	public EnbPredefinedFieldManager() {
		this(null);
	}

	public EnbPredefinedFieldManager(com.renlavex.host.Server server) {
		this.server = server;
	}

	/** The predefined field of the ELN base data type; an error when the store's base type has no such field. */
	public com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> getEnbPredefinedFieldDefinition(String baseDataTypeName,
			String dataFieldName, User user) {
		com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> field = server == null || server.getDataType(baseDataTypeName) == null
				? null : new com.renlavex.api.datatype.DataTypeDefinition(server, baseDataTypeName).getVeloxFieldDefinition(dataFieldName, user);
		if (field == null) {
			throw new com.renlavex.api.datarecord.NotFound("No predefined ELN field " + baseDataTypeName + "." + dataFieldName);
		}
		return field;
	}

	/** The same field in the older form of field definitions. */
	public com.renlavex.api.datafielddefinition.DataFieldDefinition getEnbPredefinedField(String baseDataTypeName, String dataFieldName, User user) {
		getEnbPredefinedFieldDefinition(baseDataTypeName, dataFieldName, user);
		return new DataFieldDefinitionManager(server).getDataFieldDefinitions(baseDataTypeName).get(dataFieldName);
	}
	public List<EnbFieldSetInfo> getEnbFieldSetInfoList(User user) {
		return new ArrayList<>();
	}

	/** The field set with the id; the stand-in server defines none, so there is none to give. */
	public com.renlavex.api.datafielddefinition.EnbFieldSet getEnbFieldSet(Long fieldSetId, User user) {
		throw new com.renlavex.api.datarecord.NotFound("No ELN field set " + fieldSetId);
	}
}
