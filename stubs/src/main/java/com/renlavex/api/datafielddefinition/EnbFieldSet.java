/* Stand-in for the LIMS server API (not the real one): a predefined ELN field set with its fields. */
package com.renlavex.api.datafielddefinition;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class EnbFieldSet {
	private final EnbFieldSetInfo info;
	private final List<VeloxFieldDefinition<?>> fields;

	public EnbFieldSet(EnbFieldSetInfo info, List<VeloxFieldDefinition<?>> fields) {
		this.info = info;
		this.fields = new ArrayList<>(fields);
	}

	public List<VeloxFieldDefinition<?>> getVeloxFieldDefinitionList() {
		return fields;
	}
}
