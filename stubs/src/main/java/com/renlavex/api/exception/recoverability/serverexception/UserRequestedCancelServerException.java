/* Stand-in for the LIMS server API (not the real server): the user cancelled what a plugin asked; the run ends without a change. */
package com.renlavex.api.exception.recoverability.serverexception;

import com.renlavex.api.util.ServerException;

public class UserRequestedCancelServerException extends ServerException {
	public UserRequestedCancelServerException() {
		super("The user cancelled.");
	}
}
