/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (enum field: a value is an index into the values). */
package com.renlavex.api.datafielddefinition;

public class EnumFieldDefinition extends DataFieldDefinition {
	public String[] values = new String[0];

	public EnumFieldDefinition() {
		super(2);
	}
}
