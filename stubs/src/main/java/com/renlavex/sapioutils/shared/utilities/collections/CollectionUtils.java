/* Stand-in for the maker's plugin utilities (not the real library): collection helpers. */
package com.renlavex.sapioutils.shared.utilities.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class CollectionUtils {
	private CollectionUtils() {
	}

	/** The elements of the inner collections in order, each element once. */
	public static <T> List<T> flattenCollectionRemoveDuplicates(Collection<? extends Collection<? extends T>> collections) {
		LinkedHashSet<T> set = new LinkedHashSet<>();
		for (Collection<? extends T> c : collections) {
			if (c != null) {
				set.addAll(c);
			}
		}
		return new ArrayList<>(set);
	}
}
