/*
 * On task entry, removes from the active task the attached samples that an earlier task recorded
 * as failed or due for reprocessing. run walks backwards through the workflow to find the status
 * task. That is either the nearest earlier task whose data type is AggregateQCDatum, or the
 * nearest earlier one with both the Handle Reprocessing task option and a displayed field tagged
 * for reprocessing. It then reads each record attached to that task and decides from its status
 * whether the sample should leave. Each such record is matched to an attached sample by SampleId
 * or RecordId, and all matches are removed in one call. The fields below carry state from the
 * backward walk into the removal loop.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.HandleReprocessingTag;
import com.renlavex.tags.processtracking.RemoveFailedSamplesOnEntryTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class RemoveFailedSamplesOnEntry extends DefaultGenericPlugin
{
	/**
	 * Name of the field that holds the status text, set from the first tagged field on each
	 * visited task.
	 */
	String reprocessField = null;
	/**
	 * Set when the status task has the AggregateQCDatum data type, which switches status reading
	 * to QCStatus.
	 */
	boolean isAggDatum = false;
	Boolean removeFailures = false;
	/**
	 * First group of the Handle Reprocessing option key; null means samples are matched by
	 * SampleId.
	 */
	String reprocessFieldType = null;
	boolean required = false;
	String taskOption = null;
	DataRecordUtilManager drum = null;
	boolean pluginResult = true;
	private TaskUtilManager tum;
	
	
	/**
	 * Constructor
	 */
	public RemoveFailedSamplesOnEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}
	
	
	/**
	 * Checks if it should run.
	 */
	@Override
	protected boolean shouldRun() throws Throwable
	{
		// Requires the Remove Failed Samples On Entry option on the active task.
		boolean isCorrectTask = TagUtilities.isTaskKeyInTask(RemoveFailedSamplesOnEntryTag.REMOVE_FAILED_SAMPLES_ON_ENTRY, activeTask.getTask().getTaskOptions());
		boolean isTaskComplete = (activeTask.getStatus() == 2);
		boolean isRepeatable = true; 
		if (isCorrectTask && (!isTaskComplete || isRepeatable))
		{
			return true;
		}
		return false;
	}
	
	
	@Override
	protected PluginResult run() throws Throwable 
	{
		
		drum = new DataRecordUtilManager(managerContext);
		tum = new TaskUtilManager(managerContext);
		
		//get the removal type
		String type = TagUtilities.getTaskOptionValue(RemoveFailedSamplesOnEntryTag.REMOVE_FAILED_SAMPLES_ON_ENTRY, activeTask.getTask().getTaskOptions());
		// A blank value or Sample in any case is accepted, and any other value makes run throw
		// below.
		boolean isSample = "Sample".equalsIgnoreCase(type) || StringUtils.isBlank(type); 
		// The tag's first permutation is used only to name the tag in the error message.
		String removeFailedSamplesOnEntryStr = (String) RemoveFailedSamplesOnEntryTag.REMOVE_FAILED_SAMPLES_ON_ENTRY.getPermutations().iterator().next();
		
		if (!isSample)
		{
			throw new WorkflowException("Invalid task value for " + removeFailedSamplesOnEntryStr);
		}
		
		List<DataRecord> samples = new ArrayList<>();
		if (isSample) 
		{
			samples.addAll(activeTask.getAttachedDataRecords("Sample", user));
		}
		
		// An empty sample list only warns and processing continues, but the lookup maps are then
		// empty, so nothing can be removed.
		if(samples.size() == 0) 
		{
			  displayWarning("No samples found attached to task for RemoveFailedSamplesOnEntry.");
		}
		
		// Two lookup maps over the attached samples, one keyed by SampleId and one keyed by
		// RecordId, match status records back to samples.
		Map<Object, DataRecordMapPair> sampleIdandPair = DataRecordMapPair.toMapFieldAndPair("SampleId", samples, managerContext);
		Map<Object, DataRecordMapPair> recordIdandPair = DataRecordMapPair.toMapFieldAndPair("RecordId", samples, managerContext);
		
		ActiveTask currentTask = activeTask;
		ActiveTask reprocessingTask = null;
		// Walks from the task just before the active one back towards the first task and stops at
		// the first task that qualifies.
		while (activeWorkflow.getPrev(currentTask) != null) 
		{
			Boolean criteria1 = false;
			Boolean criteria2 = false;
			
			currentTask = activeWorkflow.getPrev (currentTask);
			

			
			// An AggregateQCDatum task is taken at once, before its options or fields are checked.
			if("AggregateQCDatum".equals(currentTask.getDataTypeName()))
			{
				reprocessingTask = currentTask;
				this.isAggDatum = true;
				break;
			}
			
			
			// Every option key is tested, so if several match, the last one examined sets
			// taskOption and the field type.
			for (String key : currentTask.getTask().getTaskOptions().keySet()) 
			{				
				Matcher matcher = HandleReprocessingTag.HANDLE_REPROCESSING_OPTION.getRegex().matcher(key);
				if (matcher.matches()) 
				{
					this.taskOption = key;
					logInfo("Found HandleReprocessing Tag...");
					criteria1 = true;				
					this.reprocessFieldType = matcher.group(1); //"SampleId" or "RecordId"
					logInfo("HandleReprocessing on " + this.reprocessFieldType);
				}
			}
			
			DataFieldDefinitionManager dataFieldDefManager = managerContext.getDataMgmtServer().getDataFieldDefManager(user);
			
			DataFieldDefinitions definitions = dataFieldDefManager.getDataFieldDefinitions(currentTask.getDataTypeName());
		    DataFieldDefinitions defCopy = FormBuilder.copyAndRemoveSystemFields(definitions);
		    
		    List<DataFieldDefinition> defsList = defCopy.getDataFieldDefinitionList();
			// Only fields shown on that task's form are kept, after system fields have been
			// dropped.
			List<String> activeTaskDataFields = currentTask.getDataFieldNameList(user);
			
			 Filters.filter(defsList, new Filter<DataFieldDefinition>()
			   {
			      @Override
			      public boolean shouldRemove(DataFieldDefinition def) throws FilterException
			      {
			         return (!activeTaskDataFields.contains(def.dataFieldName));
			      }
			   });
			
			for(DataFieldDefinition definition : defsList)
		    {
		    	criteria2 = HandleReprocessingTag.HANDLE_REPROCESSING_FIELD_TAG.matches(definition.tag);
		        if(criteria2)
		         {
		        	logInfo("Found <!-- HANDLE REPROCESSING --> Tag on field: " + definition.dataFieldName);
		        	this.reprocessField = definition.dataFieldName;
		            break;
		         }
		     }
			
			if(criteria1 && criteria2)
			{
				reprocessingTask = currentTask;
				break;
			}
			
			// A task with the task option but no tagged field ends the walk with an error instead
			// of looking further back.
			if(criteria1 && !criteria2) // if we have criteria1 but not criteria2 - throw this exception
			{
				throw new WorkflowException("Found the reprocessing Task tag, but the field tag for Handle Reprocessing was not found for Remove Failed Samples.");
			}
		}
		
		// Also reached when no earlier task exists, as when the active task is the first in the
		// workflow.
		if(reprocessingTask == null) // This catches the situation when we have criteria2 but NOT criteria1
		{
			throw new WorkflowException("This task is tagged for  \"REMOVE FAILED SAMPLES ON ENTRY\" but it cannot find the proper task to use to determine the status of the samples. ");
		}
		

		
		logInfo("RemoveFailedSamplesOnEntry: Reprocessing Task is " + reprocessingTask.getTaskName() +
				" and the dataType is " + reprocessingTask.getDataTypeName());
		
		List<DataRecord> statusRecords = reprocessingTask.getAttachedDataRecords(user);
	
		List<DataRecordMapPair> statusRecordPairs = DataRecordMapPair.toDataRecordMapPairList(statusRecords, managerContext);
		
		List<DataRecord> sampleRecordsToRemoveFromTask = new ArrayList<>();
		for(DataRecordMapPair recordPair : statusRecordPairs) //loop over status records
		{
			String reprocessStatus = null;
			// Aggregate QC records hold a short QCStatus: 0 counts as passed and any other value
			// as failed. reprocessFieldType is not set in that case, so matching is by SampleId
			// below.
			if (isAggDatum) //look at the old QC status for aggregate QC datum records
			{
				
				Short oldStyleValue = (Short) recordPair.get("QCStatus");
				
				if( oldStyleValue.equals((short) 0)) 
				{
					reprocessStatus = "passed";
				}
				else 
				{
					reprocessStatus = "failed";
				}
			}
			else
			{
				reprocessStatus = (String) recordPair.get(reprocessField);	
			}
			
			if(reprocessStatus == null) 
			{
				logInfo("Reprocess status is null for status recordId: " + recordPair.getDataRecord().getRecordId());
				continue;
			}
			
			// The status is lowercased and matched by substring. Example: "Failed - Retest"
			// becomes "failed - retest", which contains "failed", so the sample is removed.
			// "Passed" contains none of the four words and is kept.
			reprocessStatus = reprocessStatus.toLowerCase();
			
			if (!reprocessStatus.contains("reprocess") && !reprocessStatus.contains("retest") &&
					!reprocessStatus.contains("re-test") && !reprocessStatus.contains("failed"))
			{
				continue;
			}
			
			//if "SampleId", then record's SampleId. If "RecordId", then record's SampleRecordId - it will be the recordId of the Sample.
			
			//do we know which sample? get the sample
			if (reprocessFieldType == null || reprocessFieldType.equalsIgnoreCase("SampleId"))
			{
				String sampleId = (String) recordPair.get("SampleId"); 
				if(sampleId == null) 
				{
					displayWarning("Cannot remove record with empty sampleId. Reprocess recordId = " + 
							recordPair.getDataRecord().getRecordId()); 
					continue;
				}
				
				// A status record whose sample is not attached to this task finds no pair and is
				// skipped.
				DataRecordMapPair pair = sampleIdandPair.get(sampleId);
				
				if(pair == null) continue;
								
				sampleRecordsToRemoveFromTask.add(pair.getDataRecord());
				logInfo("Removing " + sampleId + " from task.");
			}
			
			//do we know which sample? get the sample
			else //reprocessFieldType is "RecordId"
			{
				// In RecordId mode, the status record's SampleRecordId is cast to Long and used as
				// the key into the RecordId map of attached samples.
				Long recordId = (Long) recordPair.get("SampleRecordId");
				
				if(recordId == null) 
				{
					displayWarning("Cannot remove record without SampleRecordId containing the RecordId on the dataRecord: " +
							"(SampleId: " + recordPair.get("SampleId") + ")" +  
							"(RecordId:" + recordPair.getDataRecord().getRecordId() + ")"); 
					continue;
				}
				
				DataRecordMapPair pair = recordIdandPair.get(recordId);
				
				if(pair == null) continue;
								
				sampleRecordsToRemoveFromTask.add(pair.getDataRecord());
				logInfo("Removing " + recordId + " from task.");
			}
		}
	
		// Removal happens once, after every status record has been checked. A sample named by
		// several failing records can appear more than once in this list.
		tum.removeRecordsFromTask(sampleRecordsToRemoveFromTask);

		return new PluginResult(pluginResult);
	}
	
	/**
	 * Determine whether the active task contains the passed-in tags.
	 * 
	 * @return true if the task contains the tags, false otherwise.
	 */
	boolean hasTaskTags(String... tags) throws RemoteException 
	{
		if (activeTask == null || tags.length == 0) return false;
		
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		if (taskOptions.isEmpty()) return false;
		
		for (String tag: tags) 
		{
			if (tag.length() != 0 && !taskOptions.containsKey(tag)) return false;
		}
		
		logInfo("Found tags for Plugin: RemoveFailedSamplesOnEntry");
		for (String tag: tags) 
		{
			logInfo(tag + " : " + taskOptions.get(tag));
		}
		
		return true;
	}

}
