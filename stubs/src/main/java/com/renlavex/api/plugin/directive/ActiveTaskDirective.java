/* Stand-in for the LIMS server API (not the real server): a directive the client carries out after the plugin. */
package com.renlavex.api.plugin.directive;

import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.workflow.ActiveTask;

public class ActiveTaskDirective extends PluginDirective {
	private final ActiveTask activeTask;

	public ActiveTaskDirective(ActiveTask activeTask) {
		this.activeTask = activeTask;
	}

	public ActiveTask getActiveTask() {
		return activeTask;
	}
}
