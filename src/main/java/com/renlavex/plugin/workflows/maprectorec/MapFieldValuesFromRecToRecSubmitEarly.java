/*
 * Configures the inherited base behaviour to run when a task is submitted, taking the early
 * position among submit-time plugins, gated by the submit-early invocation point.
 */
package com.renlavex.plugin.workflows.maprectorec;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.rmi.RemoteException;

public class MapFieldValuesFromRecToRecSubmitEarly extends MapFieldValuesFromRecToRecBase 
{

	public MapFieldValuesFromRecToRecSubmitEarly() 
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.EARLY.getOrder());
	}

	@Override
	public boolean shouldInvoke() throws RemoteException, WorkflowException
	{
		// Whether it runs rests on isNextTagExists for ON_SUBMIT_EARLY alone.
		return isNextTagExists(InvocationPoints.ON_SUBMIT_EARLY);
	}
}
