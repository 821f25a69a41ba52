/* Stand-in for the maker's exemplar library (not the real one): orders record models by a field's text with the given comparator; models without the value come last. */
package com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.util.Comparator;

public class RecordModelFieldComparator implements Comparator<RecordModel> {
	private final String fieldName;
	private final Comparator<? super String> comparator;

	public RecordModelFieldComparator(String fieldName, Comparator<? super String> comparator) {
		this.fieldName = fieldName;
		this.comparator = comparator;
	}

	@Override
	public int compare(RecordModel a, RecordModel b) {
		Object x = a.getField(fieldName);
		Object y = b.getField(fieldName);
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : 1) : -1;
		}
		return comparator.compare(x.toString(), y.toString());
	}
}
