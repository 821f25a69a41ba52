/* Stand-in for the LIMS server API (not the real server): an error the record calls raise. */
package com.renlavex.api.datarecord;

public class IoError extends RuntimeException {
	public IoError(String message) {
		super(message);
	}
}
