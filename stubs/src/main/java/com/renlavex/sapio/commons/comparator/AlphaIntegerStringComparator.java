/* Stand-in for the maker's common library (not the real one): orders text with its numbers by value, so "A2" comes before "A10". */
package com.renlavex.sapio.commons.comparator;

import java.util.Comparator;

public class AlphaIntegerStringComparator implements Comparator<Object> {
	public static final AlphaIntegerStringComparator ALPHA_INTEGER = new AlphaIntegerStringComparator();

	/** Compares the values' text (see compare(String, String)). */
	@Override
	public int compare(Object a, Object b) {
		return compare(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	/** Compares run by run: digit runs by their value, other runs as text; null first. */
	public int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			boolean da = Character.isDigit(a.charAt(i));
			boolean db = Character.isDigit(b.charAt(j));
			int ei = run(a, i, da);
			int ej = run(b, j, db);
			String ra = a.substring(i, ei);
			String rb = b.substring(j, ej);
			int c;
			if (da && db) {
				c = new java.math.BigInteger(ra).compareTo(new java.math.BigInteger(rb));
			} else {
				c = ra.compareTo(rb);
			}
			if (c != 0) {
				return c;
			}
			i = ei;
			j = ej;
		}
		return Integer.compare(a.length() - i, b.length() - j);
	}

	private static int run(String s, int from, boolean digits) {
		int k = from;
		while (k < s.length() && Character.isDigit(s.charAt(k)) == digits) {
			k++;
		}
		return k;
	}
}
