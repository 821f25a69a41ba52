/* Stand-in for the maker's client plugin utilities (not the real library): orders text with its numbers by value ("2" before "10"). */
package com.renlavex.sapioclientpluginutils.comparator;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;

import java.util.Comparator;

public class IntegerAlphaNumericStringComparator implements Comparator<String> {
	public static final IntegerAlphaNumericStringComparator ALPHA_NUMERIC = new IntegerAlphaNumericStringComparator();

	@Override
	public int compare(String a, String b) {
		return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(a, b);
	}
}
