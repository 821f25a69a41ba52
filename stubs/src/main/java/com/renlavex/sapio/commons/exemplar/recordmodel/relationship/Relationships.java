/*
 * Stand-in for the maker's exemplar library (not the real one): the related models of one type
 * that a record model gave back. Removing one from it (remove, clear) removes the link between the
 * records.
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class Relationships<T> extends AbstractCollection<T> {
	private final List<T> models;
	private final Consumer<T> unlink;

	public Relationships(List<T> models, Consumer<T> unlink) {
		this.models = new ArrayList<>(models);
		this.unlink = unlink;
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<T> it = models.iterator();
		return new Iterator<T>() {
			private T last;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				last = it.next();
				return last;
			}

			@Override
			public void remove() {
				it.remove();
				unlink.accept(last);
			}
		};
	}

	@Override
	public int size() {
		return models.size();
	}
}
