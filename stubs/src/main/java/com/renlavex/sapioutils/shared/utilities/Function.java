/* Stand-in for the maker's plugin utilities (not the real library): a function that may fail. */
package com.renlavex.sapioutils.shared.utilities;

public interface Function<A, R> {
	R performFunction(A argument) throws FunctionException;

	/** The function could not give its result. */
	class FunctionException extends Exception {
		public FunctionException(String message) {
			super(message);
		}

		public FunctionException(Throwable cause) {
			super(cause);
		}
	}
}
