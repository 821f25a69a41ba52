/* Stand-in for the maker's plugin utilities (not the real library): a plugin's error that the user is shown. */
package com.renlavex.sapioutils.shared.exceptions;

public class WorkflowException extends RuntimeException {
	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
