/* Stand-in for the maker's utility library: set helpers. */
package com.renlavex.sapioutils.shared.utilities;

import java.util.HashSet;

public class Sets {

	private Sets() {
	}

	/** A new HashSet holding the items; duplicates collapse. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... items) {
		HashSet<T> set = new HashSet<>();
		if (items != null) {
			for (T item : items) {
				set.add(item);
			}
		}
		return set;
	}
}
