/* Stand-in for the maker's common library (not the real one): list helpers. */
package com.renlavex.sapio.commons.collection.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ListUtil {

	private ListUtil() {
	}

	/** Whether the collection is null or empty. */
	public static boolean isBlank(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** The elements of all the collections in one list, each once, in first-seen order. */
	public static <T> List<T> concatUniqueCopy(Collection<? extends Collection<? extends T>> collections) {
		Set<T> all = new LinkedHashSet<>();
		if (collections != null) {
			for (Collection<? extends T> c : collections) {
				if (c != null) {
					all.addAll(c);
				}
			}
		}
		return new ArrayList<>(all);
	}
}
