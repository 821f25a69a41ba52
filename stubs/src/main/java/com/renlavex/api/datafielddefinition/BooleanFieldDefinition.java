/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (boolean field). */
package com.renlavex.api.datafielddefinition;

public class BooleanFieldDefinition extends DataFieldDefinition {
	/** Fields switched by this one's value. */
	public DependentDataFields[] dependentDataFields;

	public BooleanFieldDefinition() {
		super(0);
	}
}
