/* Stand-in for the maker's plugin utilities (not the real library): list helpers. */
package com.renlavex.sapioutils.shared.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ListUtils {

	/** Whether the collection is null or empty. */
	public static boolean isBlank(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
	private ListUtils() {
	}

	/** The elements of the inner lists in order, each element once. */
	public static <T> List<T> flattenListRemoveDuplicates(Collection<? extends Collection<? extends T>> lists) {
		LinkedHashSet<T> set = new LinkedHashSet<>();
		for (Collection<? extends T> list : lists) {
			if (list != null) {
				set.addAll(list);
			}
		}
		return new ArrayList<>(set);
	}

	/** The elements of the inner lists in order, repeats kept. */
	public static <T> List<T> flattenListKeepDuplicates(Collection<? extends Collection<? extends T>> lists) {
		List<T> flat = new ArrayList<>();
		for (Collection<? extends T> list : lists) {
			if (list != null) {
				flat.addAll(list);
			}
		}
		return flat;
	}

	/** The elements of the inner collections in order, repeats kept. */
	public static <T> List<T> flattenCollection(Collection<? extends Collection<? extends T>> collections) {
		return flattenListKeepDuplicates(collections);
	}

	/** The elements of the inner collections in order, each element once. */
	public static <T> List<T> flattenCollectionRemoveDuplicates(Collection<? extends Collection<? extends T>> collections) {
		return flattenListRemoveDuplicates(collections);
	}

	/**
	 * The one element of the collection, or null when it is empty. With more than one element the
	 * first is given, unless onlyOne is set: then that is an error.
	 */
	public static <T> T getOne(Collection<T> collection, boolean onlyOne) {
		if (collection == null || collection.isEmpty()) {
			return null;
		}
		if (onlyOne && collection.size() > 1) {
			throw new IllegalArgumentException("Expected one value but found " + collection.size() + ".");
		}
		Iterator<T> it = collection.iterator();
		return it.next();
	}

	/** The field's value in each field map, in order, as the kind the caller takes them for. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getValueList(List<Map<String, Object>> fieldMaps, String fieldName) {
		List<T> values = new ArrayList<>();
		for (Map<String, Object> fields : fieldMaps) {
			values.add((T) fields.get(fieldName));
		}
		return values;
	}

	/** The list's elements, each once, in first-seen order. */
	public static <T> List<T> removeDuplicates(List<T> list) {
		return new java.util.ArrayList<>(new java.util.LinkedHashSet<>(list));
	}

	/** A new list of the elements that are not null, in order. */
	public static <T> List<T> removeNullValues(Collection<T> list) {
		List<T> kept = new ArrayList<>();
		for (T element : list) {
			if (element != null) {
				kept.add(element);
			}
		}
		return kept;
	}

	/** Whether none of the lists holds an element. */
	public static <T> boolean isEmptyListList(Collection<? extends Collection<T>> lists) {
		for (Collection<T> list : lists) {
			if (list != null && !list.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
