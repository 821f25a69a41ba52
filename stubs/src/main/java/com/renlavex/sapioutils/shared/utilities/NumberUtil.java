/* Stand-in for the maker's utility library: parsing numbers typed by users. */
package com.renlavex.sapioutils.shared.utilities;

public class NumberUtil {

	private NumberUtil() {
	}

	/**
	 * The number in the text, surrounding blanks ignored: a Long for a whole number, otherwise a
	 * Double.
	 *
	 * @throws NumberFormatException when the text is null, blank or not a number
	 */
	public static Number parse(String text) {
		if (text == null || text.isBlank()) {
			throw new NumberFormatException("No number in \"" + text + "\"");
		}
		String trimmed = text.trim();
		try {
			return Long.valueOf(trimmed);
		} catch (NumberFormatException e) {
			return Double.valueOf(trimmed);
		}
	}

	/** Whether the text is a whole number that fits an int (so Integer.parseInt accepts it). */
	public static boolean isInteger(String text) {
		if (text == null) {
			return false;
		}
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
