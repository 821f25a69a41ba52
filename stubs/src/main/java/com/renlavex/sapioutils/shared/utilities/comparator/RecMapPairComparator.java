/* Stand-in for the maker's plugin utilities (not the real library): orders record/field pairs by one field's value, empty values last. */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;

public class RecMapPairComparator implements Comparator<RecMapPair> {
	private final String fieldName;

	public RecMapPairComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		return compareValues(a.getFields().get(fieldName), b.getFields().get(fieldName));
	}

	/** Two values of a field: empty last, values of one comparable kind by their order, others by their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object x, Object y) {
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : 1) : -1;
		}
		if (x instanceof Comparable && x.getClass() == y.getClass()) {
			return ((Comparable) x).compareTo(y);
		}
		return x.toString().compareTo(y.toString());
	}
}
