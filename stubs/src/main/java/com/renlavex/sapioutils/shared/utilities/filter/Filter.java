/* Stand-in for the maker's plugin utilities (not the real library): says which elements of a list to take out. */
package com.renlavex.sapioutils.shared.utilities.filter;

public abstract class Filter<T> {
	public abstract boolean shouldRemove(T element) throws FilterException;
}
