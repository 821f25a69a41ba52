/* Stand-in for the maker's plugin utilities (not the real library): drop-down lists that a plugin fills for a temporary table. The stand-in's client keeps no registered lists, so there is nothing to unregister. */
package com.renlavex.sapioutils.shared.utilities.selectionlist;

import com.renlavex.sapioutils.shared.managers.ManagerContext;

public class PopulateDropList {
	private PopulateDropList() {
	}

	/** Drops the lists registered for the run. */
	public static void unregisterListImplementations(ManagerContext managerContext) {
	}
}
