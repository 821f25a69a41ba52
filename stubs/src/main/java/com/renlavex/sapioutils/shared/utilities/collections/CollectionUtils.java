/* Stand-in for the maker's plugin utilities (not the real library): collection helpers. */
package com.renlavex.sapioutils.shared.utilities.collections;

import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.util.Collection;
import java.util.List;

public class CollectionUtils {
	private CollectionUtils() {
	}

	/** The elements of the inner collections in order, each element once. */
	public static <T> List<T> flattenCollectionRemoveDuplicates(Collection<? extends Collection<? extends T>> collections) {
		return ListUtils.flattenListRemoveDuplicates(collections);
	}
}
