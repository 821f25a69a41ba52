/*
 * On task submit, reads the create-temporary tag from the task options and splits its value with
 * the tag's regex into a throw-away type, a source type and a match-on field. It passes these to
 * ThrowAwayDataTypeManager to update records for the active task. shouldRun stores the options in
 * a field that run reads, so run depends on shouldRun having been called first.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.ThrowAwayDataTypeManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.CreateTemporaryTag;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;

public class CreateTemporaryOnSubmit extends DefaultGenericPlugin{

	private Map<String,String> taskOptions;

	public CreateTemporaryOnSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws RemoteException {
		taskOptions = activeTask.getTask().getTaskOptions();
		if(TagUtilities.isTaskKeyInTask(CreateTemporaryTag.CREATE_TEMPORARY, taskOptions))
			return true;
		return false;
	}

	@Override
	public PluginResult run() throws RemoteException, ServerException {

		String taskValue = taskOptions.get(TagUtilities.getTaskOptionKey(CreateTemporaryTag.CREATE_TEMPORARY, taskOptions));
		Matcher matcher = CreateTemporaryTag.MAP_FROM_MATCH_ON.getRegex().matcher(taskValue);
		// A value that doesn't fully match the pattern ends the plugin with an empty result and no
		// updates.
		if(!matcher.matches())
			return new PluginResult();

		String throwAwayType = matcher.group(1).trim();
		String sourceType = matcher.group(2).trim();
		String matchOnField = matcher.group(3).trim();
		ThrowAwayDataTypeManager throwAwayManager = new ThrowAwayDataTypeManager(managerContext);
		throwAwayManager.updateRecordsFromThrowAway(throwAwayType, sourceType, matchOnField, activeTask);

		return new PluginResult();
	}
}
