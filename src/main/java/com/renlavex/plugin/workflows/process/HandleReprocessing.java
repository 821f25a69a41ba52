/*
 * Runs when the Handle Reprocessing task tag is present and passes the work to
 * HandleReprocessingUtils. The tag can come from a workflow task's options or from an ELN entry's
 * options. run reads the tag key and value and copies into the helper the reprocess field type,
 * the required and remove-failure flags and an optional data type name. It then finds the form
 * field tagged for reprocessing and returns whatever handleReprocessingWithFieldTag returns.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.tags.processtracking.HandleReprocessingTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HandleReprocessing extends DefaultGenericPlugin  
{
	/**
	 * A new helper is created at the start of every run, and all settings are pushed into it
	 * before handleReprocessingWithFieldTag is called.
	 */
	HandleReprocessingUtils hru;
	private boolean executeFromFieldTag = false;
	
	
	/**
	 * Constructor
	 */
	public HandleReprocessing() 
	{
		super.setTaskSubmit(true);
		super.setOrder(PluginOrder.LAST.getOrder());
		super.setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}
	
	
	/**
	 * Checks if it should run.
	 */
	@Override
	protected boolean shouldRun() throws Throwable 
	{
		Map<String, String> options = null;
		// A workflow task's options take priority, and the ELN entry's options are used only when
		// there is no active task; with neither, the plugin does not run.
		if (activeTask != null) 
		{
			options = activeTask.getTask().getTaskOptions();
		}
		else if (experimentEntry != null) 
		{
			options = notebookExperiment.getEntryOptions(experimentEntry, user);
		}
		return (options != null && TagUtilities.isTaskKeyInTask(HandleReprocessingTag.class, options));
	}
	
	
	@Override
	protected PluginResult run() throws Throwable 
	{
		
		hru = new HandleReprocessingUtils(managerContext);
		String tagKey = null;
		String tagValue = null;
		java.util.regex.Matcher tagKeyMatcher = null;
		java.util.regex.Matcher tagValueMatcher = null;
		boolean dataTypeSet = false;
		
		//
		//not from a field tag - get the tags
		//
		if (!this.executeFromFieldTag) 
		{
			Map<String, String> options = this.activeTask != null ? this.activeTask.getTask().getTaskOptions()
					: notebookExperiment.getEntryOptions(experimentEntry, user);
			tagKey = TagUtilities.getTaskOptionKey(HandleReprocessingTag.HANDLE_REPROCESSING_OPTION, 
					options);
			
			if (tagKey != null ) 
			{
				tagKeyMatcher = HandleReprocessingTag.HANDLE_REPROCESSING_OPTION.getRegex().matcher(tagKey);
				tagValue = options.get(tagKey);
				
				if (tagValue != null) 
				{
					tagValueMatcher = HandleReprocessingTag.HANDLE_REPROCESSING_OPTION_VALUE.getRegex().matcher(tagValue);
				}
			}
		}
		
		// The first group of the key regex becomes the field type, and a missing or non-matching
		// key falls back to SampleId.
		if (tagKey != null && tagKeyMatcher.matches()) 
		{
			hru.setTagOptionKey(tagKey);
			hru.setReprocessFieldType(tagKeyMatcher.group(1));
		}
		else 
		{
			hru.setReprocessFieldType("SampleId"); //default
		}

		
		if (!StringUtils.isBlank(tagValue))
		{
			// Both flags come from pattern matches on the same value: the required-value pattern
			// sets the required flag and the general value pattern sets the remove-failure flag,
			// so one value can set both.
			hru.setFieldRequired(HandleReprocessingTag.HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE.matches(tagValue));
			hru.setRemoveFailures(HandleReprocessingTag.HANDLE_REPROCESSING_OPTION_VALUE.matches(tagValue));
			
			//get dataTypeName
			java.util.regex.Matcher dataTypeMatcher = HandleReprocessingTag.DATA_TYPE_NAME.getRegex().matcher(tagValue);
			if (dataTypeMatcher.matches()) 
			{
				hru.setDataTypeName(dataTypeMatcher.group(1));
				dataTypeSet = true;
			}
		}
		

		/*
		 * if there is no dataRecord in context or specified via tags, throw exception
		 */
		if (this.dataRecord == null && !dataTypeSet) 
		{
			throw new WorkflowException("Unable to run reprocessing. Cannot find a data record appropriate to the task, " + 
					"and a data type is not specified.");
		}
		
		
		Boolean criteria2 = false;
		DataFieldDefinitionManager dataFieldDefManager = managerContext.getDataMgmtServer().getDataFieldDefManager(user);
		
		// Field definitions come from the plugin's data type for workflow runs and from the
		// entry's data type for ELN runs.
		DataFieldDefinitions definitions = dataFieldDefManager.getDataFieldDefinitions(!this.isElnExecution ? this.dataTypeName : this.experimentEntry.getDataTypeName());
        DataFieldDefinitions defCopy = FieldDefinitions.getNonSystemFieldDefinitions(definitions);
        
        List<DataFieldDefinition> defsList = defCopy.getDataFieldDefinitionList();
		List<String> displayedFieldNames = new ArrayList<String>();
		
		//find the fields displayed on the task form.
		displayedFieldNames = this.activeTask != null ? this.activeTask.getDataFieldNameList(this.user)
				: definitions.getDataFieldNameList();
        List<String> displayFieldNameList = displayedFieldNames;	
		Filters.filter(defsList, new Filter<DataFieldDefinition>()
		{
			@Override
			public boolean shouldRemove(DataFieldDefinition def) throws FilterException
			{
				return (!displayFieldNameList.contains(def.dataFieldName));
			}
		});
		
		//if no displayed field is left on a non-ELN action task, search all non-system fields
		if (defsList.isEmpty() && !this.isElnExecution && this.activeTask.isAction())
		{
			defCopy = FieldDefinitions.getNonSystemFieldDefinitions(definitions);	
			defsList = defCopy.getDataFieldDefinitionList();
		}
		
	    // The first field in list order whose tag matches the reprocessing field tag wins, and
	    // later matching fields are ignored.
	    for(DataFieldDefinition definition : defsList)
	    {
	    	criteria2 = HandleReprocessingTag.HANDLE_REPROCESSING_FIELD_TAG.matches(definition.tag);
	        if(criteria2)
	         {
	        	logInfo("Found <!-- HANDLE REPROCESSING --> Tag on field: " + definition.dataFieldName);
	        	hru.setReprocessField(definition.dataFieldName);
	            break;
	         }
	     }
		
		if(criteria2 == false)
		{
			throw new WorkflowException("Found the reprocessing Task tag, but the field tag for Handle Reprocessing was not found.");
		}
		
		// By now the helper holds the field name, the field type and any value flags, and it does
		// the reprocessing and supplies the plugin result.
		return hru.handleReprocessingWithFieldTag();	
	}
}
