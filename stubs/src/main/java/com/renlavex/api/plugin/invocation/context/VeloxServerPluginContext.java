/* Stand-in for the LIMS server API (not the real server): what the server hands an invocation plugin: the user, the server's managers, the client, and what its event is about. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;

public class VeloxServerPluginContext {
	private final ServerPluginContext serverPluginContext;

	/** The event's context as the server keeps it for every kind of plugin. */
	public VeloxServerPluginContext(ServerPluginContext serverPluginContext) {
		this.serverPluginContext = serverPluginContext;
	}

	public ServerPluginContext getServerPluginContext() {
		return serverPluginContext;
	}

	public User getUser() {
		return serverPluginContext.getUser();
	}

	public DataMgmtServer getDataMgmtServer() {
		return serverPluginContext.getDataMgmtServer();
	}

	public DataRecordManager getDataRecordManager() {
		return serverPluginContext.getDataRecordManager();
	}

	public ClientCallbackOperations getClientCallback() {
		return serverPluginContext.getClientCallback();
	}

	public PluginLogger getPluginLogger() {
		return serverPluginContext.getPluginLogger();
	}
}
