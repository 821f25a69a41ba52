/* Stand-in for the maker's plugin utilities (not the real library): a report that could not be read. */
package com.renlavex.sapioutils.shared.utilities.reportiterable;

public class CustomReportException extends Exception {
	public CustomReportException(String message) {
		super(message);
	}
}
