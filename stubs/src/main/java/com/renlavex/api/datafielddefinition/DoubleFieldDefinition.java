/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (double field). */
package com.renlavex.api.datafielddefinition;

public class DoubleFieldDefinition extends DataFieldDefinition {
	public DoubleFieldDefinition() {
		super(1);
	}
}
