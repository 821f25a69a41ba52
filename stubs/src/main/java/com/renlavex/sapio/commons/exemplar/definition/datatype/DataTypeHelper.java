/* Stand-in for the maker's exemplar library (not the real one): relations between the store's data types. */
package com.renlavex.sapio.commons.exemplar.definition.datatype;

import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;

import java.util.ArrayList;
import java.util.List;

public class DataTypeHelper extends ManagerBase {
	private Server server() {
		return dataMgmtServer.getServer();
	}

	/** The extension types of the type: its child types that have no other parent type. */
	public List<String> getExtensionChildTypes(String dataTypeName) {
		List<String> types = new ArrayList<>();
		DataTypeDef def = server().getDataType(dataTypeName);
		if (def == null) {
			return types;
		}
		for (String child : def.getChildTypes()) {
			DataTypeDef childDef = server().getDataType(child);
			if (childDef != null && childDef.getParentTypes().size() == 1) {
				types.add(child);
			}
		}
		return types;
	}
}
