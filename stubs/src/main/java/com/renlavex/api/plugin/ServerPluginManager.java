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

	/** The loaded plugin of the class name, or null. */
	public ServerPluginDescriptor getPluginDescriptor(String className) throws RemoteException {
		return host.getDescriptors().stream().filter(d -> d.getPluginClass().getName().equals(className)).findFirst().orElse(null);
	}

	public List<ServerPluginDescriptor> getDescriptorList() throws RemoteException {
		return host.getDescriptors();
	}

	/** Runs the plugin on the task as at task submit; a plugin that does not apply passes. */
	public PluginResult runPlugin(User user, ActiveWorkflow activeWorkflow, ActiveTask activeTask, ClientCallbackRMI clientCallback,
			ServerPluginDescriptor descriptor) throws RemoteException {
		PluginResult result = host.runOne(descriptor,
				host.taskContext(PluginPoint.TASKSUBMIT, activeWorkflow, activeTask, user).userObject(descriptor.getUserObject()));
		return result == null ? new PluginResult(true) : result;
	}

	/**
	 * Runs the plugin with the context the builder gives: on a notebook experiment entry as at its
	 * validation, else on the task as at submit; the descriptor's user object is the run's. A
	 * plugin that does not apply (or whose licence feature the stand-in refuses) passes.
	 */
	public PluginResult runPlugin(ServerPluginContextBuilder builder, ServerPluginDescriptor descriptor) throws RemoteException {
		PluginPoint point = builder.isEln() ? PluginPoint.EXPERIMENTENTRYVALIDATION : PluginPoint.TASKSUBMIT;
		PluginResult result = host.runOne(descriptor, builder.build(host, point).userObject(descriptor.getUserObject()));
		if ("true".equals(host.getServer().settings.get(AUTO_STORE_COMMIT)) && (result == null || result.isPassed())) {
			host.getServer().commit();
		}
		return result == null ? new PluginResult(true) : result;
	}

	/** The setting under which a test driver asks that a plugin run's changes be stored when it passes. */
	public static final String AUTO_STORE_COMMIT = "PluginAutoStoreCommit";
}
