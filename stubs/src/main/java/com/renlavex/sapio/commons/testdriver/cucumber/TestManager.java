/* Stand-in for the maker's test driver (not the real one): how plugin runs asked for by a test behave. */
package com.renlavex.sapio.commons.testdriver.cucumber;

import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.host.Server;

public class TestManager {
	private final Server server;

	public TestManager(Server server) {
		this.server = server;
	}

	/** Whether a plugin run that passes has its changes stored at once (as the server does after a save). */
	public void setPluginAutoStoreCommit(boolean autoStoreCommit) {
		server.settings.put(ServerPluginManager.AUTO_STORE_COMMIT, Boolean.toString(autoStoreCommit));
	}
}
