/*
 * Runs the base protocol creation when a task is entered, but only if its options contain the
 * create-protocols-on-entry key, whose actual key string becomes tag before the base run reads its
 * value.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.experimentsandprotocols.CreateProtocolsTag;

import java.rmi.RemoteException;

public class CreateProtocolsOnEntry extends CreateProtocolsBase 
{
    public CreateProtocolsOnEntry() 
    {
    	super();
        setTaskEntry(true);
        setOrder(PluginOrder.EARLY.getOrder()-1);
    }
	
	@Override
	protected boolean shouldRun() 
	{
		try
		{
			return TagUtilities.isTaskKeyInTask(CreateProtocolsTag.CREATE_PROTOCOLS_ON_ENTRY, 
					this.activeTask.getTask().getTaskOptions());
		} 
		catch (RemoteException e) 
		{
			// A failure reading task options is logged and the plugin is skipped rather than
			// aborting entry.
			this.logError(e);
		}		

		return false;
	}
	
	@Override
	protected PluginResult run() throws Exception
	{		
		// Must precede super.run, because the base looks up the option value under tag.
		tag = TagUtilities.getTaskOptionKey(CreateProtocolsTag.CREATE_PROTOCOLS_ON_ENTRY, 	this.activeTask.getTask().getTaskOptions());
		return super.run();
	}
}
