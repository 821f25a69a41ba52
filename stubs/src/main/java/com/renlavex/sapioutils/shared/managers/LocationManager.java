/* Stand-in for the maker's plugin utilities (not the real library): where the user works: their "Location" preference (Server.preferences). */
package com.renlavex.sapioutils.shared.managers;

public class LocationManager {
	private final ManagerContext managerContext;

	public LocationManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The user's location, or null when none is set. */
	public String getUserLocation() {
		return managerContext.getDataMgmtServer().getServer().preferences(managerContext.getUser().getUsername()).get("Location");
	}
}
