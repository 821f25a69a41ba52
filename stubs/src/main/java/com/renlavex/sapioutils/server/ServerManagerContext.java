/* Stand-in for the maker's plugin utilities (not the real library): the manager context of a plugin run on the server. */
package com.renlavex.sapioutils.server;

import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

public class ServerManagerContext extends ManagerContext {

	public ServerManagerContext(ServerPluginContext context) {
		super(context);
	}

	/** The manager context of the run the exemplar context belongs to (they share their managers). */
	public static ManagerContext from(ExemplarContext exemplarContext) {
		return exemplarContext.getManagerContext();
	}
}
