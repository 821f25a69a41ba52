/*
 * On task submit, decides whether to create protocols and which task-option key names the request,
 * then leaves the work to CreateProtocolsBase. shouldRun accepts a task whose options hold the
 * literal CREATE PROTOCOLS key or a key that TagUtilities matches to the
 * create-protocols-on-submit tag. run repeats that check, stores the chosen key in the inherited
 * tag field and calls the base run.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.experimentsandprotocols.CreateProtocolsTag;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * CreateProtocolsOnSubmit
 *
 *
 *  Runs protocol creation when a task carrying a create protocols tag is submitted.
 */
public class CreateProtocolsOnSubmit extends CreateProtocolsBase {

	public CreateProtocolsOnSubmit(){
		// set the plugin to run on task submit
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Deprecated
	public static final String CREATE_PROTOCOLS = "CREATE PROTOCOLS";

	@Override
	protected boolean shouldRun() {
		try {
			Map<String, String>taskOptions = activeTask.getTask().getTaskOptions();
			// A RemoteException while reading the options is logged, and the plugin then does not
			// run.
			if(taskOptions.containsKey(CREATE_PROTOCOLS) ||
					TagUtilities.isTaskKeyInTask(CreateProtocolsTag.CREATE_PROTOCOLS_ON_SUBMIT,taskOptions))
					return true;

		} catch (RemoteException e) {
			logError(e);
		}
		return false;
	}

	public PluginResult run() throws Exception {

		Map<String, String>taskOptions = activeTask.getTask().getTaskOptions();

		// When both keys are present, the literal key wins.
		if (activeTask.getTask().getTaskOptions().containsKey(CREATE_PROTOCOLS)){
			super.tag = CREATE_PROTOCOLS;
		} else if (TagUtilities.isTaskKeyInTask(CreateProtocolsTag.CREATE_PROTOCOLS_ON_SUBMIT,taskOptions)){
			super.tag = TagUtilities.getTaskOptionKey(CreateProtocolsTag.CREATE_PROTOCOLS_ON_SUBMIT,taskOptions);
		}

		return super.run();
	}
}
