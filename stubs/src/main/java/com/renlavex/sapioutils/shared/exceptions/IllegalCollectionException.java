/* Stand-in for the maker's plugin utilities (not the real library): a collection that does not hold what it must (e.g. not exactly one item). */
package com.renlavex.sapioutils.shared.exceptions;

public class IllegalCollectionException extends RuntimeException {
	public IllegalCollectionException(String message) {
		super(message);
	}
}
