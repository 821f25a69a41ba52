/* Stand-in for the LIMS server API (not the real server): an error the server raises. */
package com.renlavex.api.util;

public class ServerException extends RuntimeException {
	public ServerException(String message) {
		super(message);
	}

	public ServerException(Throwable cause) {
		super(cause);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
