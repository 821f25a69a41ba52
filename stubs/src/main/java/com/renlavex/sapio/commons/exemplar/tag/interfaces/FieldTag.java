/* Stand-in for the maker's tag library: a tag placed in a data field definition. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A field tag: matched against the tag text of a data field definition.
 */
public interface FieldTag extends TagComponent {

	/**
	 * The first field of the step's data types whose tag this matches; when none does, null, or an
	 * error when the field is required.
	 */
	default com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> findInStep(
			com.renlavex.sapio.commons.exemplar.procedural.elements.Step step, boolean required,
			com.renlavex.sapio.commons.exemplar.context.ExemplarContext exemplarContext) throws java.rmi.RemoteException {
		return findInDataTypes(step.getDataTypeNames(), required, exemplarContext);
	}

	/** The same, for the fields of a notebook experiment entry's data type. */
	default com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> findInEntry(
			com.renlavex.api.eln.experimententry.ExperimentEntry entry, boolean required,
			com.renlavex.sapio.commons.exemplar.context.ExemplarContext exemplarContext) throws java.rmi.RemoteException {
		return findInDataTypes(java.util.List.of(entry.getDataTypeName()), required, exemplarContext);
	}

	/** The first field of the data types whose tag this matches (see findInStep). */
	default com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> findInDataTypes(java.util.List<String> dataTypeNames,
			boolean required, com.renlavex.sapio.commons.exemplar.context.ExemplarContext exemplarContext) {
		com.renlavex.host.Server server = exemplarContext.getDataMgmtServer().getServer();
		for (String type : dataTypeNames) {
			if (type == null || server.getDataType(type) == null) {
				continue;
			}
			for (com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition<?> f : new com.renlavex.api.datatype.DataTypeDefinition(server, type)
					.getVeloxFieldDefinitionList(exemplarContext.getUser())) {
				if (matches(f.getTag())) {
					return f;
				}
			}
		}
		if (required) {
			throw new IllegalStateException("No field tagged " + this + " in " + dataTypeNames);
		}
		return null;
	}
}
