/* Stand-in for the maker's plugin utilities (not the real library): orders records by the sort key fields of their data type (fields defined as sort keys), then by record id. */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecMapPairSortKeyComparator implements Comparator<RecMapPair> {
	protected final List<String> sortFields = new ArrayList<>();

	public RecMapPairSortKeyComparator(String dataTypeName, ManagerContext managerContext) throws RemoteException {
		DataFieldDefinitions defs = managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser())
				.getDataFieldDefinitions(dataTypeName);
		if (defs != null) {
			for (DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
				if (def.sortKey) {
					sortFields.add(def.dataFieldName);
				}
			}
		}
	}

	/** Compares two values of a sort field. */
	protected int compareValues(Object x, Object y) {
		return RecMapPairComparator.compareValues(x, y);
	}

	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		for (String f : sortFields) {
			int c = compareValues(a.get(f), b.get(f));
			if (c != 0) {
				return c;
			}
		}
		return Long.compare(a.getDataRecord().getRecordId(), b.getDataRecord().getRecordId());
	}
}
