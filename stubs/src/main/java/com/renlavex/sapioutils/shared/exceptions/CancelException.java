/* Stand-in for the maker's plugin utilities (not the real library): the user cancelled; the plugin stops without an error. */
package com.renlavex.sapioutils.shared.exceptions;

public class CancelException extends RuntimeException {
	public CancelException() {
		super("Cancelled");
	}

	public CancelException(String message) {
		super(message);
	}
}
