/* Stand-in for the maker's plugin utilities (not the real library): orders strings with the numbers in them by value ("Req 2" before "Req 10"). */
package com.renlavex.sapioutils.shared.utilities.comparator;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberAwareStringComparator implements Comparator<String> {
	private static final Pattern PART = Pattern.compile("\\d+|\\D+");

	@Override
	public int compare(String a, String b) {
		Matcher ma = PART.matcher(a);
		Matcher mb = PART.matcher(b);
		while (ma.find() && mb.find()) {
			String pa = ma.group();
			String pb = mb.group();
			int c = Character.isDigit(pa.charAt(0)) && Character.isDigit(pb.charAt(0)) ? new BigInteger(pa).compareTo(new BigInteger(pb))
					: pa.compareTo(pb);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(a.length(), b.length());
	}
}
