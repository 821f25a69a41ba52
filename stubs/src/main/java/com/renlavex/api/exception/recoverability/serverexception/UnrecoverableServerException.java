/* Stand-in for the LIMS server API (not the real server): an error a plugin run cannot go on from. */
package com.renlavex.api.exception.recoverability.serverexception;

import com.renlavex.api.util.ServerException;

public class UnrecoverableServerException extends ServerException {
	public UnrecoverableServerException(String message) {
		super(message);
	}
}
