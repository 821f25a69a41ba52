/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (integer field). */
package com.renlavex.api.datafielddefinition;

public class IntegerFieldDefinition extends DataFieldDefinition {
	public IntegerFieldDefinition() {
		super(4);
	}
}
