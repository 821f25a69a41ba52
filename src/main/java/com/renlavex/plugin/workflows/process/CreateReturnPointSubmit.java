package com.renlavex.plugin.workflows.process;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CreateReturnPointsTag;

import java.rmi.RemoteException;

/**
 * <b>Tag:</b> Create Return Points For Samples<br>
 * <b>Options:</b> On Entry, On Submit<br>
 * <b>DataTypes:</b> Sample<br>
 * <b>Tag Description:</b><br>
 * &nbsp;&nbsp;On Entry - Creates a return point on the Sample(s) greater than
 * the current return point associated with this workflow.<br>
 * &nbsp;&nbsp;On Submt - Creates a return point on the Sample(s) greater than
 * the current return point associated with this workflow.<br>
 * 
 */
public class CreateReturnPointSubmit extends CreateReturnPointBase {

	/**
	 * Runs on task submit, in contrast to the entry variant that shares the same base behaviour.
	 */
	public CreateReturnPointSubmit() {
		// Only on Submit
		setTaskSubmit(true);
		// One step before MIDDLE, so the return point is made before plugins ordered at MIDDLE run
		// on submit.
		this.setOrder(PluginOrder.MIDDLE.getOrder() - 1); 
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	public boolean shouldRun() throws RemoteException, ServerException {
		// Both the base check and the submit key must be present for this plugin to run.
		boolean shouldRun = super.shouldRun();

		if (shouldRun) {
			// Check to see if it has CREATE RETURN POINT
			return TagUtilities.isTaskKeyInTask(CreateReturnPointsTag.CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT, activeTask.getTask().getTaskOptions());
		}

		return false;
	}

	@Override
	public PluginResult run() throws Exception {

		// The behaviour is the base run unchanged; only the trigger and ordering differ from the
		// entry variant.
		return super.run();
	}

}
