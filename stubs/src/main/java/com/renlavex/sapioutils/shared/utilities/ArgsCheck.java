/* Stand-in for the maker's plugin utilities (not the real library): argument checks. */
package com.renlavex.sapioutils.shared.utilities;

public class ArgsCheck {
	/** Whether any of the arguments is null. */
	public static boolean isNull(Object... arguments) {
		if (arguments == null) {
			return true;
		}
		for (Object a : arguments) {
			if (a == null) {
				return true;
			}
		}
		return false;
	}
}
