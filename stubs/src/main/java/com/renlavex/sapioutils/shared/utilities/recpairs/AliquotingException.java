/* Stand-in for the maker's plugin utilities (not the real library): an aliquoting row that cannot be made, with why. */
package com.renlavex.sapioutils.shared.utilities.recpairs;

public class AliquotingException extends Exception {

	public AliquotingException(String message) {
		super(message);
	}
}
