/* Stand-in for the maker's plugin utilities (not the real library): objects a workflow keeps between tasks, stored as user preferences. */
package com.renlavex.sapioutils.shared.managers;

import java.util.Map;

public class SerializedWorkflowObjectManager {
	private final ManagerContext managerContext;

	public SerializedWorkflowObjectManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The preference key prefix of the objects an active workflow stores. */
	public static String keyPrefix(long activeWorkflowId) {
		return "SerializedWorkflowObject." + activeWorkflowId + ".";
	}

	/** Removes every object stored for the active workflow. */
	public void removeAllObjectsStored() {
		String prefix = keyPrefix(managerContext.getActiveWorkflow().getActiveWorkflowId());
		for (Map<String, String> preferences : managerContext.getDataMgmtServer().getServer().preferences.values()) {
			preferences.keySet().removeIf(key -> key.startsWith(prefix));
		}
	}
}
