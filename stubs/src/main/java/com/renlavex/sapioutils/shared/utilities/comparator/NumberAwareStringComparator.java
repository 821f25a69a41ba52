/* Stand-in for the maker's plugin utilities (not the real library): orders strings with the numbers in them by value ("Req 2" before "Req 10"). */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;

import java.util.Comparator;

public class NumberAwareStringComparator implements Comparator<String> {
	/** The commons comparator's order; text it finds equal ("A01", "A1") goes shorter first. */
	@Override
	public int compare(String a, String b) {
		int c = AlphaIntegerStringComparator.ALPHA_INTEGER.compare(a, b);
		return c != 0 ? c : Integer.compare(a.length(), b.length());
	}
}
