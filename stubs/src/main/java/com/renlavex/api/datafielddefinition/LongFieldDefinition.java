/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (long field). */
package com.renlavex.api.datafielddefinition;

public class LongFieldDefinition extends DataFieldDefinition {
	public LongFieldDefinition() {
		super(3);
	}
}
