/* Stand-in for the LIMS server API (not the real one): the user groups of the stand-in server. A group's changes take effect at once. */
package com.renlavex.api.user;

import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.List;

public class UserGroupManager {
	private final Server server;

	public UserGroupManager(Server server) {
		this.server = server;
	}

	public List<UserGroup> getUserGroupList(User user) throws RemoteException {
		return server.getGroups();
	}

	public List<String> getUserGroupNameList(User user) throws RemoteException {
		return server.getGroups().stream().map(UserGroup::getGroupName).toList();
	}

	/** Stores the group's changes; the stand-in's groups hold them already. */
	public void commitChanges(UserGroup userGroup, User user) throws RemoteException {
	}
}
