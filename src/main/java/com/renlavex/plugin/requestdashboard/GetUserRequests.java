package com.renlavex.plugin.requestdashboard;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Server plugin that runs when the My Requests dashboard opens to obtain the requests of a user.
 * 
 * userObject references the appropriate username
 * 
 * this plugin returns a list which contains the field maps of the retrieved requests for the user.
 * </pre>
 * 
 */
public class GetUserRequests extends DefaultGenericPlugin
{

	public GetUserRequests()
	{
		super();
		
		setPluginFeatureId(SapioFoundationsLicense.RequestCreation.getLicenseName());
	}

	
	@Override
	protected PluginResult run() throws Exception
	{
		logInfo("running...");
		
		final String username = (String) userObject;
		
		if (username != null && !username.trim().isEmpty())
		{
			// Single quotes in the username are doubled so the name stays inside the SQL string
			// literal.
			final String whereClause = "REQUEST.REQUESTORUSERNAME = '" + username.replace("'", "''") + "'";
			List<DataRecord> requestRecords = null;
			final List<Object> returnSet = new ArrayList<Object>();
			
			// retrieve all requests for the given username
			requestRecords = dataRecordManager.queryDataRecords("Request", whereClause, user);
			
			if (requestRecords != null && !requestRecords.isEmpty())
			{
				final List<Map<String, Object>> requestFieldMaps = dataRecordManager.getFieldsForRecords(requestRecords, user);
				
				returnSet.addAll(requestFieldMaps);
			}

			return new PluginResult(true, returnSet);
		}
		else {
			final String msg = "Invalid username specified: " + username;
			// The message is added to resultList before the throw so it is reported along with the
			// exception.
			resultList.add(msg);
			throw new Exception(msg);
		}
	
	}

}
