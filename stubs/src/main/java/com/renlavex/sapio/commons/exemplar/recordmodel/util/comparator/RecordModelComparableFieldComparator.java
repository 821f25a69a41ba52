/* Stand-in for the maker's exemplar library (not the real one): orders record models by a field's own (comparable) value; models without the value come last. */
package com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.util.Comparator;

public class RecordModelComparableFieldComparator implements Comparator<RecordModel> {
	private final String fieldName;

	public RecordModelComparableFieldComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(RecordModel a, RecordModel b) {
		Object x = a.getField(fieldName);
		Object y = b.getField(fieldName);
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : 1) : -1;
		}
		return ((Comparable) x).compareTo(y);
	}
}
