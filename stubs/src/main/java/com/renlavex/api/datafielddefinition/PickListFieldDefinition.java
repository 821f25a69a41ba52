/* Stand-in for the LIMS server API (not the real one): a field definition of the older API (pick list field). */
package com.renlavex.api.datafielddefinition;

import java.util.List;
import java.util.Map;

public class PickListFieldDefinition extends DataFieldDefinition {
	public String[] values = new String[0];
	public String pickListName;
	/** The fields each value disables. */
	public Map<String, List<String>> depFieldsMap;

	public PickListFieldDefinition() {
		super(13);
	}
}
