/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (date field). */
package com.renlavex.api.datafielddefinition;

public class DateFieldDefinition extends DataFieldDefinition {
	public DateFieldDefinition() {
		super(7);
	}
}
