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
public class CreateReturnPointEntry extends CreateReturnPointBase {

	/**
	 * Runs on task entry, in contrast to the submit variant that shares the same base behaviour.
	 */
	public CreateReturnPointEntry() {
		// Only on Entry
		setTaskEntry(true);
		// One step before EARLY, so the return point exists before plugins ordered at EARLY run on
		// entry.
		this.setOrder(PluginOrder.EARLY.getOrder() - 1); 
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	public boolean shouldRun() throws RemoteException, ServerException {
		// The base check must pass first; the entry key alone is not enough.
		boolean shouldRun = super.shouldRun();

		if (shouldRun) {
			// Check to see if it has CREATE RETURN POINT
			return TagUtilities.isTaskKeyInTask(CreateReturnPointsTag.CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY, activeTask.getTask().getTaskOptions());
		}

		return false;
	}

	@Override
	public PluginResult run() throws Exception {
		// The behaviour is the base run unchanged; only the trigger and ordering differ from the
		// submit variant.
		return super.run();
	}

}
