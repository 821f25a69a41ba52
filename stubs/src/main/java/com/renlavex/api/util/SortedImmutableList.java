/* Stand-in for the LIMS server API (not the real server): a list the server's bulk calls take, fixed once made. */
package com.renlavex.api.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SortedImmutableList<T> extends AbstractList<T> {
	private final List<T> elements;

	public SortedImmutableList(Collection<? extends T> elements) {
		this.elements = new ArrayList<>(elements);
	}

	@Override
	public T get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}
}
