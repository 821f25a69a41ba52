/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (short field). */
package com.renlavex.api.datafielddefinition;

public class ShortFieldDefinition extends DataFieldDefinition {
	public ShortFieldDefinition() {
		super(5);
	}
}
