/* Stand-in for the maker's common library (not the real one): set helpers. */
package com.renlavex.sapio.commons.collection.set;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetUtil {

	private SetUtil() {
	}

	/** The elements of all the collections in one new set, in first-seen order. */
	public static <T> Set<T> concatCopy(Collection<? extends Collection<? extends T>> collections) {
		Set<T> all = new LinkedHashSet<>();
		if (collections != null) {
			for (Collection<? extends T> c : collections) {
				if (c != null) {
					all.addAll(c);
				}
			}
		}
		return all;
	}
}
