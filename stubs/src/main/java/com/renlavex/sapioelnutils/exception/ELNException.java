/* Stand-in for the maker's ELN utilities (not the real library): an error of an ELN plugin that the user is shown. */
package com.renlavex.sapioelnutils.exception;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

public class ELNException extends Exception {

	public ELNException(ExemplarContext exemplarContext, String message) {
		super(message);
	}

	public ELNException(String message) {
		super(message);
	}
}
