/* Stand-in for the LIMS server API (not the real server): sessions and the messages sent to them. */
package com.renlavex.api.datamgmtserver;

import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.List;

public class SessionManager {
	private final Server server;

	public SessionManager(Server server) {
		this.server = server;
	}

	/** Sends a message to the signed-in users of the groups. */
	public void sendGroupMessage(String message, List<String> groupNames, User user) throws RemoteException {
		server.groupMessages.add(groupNames + ": " + message);
	}

	/** The sessions: the calling user's and those of the other users marked logged in. */
	public List<com.renlavex.api.user.UserInfo> getSessionInfoList(User user) throws RemoteException {
		List<com.renlavex.api.user.UserInfo> sessions = new java.util.ArrayList<>();
		for (User u : server.getUsers()) {
			if (u == user || u.isLoggedIn()) {
				sessions.add(u.getUserInfo());
			}
		}
		return sessions;
	}
}
