/* Stand-in for the maker's plugin utilities (not the real library): process tracking could not be done. */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

public class TrackerException extends Exception {
	public TrackerException(String message) {
		super(message);
	}
}
