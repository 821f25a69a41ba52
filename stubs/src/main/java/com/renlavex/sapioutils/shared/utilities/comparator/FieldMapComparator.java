/* Stand-in for the maker's plugin utilities (not the real library): orders field maps by one field's value, text with numbers by value; empty values first. */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;

import java.util.Comparator;
import java.util.Map;

public class FieldMapComparator implements Comparator<Map<String, Object>> {
	private final String fieldName;

	public FieldMapComparator(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public int compare(Map<String, Object> a, Map<String, Object> b) {
		return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(a.get(fieldName), b.get(fieldName));
	}
}
