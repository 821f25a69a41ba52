/* Stand-in for the maker's plugin utilities (not the real library): patterns the plugins share. */
package com.renlavex.sapioutils.shared.regex;

import java.util.regex.Pattern;

public class RegularExpressions {
	/** A well of a plate of up to 384 wells: row A to P (group 1), column 1 to 24 (group 2), as "B7" or "B07". */
	public static final Pattern PLATE384_WELL_REGEX = Pattern.compile("([A-Pa-p])0?(1[0-9]|2[0-4]|[1-9])");

	private RegularExpressions() {
	}
}
