/* Stand-in for the LIMS server API (not the real one): the stand-in server's pick lists (Server.pickLists). */
package com.renlavex.api.servermanager;

import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.List;

public class PickListManager {
	private final Server server;

	public PickListManager(Server server) {
		this.server = server;
	}

	public PickListManager(ManagerContext managerContext) {
		this(managerContext.getDataMgmtServer().getServer());
	}

	/** The list of that name, or null. */
	public PickListConfig getPickListConfig(String pickListName) {
		List<String> entries = server.pickLists.get(pickListName);
		return entries == null ? null : new PickListConfig(pickListName, entries);
	}
}
