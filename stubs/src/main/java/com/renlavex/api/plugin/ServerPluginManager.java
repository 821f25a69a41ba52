/* Stand-in for the LIMS server API (not the real server): the loaded plugins, and running one of them. */
package com.renlavex.api.plugin;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.PluginHost;

import java.rmi.RemoteException;
import java.util.List;

public class ServerPluginManager {
	private final PluginHost host;

	public ServerPluginManager(PluginHost host) {
		this.host = host;
	}

	public List<ServerPluginDescriptor> getDescriptorList() throws RemoteException {
		return host.getDescriptors();
	}

	/** Runs the plugin on the task as at task submit; a plugin that does not apply passes. */
	public PluginResult runPlugin(User user, ActiveWorkflow activeWorkflow, ActiveTask activeTask, ClientCallbackRMI clientCallback,
			ServerPluginDescriptor descriptor) throws RemoteException {
		PluginResult result = host.runOne(descriptor, host.taskContext(PluginPoint.TASKSUBMIT, activeWorkflow, activeTask, user));
		return result == null ? new PluginResult(true) : result;
	}
}
