/* Stand-in for the maker's common library (not the real one): a set of strings that ignores case. */
package com.renlavex.sapio.commons.collection.set;

import java.util.TreeSet;

public class CiHashSet extends TreeSet<String> {
	public CiHashSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
