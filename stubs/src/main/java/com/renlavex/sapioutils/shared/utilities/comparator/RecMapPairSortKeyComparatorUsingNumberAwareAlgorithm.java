/* Stand-in for the maker's plugin utilities (not the real library): the sort key order, with text compared number-aware ("A2" before "A10"). */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;

public class RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm extends RecMapPairSortKeyComparator {
	public RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm(String dataTypeName, ManagerContext managerContext) throws RemoteException {
		super(dataTypeName, managerContext);
	}

	@Override
	protected int compareValues(Object x, Object y) {
		if (x instanceof String s && y instanceof String t) {
			return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(s, t);
		}
		return super.compareValues(x, y);
	}
}
