/* Stand-in for the maker's plugin utilities (not the real library): a spreadsheet could not be read or written. */
package com.renlavex.sapioutils.shared.utilities.poi;

public class PoiException extends Exception {

	public PoiException(String message) {
		super(message);
	}

	public PoiException(String message, Throwable cause) {
		super(message, cause);
	}
}
