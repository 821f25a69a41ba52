/* Stand-in for the maker's client plugin utilities (not the real library): the task toolbar buttons a client page shows beside its own. */
package com.renlavex.sapioclientpluginutils.utilities;

import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.host.PluginHost;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginTaskToolbarButtonUtils {

	private PluginTaskToolbarButtonUtils() {
	}

	/** For each task toolbar button of the active task: its PluginPath (class name), ButtonText and Icon. */
	public static List<Map<String, Object>> getPluginTaskToolbarButtonDescriptorFieldMaps(ManagerContext managerContext) {
		PluginHost host = managerContext.getDataMgmtServer().getServer().getHost();
		if (host == null) {
			return new ArrayList<>();
		}
		return fieldMaps(host, host.taskContext(PluginPoint.TASKTOOLBAR, managerContext.getActiveWorkflow(),
				managerContext.getActiveTask(), managerContext.getUser()));
	}

	/** A task toolbar button a client page shows: getFieldMap() gives its PluginPath, ButtonText and Icon. */
	public static class ToolbarButtonDescriptor {
		private final Map<String, Object> fieldMap;

		ToolbarButtonDescriptor(Map<String, Object> fieldMap) {
			this.fieldMap = fieldMap;
		}

		public Map<String, Object> getFieldMap() {
			return fieldMap;
		}
	}

	/**
	 * The task toolbar buttons of a client page that stands for the named task of the named
	 * workflow (the given active task, when there is one): those that show on that task.
	 */
	public static List<ToolbarButtonDescriptor> getToolbarButtonDescriptorsForCSP(com.renlavex.api.plugin.ServerPluginManager pluginManager,
			com.renlavex.api.workflow.ActiveTask activeTask, String workflowName, String taskName, com.renlavex.api.user.User user) {
		List<ToolbarButtonDescriptor> descriptors = new ArrayList<>();
		com.renlavex.host.Server server = user.server();
		PluginHost host = server == null ? null : server.getHost();
		if (host == null) {
			return descriptors;
		}
		for (com.renlavex.api.workflow.Workflow workflow : server.getWorkflows()) {
			if (!workflow.getWorkflowName().equals(workflowName)) {
				continue;
			}
			com.renlavex.api.workflow.ActiveWorkflow page = new com.renlavex.api.workflow.ActiveWorkflow(0, workflow, user);
			for (com.renlavex.api.workflow.ActiveTask task : page.getActiveTaskList()) {
				if (task.getTaskName().equals(taskName)) {
					for (Map<String, Object> map : fieldMaps(host, host.taskContext(PluginPoint.TASKTOOLBAR, page,
							activeTask == null ? task : activeTask, user))) {
						descriptors.add(new ToolbarButtonDescriptor(map));
					}
					return descriptors;
				}
			}
		}
		return descriptors;
	}

	private static List<Map<String, Object>> fieldMaps(PluginHost host, ServerPluginContext context) {
		List<Map<String, Object>> maps = new ArrayList<>();
		for (String className : host.buttons(context)) {
			ServerPluginDescriptor descriptor = host.descriptor(className);
			DefaultServerPlugin plugin = descriptor.getPrototype();
			HashMap<String, Object> map = new HashMap<>();
			map.put("PluginPath", className);
			map.put("ButtonText", plugin.getButtonText());
			map.put("Icon", plugin.getIcon());
			maps.add(map);
		}
		return maps;
	}
}
