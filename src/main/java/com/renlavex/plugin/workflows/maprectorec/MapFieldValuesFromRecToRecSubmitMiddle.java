/*
 * Configures the inherited base behaviour to run when a task is submitted, taking the middle
 * position among submit-time plugins, gated by the submit-middle invocation point.
 */
package com.renlavex.plugin.workflows.maprectorec;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.rmi.RemoteException;

public class MapFieldValuesFromRecToRecSubmitMiddle extends MapFieldValuesFromRecToRecBase 
{

	public MapFieldValuesFromRecToRecSubmitMiddle() 
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	public boolean shouldInvoke() throws RemoteException, WorkflowException
	{
		// Whether it runs rests on isNextTagExists for ON_SUBMIT_MIDDLE alone.
		return isNextTagExists(InvocationPoints.ON_SUBMIT_MIDDLE);
	}
}
