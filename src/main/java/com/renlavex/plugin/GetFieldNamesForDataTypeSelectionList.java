/*
 * Fills a selection-list field with data field names taken from other data types. shouldRun reads
 * the tag on the current field's definition and tests it against a regex, and it keeps both the
 * field-definition manager and the matcher for run. run goes through every match of that tag. Each
 * match names a field whose value is a data type name, read from this record or from its parents
 * of a given type. It then returns the non-system field names of those types, with duplicates
 * removed.
 */
package com.renlavex.plugin;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.selectionlist.GetFieldNamesforDataTypeTag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class GetFieldNamesForDataTypeSelectionList extends DefaultGenericPlugin
{
	private Matcher matcher;
	private DataFieldDefinitionManager dataFieldDefManager;

	public GetFieldNamesForDataTypeSelectionList()
	{
		this.setSelectionDataField(true);		
		this.setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable 
	{		
		dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);		
		try
		{
			DataFieldDefinitions defs = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);
			// Any exception here, such as a missing type, a missing field or a null tag, makes
			// shouldRun return false.
			matcher = GetFieldNamesforDataTypeTag.GET_FIELD_NAMES_FOR_DATA_TYPE.getRegex().matcher(defs.get(dataFieldName).tag);
		}
		catch (Exception e)
		{
			return false;
		}
	
		// The matcher is left on the first match, and run's do-while reads it before calling find,
		// so run needs a true shouldRun first.
		return matcher.find();
	}
		
	@Override
	protected PluginResult run() throws Throwable 
	{
		// A HashSet drops repeated type names, but its order is unspecified, so the order of
		// fields across types is too.
		Set<String> dataTypeNames = new HashSet<String>();
    	do
    	{
    		String fieldToGetDataTypeNameFrom = matcher.group("dataFieldName");
    		String parentDataTypeName = matcher.group("parentDataTypeName");
    		
    		// A null group means this match gave no parent type, so the field is read from the
    		// current record.
    		if (parentDataTypeName == null)
    		{
        		// Get dataTypeName from 'this' record
        		DataRecord recordToGetDataTypeFrom = dataRecord;
        		dataTypeNames.add((String)recordToGetDataTypeFrom.getValue(fieldToGetDataTypeNameFrom, user));
    		}
    		else
    		{
    			// Get parent record(s) of parentDataTypeName
    			List<DataRecord> parentRecords = dataRecord.getParentsOfType(parentDataTypeName, user);
    			// For each parent record of type parentDataType get the value from field fieldToGetDataTypeNameFrom
    			List<String> parentValues = dataRecordManager.getValueList(parentRecords, fieldToGetDataTypeNameFrom, user);
    			
    			// Every parent of that type adds its value, so one match can add several type
    			// names.
    			dataTypeNames.addAll(parentValues);
    		}
    		
    	} while (matcher.find());
		
    	// don't allow duplicates
		Set<String> dataFieldNames = new LinkedHashSet<String>();
		for(String dataTypeName: dataTypeNames)
		{
			// Null or blank field values give no type and are skipped.
			if (StringUtils.isNotBlank(dataTypeName))
			{
				DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(dataTypeName);				
				for (DataFieldDefinition def : dataFieldDefs.getDataFieldDefinitionList())
				{
					// System-defined fields are left out of the list.
					if (!def.isSystemDefined()){
						dataFieldNames.add(def.dataFieldName);
					}				
				}
			}		
		} 
				
		// The LinkedHashSet keeps the first-seen order of names, and toArray turns them into a
		// list of Objects.
		return new PluginResult(Arrays.asList(dataFieldNames.toArray()));		
	}
}
