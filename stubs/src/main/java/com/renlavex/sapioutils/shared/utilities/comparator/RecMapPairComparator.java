/* Stand-in for the maker's plugin utilities (not the real library): orders record/field pairs by one field's value, empty values last. */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;

public class RecMapPairComparator implements Comparator<RecMapPair> {
	private final String fieldName;

	public RecMapPairComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		Object x = a.getFields().get(fieldName);
		Object y = b.getFields().get(fieldName);
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : 1) : -1;
		}
		if (x instanceof Comparable && x.getClass() == y.getClass()) {
			return ((Comparable) x).compareTo(y);
		}
		return x.toString().compareTo(y.toString());
	}
}
