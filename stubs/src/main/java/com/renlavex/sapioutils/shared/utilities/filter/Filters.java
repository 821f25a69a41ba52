/* Stand-in for the maker's plugin utilities (not the real library): applies a filter to a list in place. */
package com.renlavex.sapioutils.shared.utilities.filter;

import java.util.Collection;
import java.util.Iterator;

public class Filters {
	private Filters() {
	}

	/** Takes out of the collection every element the filter says to remove. */
	public static <T> void filter(Collection<T> elements, Filter<? super T> filter) throws FilterException {
		for (Iterator<T> it = elements.iterator(); it.hasNext();) {
			if (filter.shouldRemove(it.next())) {
				it.remove();
			}
		}
	}
}
