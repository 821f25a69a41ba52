/* Stand-in for the maker's exemplar library (not the real one): text that is not in the form it should be. */
package com.renlavex.sapio.commons.exemplar.exception;

public class FormatMismatchException extends Exception {
	public FormatMismatchException(String message) {
		super(message);
	}
}
