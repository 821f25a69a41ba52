/*
 * Creates protocol records for the samples on the active task and attaches them to it. run hands
 * off to createProtocols, which collects the attached samples plus every Sample child of attached
 * Plate records. It then reads flags and an optional protocol data type from the task option value
 * stored under tag, and falls back to a type name derived from the experiment's data type. Samples
 * that already have an attached protocol of that type are dropped by getSamplesWithoutProtocols
 * before DataRecordUtilManager builds the rest. The fields sum, drum and protocolTypeName are
 * filled in by createProtocols and read afterwards, so getSamplesWithoutProtocols only works after
 * that setup.
 */
package com.renlavex.plugin.workflows;

import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.tags.experimentsandprotocols.CreateProtocolsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class CreateProtocolsBase extends DefaultGenericPlugin
{
	/**
	 * Task option key whose value holds the flags; subclasses assign it before calling run, and
	 * when the options hold no value for it every flag keeps its default of false.
	 */
	protected String  tag = null;
	DataRecordUtilManager drum;
    SampleUtilManager sum;
	/**
	 * Blank means no type was named in the option, so createProtocols derives one from the
	 * experiment; the value also selects which attached records count as existing protocols.
	 */
	String protocolTypeName = "";

	@Override
	protected boolean shouldRun()
	{
		// Runs unconditionally here; subclasses override this to require their own task option.
		return true;
	}
	
	@Override
	protected PluginResult run() throws Exception
	{		
		return createProtocols();
	}

	
	private PluginResult createProtocols() throws Exception {		
        sum = new SampleUtilManager(this.managerContext);
        
        List<DataRecord> protocolSamples = sum.getAttachedSamples();
        
    	List<DataRecord> plateRecordList = activeTask.getAttachedDataRecords("Plate", user);
    	
    	if(plateRecordList.size() > 0)
    	{
    		List<List<DataRecord>> wellsList = dataRecordManager.getChildrenOfType(plateRecordList, "Sample", user);
    		List<DataRecord> wellSamples = ListUtils.flattenListRemoveDuplicates(wellsList);
    		// Removing before adding keeps a well sample that is also attached directly from
    		// appearing twice, and the wells end up at the end of the list.
    		protocolSamples.removeAll(wellSamples);
    		protocolSamples.addAll(wellSamples);
    	}

		if (protocolSamples != null && !protocolSamples.isEmpty())
		{
			// NOTE: Defaults
			boolean protocolAsChildren = false;
			boolean copyFields = false;
			boolean includeFailedSamples = false;
	    	Matcher regexMatcher;
	        Map<String,String> taskOptions;
	        
	        taskOptions = activeTask.getTask().getTaskOptions();
	        
	        // Each check below uses matches(), so a flag is set only when its regex matches the
	        // whole option value, and the checks run independently on the same string.
	        String taskOptValue = taskOptions.get(tag);
	        if (taskOptValue != null)
	        {
	        	regexMatcher = CreateProtocolsTag.PROTOCOLS_AS_CHILDREN.getRegex().matcher(taskOptValue);
	            if (regexMatcher.matches())
	            {
	            	protocolAsChildren = true;
	            }
	            
	        	regexMatcher = CreateProtocolsTag.INCLUDE_FAILED_SAMPLES.getRegex().matcher(taskOptValue);
	            if (regexMatcher.matches())
	            {
	            	includeFailedSamples = true;
	            }

	            regexMatcher = CreateProtocolsTag.PROTOCOLS_COPY_SAMPLE_FIELDS.getRegex().matcher(taskOptValue);
	            if (regexMatcher.matches())
	            {
	            	copyFields = true;
	            }
	            
	            regexMatcher = CreateProtocolsTag.PROTOCOL_DATA_TYPE.getRegex().matcher(taskOptValue);
	            if (regexMatcher.matches())
	            {
	            	// Group 1 is the named type; an unknown name stops the run with a
	            	// WorkflowException, while a blank one is only logged and leads to the derived
	            	// name below.
	            	protocolTypeName = regexMatcher.group(1);
	            	
	            	//check to see if the expected protocol data type exists in the system
	            	if(StringUtils.isNotBlank(protocolTypeName))
	            	{
	                    Set<String> possibleProtocolDataTypes = 
	                    	new HashSet<String>(dataMgmtServer.getDataTypeManager(user).getDataTypeNameList());
	                    
	                    if(!possibleProtocolDataTypes.contains(protocolTypeName))
	            		{
	                    	throw new WorkflowException(StringUtil.formatDisplayMessage(
	                    			"A protocol data type with a data type name of \"" + 
	                    			protocolTypeName + "\" is not defined in " +
	                    			"the system!\n\nThis data type is retrieved from a task option value of \"" +
	                    			taskOptValue + "\" under " + "a task option key of \"" + tag + "\". " +
	                    			"Please either check your task option value or " +
	                    			"create a data type \"" + protocolTypeName + "\" in the Data Designer " +
	                    			"before continuing.", 70));
	            		}
	            	}
	            	else
	            	{
	            		this.logError("Protocol data type was left blank in the \"PROTOCOL DATA TYPE ProtocolType\" task option value.");
	            	}
	            }
	        }
        
	        drum = new DataRecordUtilManager(this.managerContext);
            DataRecord experiment = drum.getExperiment();
            
            // Reached when no type was named or the named one was blank; the derived name must
            // also exist in the data type list, or the run stops.
            if(StringUtils.isBlank(protocolTypeName))
            {
	            //get derived name is there is not an explicit protocol name
				String experimentTypeName = experiment.getDataTypeName();
				
				protocolTypeName = drum.renameExperimentToProtocol(experimentTypeName);
				
				//make sure the derived protocol data type name exists in the system
	            Set<String> possibleProtocolDataTypes = 
	            	new HashSet<String>(dataMgmtServer.getDataTypeManager(user).getDataTypeNameList());
	            
	            if(!possibleProtocolDataTypes.contains(protocolTypeName))
			    {
	            	throw new WorkflowException(StringUtil.formatDisplayMessage(
	            			"A protocol data type with a data type name of \"" + 
	                    	protocolTypeName + "\" is not defined in " +
	                    	"the system!\n\nThe data type name was derived using an experiment data type that is associated " +
	                    	"with the current workflow (" + experimentTypeName + "). If the expected protocol data type is " +
	                    	"different, please use the \"CREATE PROTOCOLS\" task option key with a value of " +
	                    	"\"PROTOCOL DATA TYPE ExpectedDataTypeName\" " +
	                    	"to match your scenerio. Otherwise, please create a protocol data type with a data type " +
	                    	"name of \"" + protocolTypeName + "\" to continue.", 70));
	            }
            }

			protocolSamples = getSamplesWithoutProtocols(protocolSamples, experiment);
			
			//possibility that all samples already have protocols
			if(protocolSamples != null && !protocolSamples.isEmpty())
			{							
				List<DataRecord> attachedProtocolList = new ArrayList<DataRecord>();
				
				// Selects the overload that takes the type name; when the name is blank the other
				// overload is called without it.
				if(StringUtils.isNotBlank(protocolTypeName))
				{
					attachedProtocolList = drum.createProtocols(experiment, protocolSamples, protocolTypeName, protocolAsChildren, includeFailedSamples, copyFields);
				}
				else
				{
					attachedProtocolList = drum.createProtocols(experiment, protocolSamples, protocolAsChildren, includeFailedSamples, copyFields);
				}
		    	
		    	// if we are still alive after the above 
		    	if(!attachedProtocolList.isEmpty())
		    	{
		    		List<Long> attachedProtocolIdList = DataRecordUtilManager.getRecordIds(attachedProtocolList);
		    		// Only the new protocols' record ids are added, so the task gains attachments
		    		// only when at least one protocol was built.
		    		activeTask.addTaskAttachments(attachedProtocolIdList);
		    	}
				return new PluginResult(true);
			}
			else
			{
				// Every sample already had a protocol, so nothing is created.
				return new PluginResult();
			}
		}
		// Reached when neither attached samples nor plate wells yielded any sample; the user is
		// told and the run ends without creating anything.
		this.clientCallback.displayMessage("A task option requires to create protocols for samples, but there's no sample attached to this task.");
		return new PluginResult();
	}
	
	/**
	 * Returns the samples that have no attached protocol of protocolTypeName; with no such
	 * protocols attached, the input list itself is returned. Needs sum to be set, which
	 * createProtocols does first.
	 */
	private List<DataRecord> getSamplesWithoutProtocols(List<DataRecord> allSamples, DataRecord experiment) throws RemoteException, ServerException, WorkflowException
	{
		List<DataRecord> samplesWithoutProtocols = new ArrayList<DataRecord>();
		
		//get attached protocols (any level).
		List<DataRecord> attachedProtocolList = activeTask.getAttachedDataRecords(protocolTypeName, user);
		
		if(attachedProtocolList.size() < 1)
		{
			return allSamples;
		}
		
		// build map from samples in pairDigests we have, to ProtocolLevelPairs
		// using sample pairDigests allows samples to have several versions.
		Multimap<DataRecordMapPair, DataRecordMapPair> samplesToProtocols = sum.getSampleLevelPairsBySamplePairs(allSamples, attachedProtocolList);
		
		// The pair list is read by the same index as allSamples, so sample i is kept when pair i
		// is not a key in the multimap; this relies on the conversion keeping the input order.
		List<DataRecordMapPair> allSamplePairs = DataRecordMapPair.toDataRecordMapPairList(allSamples, managerContext);
		
		for(int i=0;i<allSamplePairs.size();i++)
		{
			if(!samplesToProtocols.containsKey(allSamplePairs.get(i)))
			{
				samplesWithoutProtocols.add(allSamples.get(i));
			}
		}
		
		return samplesWithoutProtocols;
	}
}
