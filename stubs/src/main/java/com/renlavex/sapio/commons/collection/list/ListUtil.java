/* Stand-in for the maker's common library (not the real one): list helpers. */
package com.renlavex.sapio.commons.collection.list;

import com.renlavex.sapio.commons.collection.set.SetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtil {

	private ListUtil() {
	}

	/** Whether the collection is null or empty. */
	public static boolean isBlank(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** The elements of all the collections in one list, each once, in first-seen order. */
	public static <T> List<T> concatUniqueCopy(Collection<? extends Collection<? extends T>> collections) {
		return new ArrayList<>(SetUtil.concatCopy(collections));
	}
}
