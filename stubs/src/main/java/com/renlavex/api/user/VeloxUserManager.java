/* Stand-in for the LIMS server API (not the real server): lists the server's users. */
package com.renlavex.api.user;

import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class VeloxUserManager {
	private final Server server;

	public VeloxUserManager(Server server) {
		this.server = server;
	}

	/** What the server tells of the user with this name, or null. */
	public UserInfo getUserInfo(User user, String username) throws RemoteException {
		User u = server.getUser(username);
		return u == null ? null : u.getUserInfo();
	}

	/** The users' infos; API users only when asked for (the stand-in's users are never disabled). */
	public List<UserInfo> getUserInfoList(boolean includeDisabled, boolean includeApiUsers, User user) throws RemoteException {
		List<UserInfo> list = new ArrayList<>();
		for (User u : server.getUsers()) {
			if (includeApiUsers || !u.isApiUser()) {
				list.add(u.getUserInfo());
			}
		}
		return list;
	}
}
