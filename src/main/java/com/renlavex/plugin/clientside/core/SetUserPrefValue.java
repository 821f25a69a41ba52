/*
 * Reads a two-string list from the plugin input, merges it as one key/value entry into the current
 * user's preferences under slot 0, and writes the map back.
 */
package com.renlavex.plugin.clientside.core;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.system.SystemManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.List;
import java.util.Map;

//stores a key:value pair in the current user's preferences; returns no data
public class SetUserPrefValue extends DefaultGenericPlugin
{
	@SuppressWarnings("unchecked")
	@Override
	protected PluginResult run() throws Throwable {
		
		List<Object> inputSet = null;
		
		// An input that is not a list fails here with a class cast error.
		inputSet = ( List<Object> ) userObject;
		
		if(inputSet == null)
		{
			// The reason is recorded in resultList before throwing.
			resultList.add("The input data was null.");
		    throw new Exception("The input data was null.");
		}
		
		logInfo("Attempting to set user pref key/value pair...");
		
		// The list needs at least two entries, key first and value second.
		String key = (String)inputSet.get(0);
		String value = (String)inputSet.get(1);		
					
		SystemManager systemManager = dataMgmtServer.getSystemManager(user);		
		// Read, put, then write back keeps the other preferences and overwrites an existing key.
		Map<String, String> userPrefs = systemManager.getPreferences(0, user.getUsername());
		userPrefs.put(key, value);		
		systemManager.setPreferences(0, user.getUsername(), userPrefs);
		
		logInfo("Set key/value pair. Returning...");
		return new PluginResult(true);
	}
}
