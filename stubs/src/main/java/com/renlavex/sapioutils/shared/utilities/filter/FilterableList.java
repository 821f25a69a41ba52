/* Stand-in for the maker's plugin utilities (not the real library): a list that filters itself. */
package com.renlavex.sapioutils.shared.utilities.filter;

import java.util.ArrayList;
import java.util.Collection;

public class FilterableList<T> extends ArrayList<T> {
	public FilterableList(Collection<? extends T> elements) {
		super(elements);
	}

	public void filter(Filter<? super T> filter) throws FilterException {
		Filters.filter(this, filter);
	}
}
