/*
 * Configures the inherited base behaviour to run when a task is submitted, taking the last
 * position among submit-time plugins, gated by the submit-last invocation point.
 */
package com.renlavex.plugin.workflows.maprectorec;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.rmi.RemoteException;

public class MapFieldValuesFromRecToRecSubmitLast extends MapFieldValuesFromRecToRecBase 
{

	public MapFieldValuesFromRecToRecSubmitLast() 
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.LAST.getOrder());
	}

	@Override
	public boolean shouldInvoke() throws RemoteException, WorkflowException
	{
		// Whether it runs rests on isNextTagExists for ON_SUBMIT_LAST alone.
		return isNextTagExists(InvocationPoints.ON_SUBMIT_LAST);
	}
}
