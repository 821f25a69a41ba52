/* Stand-in for the LIMS server API (not the real one): the users of the stand-in server. */
package com.renlavex.api.user;

import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class UserManager {
	private final Server server;

	public UserManager(Server server) {
		this.server = server;
	}

	public List<User> getUserList(User user) throws RemoteException {
		return server.getUsers();
	}

	public List<UserInfo> getUserInfoList(User user) throws RemoteException {
		List<UserInfo> list = new ArrayList<>();
		server.getUsers().forEach(u -> list.add(u.getUserInfo()));
		return list;
	}
}
