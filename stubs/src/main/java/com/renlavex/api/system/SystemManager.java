/* Stand-in for the LIMS server API (not the real one): system settings: stored preferences (Server.preferences) and the barcode counter. */
package com.renlavex.api.system;

import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SystemManager {
	private final Server server;

	public SystemManager(Server server) {
		this.server = server;
	}

	/** The stored set: kind 0 is a user's preferences (under the user name), other kinds are kept under "kind/name". */
	private static String key(int kind, String name) {
		return kind == 0 ? name : kind + "/" + name;
	}

	/** A copy of the stored preferences of the kind and name. */
	public Map<String, String> getPreferences(int kind, String name) throws RemoteException {
		return new LinkedHashMap<>(server.preferences(key(kind, name)));
	}

	/** Replaces the stored preferences of the kind and name. */
	public void setPreferences(int kind, String name, Map<String, String> preferences) throws RemoteException {
		Map<String, String> stored = server.preferences(key(kind, name));
		stored.clear();
		stored.putAll(preferences);
	}

	/** The next number of the server's barcode counter (kept in the system preferences). */
	public long getNextBarcode(User user) throws RemoteException {
		Map<String, String> system = server.preferences(key(2, "0"));
		long next = Long.parseLong(system.getOrDefault("NextBarcode", "1"));
		system.put("NextBarcode", Long.toString(next + 1));
		return next;
	}
}
