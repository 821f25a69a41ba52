package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.RemoveFailedTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* @wiki Description
* ~~~~~
* Task entry plugin that runs first on tasks tagged with REMOVE_FAILED_ON_ENTRY.
* ~~~~~
* Constructor
* ~~~~~
** setTaskEntry
** setOrder(PluginOrder.FIRST.getOrder());
**/
public class RemoveFailedEntry extends DefaultGenericPlugin{
	private Map<String, String> taskOptions;

	public RemoveFailedEntry(){
		setTaskEntry(true);
		setOrder(PluginOrder.FIRST.getOrder());
	}
	@Override
	protected boolean shouldRun() throws Throwable {
		taskOptions = activeTask.getTask().getTaskOptions();
		return TagUtilities.isTaskKeyInTask(RemoveFailedTag.REMOVE_FAILED_ON_ENTRY, taskOptions);
	}

	@Override
	protected PluginResult run() throws Throwable {
		Boolean taskOptionTrue = TagUtilities.getTaskOptionValue(RemoveFailedTag.REMOVE_FAILED_ON_ENTRY, taskOptions) != null;
		List<String> fields = new ArrayList<>();
		return new PluginResult();
	}
}
