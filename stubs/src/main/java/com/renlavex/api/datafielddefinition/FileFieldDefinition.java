/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (file field). */
package com.renlavex.api.datafielddefinition;

public class FileFieldDefinition extends DataFieldDefinition {
	public FileFieldDefinition() {
		super(8);
	}
}
