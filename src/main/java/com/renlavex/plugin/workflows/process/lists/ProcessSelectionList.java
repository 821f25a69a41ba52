package com.renlavex.plugin.workflows.process.lists;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide a selection list with all current assays of interest.
 */
public class ProcessSelectionList extends DefaultGenericPlugin {
	
    public ProcessSelectionList() {
         // Plugin is called for a datafield, don't register as an action.
        setSelectionDataField(true);
        // Only systems licensed for Process Tracking get this list.
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }


    // Override Shoud Run to selectively implement or not .
    @Override
    public boolean shouldRun() throws Exception {
    	// The list applies only to the ProcessType field of the Process data type; names are
    	// compared without regard to case.
    	if ("Process".equalsIgnoreCase(dataTypeName) && "ProcessType".equalsIgnoreCase(dataFieldName)) {
    		return true;
    	}
    	else
    		return false;
    }
    
	/**
	 * Provide a selection list with all current processes of interest.
	 */
	@Override
    public PluginResult run() throws Exception
    {
        List<Object> listValues = new ArrayList<>();   
        
        // Offer the child data types of Request.
        List<DataTypeDefinition> childList = dataMgmtServer.getDataTypeManager(user).getChildDefinitionList("Request");
        // Each child type of Request becomes one option, named by its data type name and kept in
        // the order the manager returns it.
        for (DataTypeDefinition child : childList) {
        	String dataTypeName = child.getDataTypeName();
        	// Don't return the containers that we care about.
        	if (dataTypeName.equals("Email") || dataTypeName.equals("Attachment") || dataTypeName.equals("Sample") || dataTypeName.equals("Plate") ) {
        		continue;
        	}
        	listValues.add(dataTypeName);
        }
        
    	return new PluginResult(true, listValues);
    }

}
