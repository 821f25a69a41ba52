/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (text field). */
package com.renlavex.api.datafielddefinition;

public class StringFieldDefinition extends DataFieldDefinition {
	public int maxLength = 100;
	public int numLines = 1;

	public StringFieldDefinition() {
		super(6);
	}
}
