package com.renlavex.plugin.workflows.maprectorec;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.rmi.RemoteException;

/**
 * Runs the record-to-record field mapping on task entry at the early position, only when the next
 * tag names the early entry point.
 */
public class MapFieldValuesFromRecToRecEntryEarly extends MapFieldValuesFromRecToRecBase
{
	public MapFieldValuesFromRecToRecEntryEarly()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.EARLY.getOrder()); // We need to tell the system where it should fall relative to other task plugins/events.  This function does that based on the int value of this stages position in the order you define.
	}

	@Override
	public boolean shouldInvoke() throws RemoteException, WorkflowException
	{
		// The tag must match this class's entry point, so the same tag never triggers the middle
		// or last variant.
		return isNextTagExists(InvocationPoints.ON_ENTRY_EARLY);
	}
}
