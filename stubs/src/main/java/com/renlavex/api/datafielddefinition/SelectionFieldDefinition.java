/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (selection field). */
package com.renlavex.api.datafielddefinition;

public class SelectionFieldDefinition extends DataFieldDefinition {
	/** The values offered; pickListName names a server pick list that offers them instead. */
	public String[] values = new String[0];
	public String pickListName;
	public boolean directEdit;
	public boolean multiSelect;

	public SelectionFieldDefinition() {
		super(10);
	}
}
