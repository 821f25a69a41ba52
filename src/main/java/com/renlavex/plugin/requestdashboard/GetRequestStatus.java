/*
 * Builds the data for a request status dashboard from the RequestId string passed in as
 * userObject. It finds the request's samples through AssignedProcess records linked by
 * RequestRecordId, or else through the request's Sample children. It then groups a copy of each
 * sample's field map under its assigned process name, together with a computed percent complete.
 * Workflow steps are loaded once per process name from the Process record's ProcessWorkflow
 * children, sorted by step number and weighted by CompletionContribution. The result holds the
 * per-process maps, each with its SampleStatsList and TotalProgress, followed by the Sample and
 * Request field map.
 */
package com.renlavex.plugin.requestdashboard;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.veloxclientpluginutils.utilities.CspDataCacheUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * Server plugin that runs when the Request Dashboard opens to obtain the necessary information.
 * 
 * userObject contains the RequestId of the request to retrieve the process status for.
 * 
 * this plugin returns a list (objects[]) which contains several items:
 *   * first object contains a list. In this list, each object is the property map for a single process that is assigned for the sample/request
 *   * second object contains the field map of the Sample and Request data types to return as the dashboard info
 * </pre>
 * 
 */

public class GetRequestStatus extends DefaultGenericPlugin
{
	public GetRequestStatus()
	{
		super();
		
		// Ties running this plugin to the RequestCreation license feature.
		setPluginFeatureId(SapioFoundationsLicense.RequestCreation.getLicenseName());
	}
	
	
	@Override
	protected PluginResult run() throws Exception
	{
		logInfo("GetRequestStatus running...");
		
		// The cast throws ClassCastException if the caller passes anything other than a String.
		final String requestId = (String) userObject;
		// Filled with one map per distinct process name. It is returned even when no Request
		// matches the id.
		final List<Object> requestAssignedProcesses = new ArrayList<Object>();
		
		if (requestId != null && !requestId.trim().isEmpty())
		{
			// retrieve the request and its associated (assigned) samples
			List<DataRecord> requestRecords = dataRecordManager.queryDataRecords("Request", "RequestId", Arrays.asList(requestId), user);
		
			// Only the first matching record is used. When none matches, this whole block is
			// skipped and the plugin still succeeds with an empty process list.
			if (requestRecords != null && requestRecords.size() > 0)
			{
				DataRecord request = requestRecords.get(0);
				
				// Keyed by sample RecordId. Each value is that sample's field map, which is copied
				// again for every assigned process that references the sample.
				final TreeMap<Long, Map<String, Object>> sampleToSampleStatsMap = new TreeMap<Long, Map<String, Object>>();
				List<DataRecord> assignedProcesses = null;
				List<DataRecord> samples = null;

				// The RequestRecordId path runs only when AssignedProcess defines that field.
				// Otherwise assignedProcesses and samples stay null, and the fallbacks below
				// apply.
				DataFieldDefinitions dataFieldDefns = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("AssignedProcess");
				if (dataFieldDefns != null)
				{
					// check that the AssignedProcess data type has a RequestRecordId field
					final DataFieldDefinition dataFieldDef = dataFieldDefns.get("RequestRecordId");
					
					if (dataFieldDef != null)
					{
						// retrieve the Assigned Processes first, and then get the samples based on recordIds in those assigned processes
						assignedProcesses = dataRecordManager.queryDataRecords("AssignedProcess", "RequestRecordId", Arrays.asList(request.getRecordId()), user);
						
						// A sample assigned to several processes contributes its RecordId more
						// than once here.
						List<Object> sampleRecIdsList = dataRecordManager.getValueList(assignedProcesses, "SampleRecordId", user);
						samples = dataRecordManager.queryDataRecords("Sample", "RecordId", sampleRecIdsList, user);
					}	
					
				}
				
				// Samples found through this fallback get stats maps, but they appear in the
				// output only if the later AssignedProcess query by SampleRecordId matches them.
				if (IterableUtil.isBlank(samples))
				{
					// no samples found through assigned processes, so fall back to the request's child samples
					samples = Arrays.asList(request.getChildrenOfType("Sample", user));
				}

				// Returns a failed result with a warning, without the two-item list.
				if (samples.isEmpty())
				{
					displayWarning("The selected request has no samples that are assigned to a process.");
				
					return new PluginResult(false);
				}

				// These ids are used only by the fallback AssignedProcess query below.
				final List<Object> recordIds = new ArrayList<Object>(samples.size());
				List<Map<String, Object>> sampleFieldsMap = dataRecordManager.getFieldsForRecords(samples, user);
				Long recordId = null;
				for (Map<String, Object> fieldsMap : sampleFieldsMap)
				{
					recordId = (Long) fieldsMap.get("RecordId");
					recordIds.add(recordId);
					
					Map<String, Object> sampleStatsMap = null;
					sampleStatsMap = new HashMap<String, Object>();
					// Stores a separate copy, so the per-process values added later never land in
					// the map returned by getFieldsForRecords.
					sampleStatsMap.putAll(fieldsMap);
					sampleToSampleStatsMap.put(recordId, sampleStatsMap);
				}
				
				// if AssignedProcess hierarchy wasn't retrieved already, or none was found, do it now
				if (IterableUtil.isBlank(assignedProcesses))
				{
					// Runs when the RequestRecordId path was skipped or found nothing. It matches
					// processes by the sample ids collected above.
					assignedProcesses = dataRecordManager.queryDataRecords("AssignedProcess", "SampleRecordId", recordIds, user);
				}
				
				// Caches the sorted workflow items per process name, so the Process and
				// ProcessWorkflow queries run once per name.
				final TreeMap<String, List<ProcessWorkflowItem>> processWorkflowsForProcessMap = new TreeMap<String, List<ProcessWorkflowItem>>();
				// Maps each process name to its output map, so every sample of the same process
				// ends up in one SampleStatsList.
				final TreeMap<String, Map<String, Object>> assignedProcessItemMap = new TreeMap<String, Map<String, Object>>();
				
				for (DataRecord assignedProcess : assignedProcesses)
				{
					List<ProcessWorkflowItem> processWfItems = new ArrayList<ProcessWorkflowItem>();
					String procName = null;

					Map<String, Object> assignedProcessFieldMap = assignedProcess.getFields(user);
					procName = (String) assignedProcessFieldMap.get("ProcessName");
					
					Map<String, Object> baseSampleStatsMap = sampleToSampleStatsMap.get(assignedProcessFieldMap.get("SampleRecordId"));
					// Each assigned process gets its own copy, so a sample in two processes keeps
					// separate ProgressPercent and ProcessStatus values.
					Map<String, Object> sampleStatsMap = baseSampleStatsMap == null ? null : new HashMap<String, Object>(baseSampleStatsMap);
					
					if (sampleStatsMap != null)
					{
						// 1a. Process Workflows for the sample assigned process - Get ProcessWorkflow records if not already retrieved (based on the process name)
						processWfItems = processWorkflowsForProcessMap.get(procName);
						
						if (processWfItems == null)
						{
							processWfItems = new ArrayList<ProcessWorkflowItem>();
							// The list is registered before querying, so a process with no
							// workflows is cached as empty and not queried again.
							processWorkflowsForProcessMap.put(procName, processWfItems);
							
							List<DataRecord> processRecords = dataRecordManager.queryDataRecords("Process", "ProcessName", Arrays.asList(procName), user);
							if (processRecords != null)
							{
								// This returns one child list per Process record. More than one
								// list means several Process records share the name; their
								// workflows are still merged into the same item list.
								List<List<DataRecord>> processWorkflowsList = dataRecordManager.getChildrenOfType(processRecords, "ProcessWorkflow", user);
								
								if (processWorkflowsList.size() > 1)
								{
									logError("More than 1 Process Workflow list is associated with Process with Process Name = " + "\'" + procName + "\'");
								}
								else if (processWorkflowsList.size() == 0)
								{
									logError("Process Workflow list for Process " + "\'" + procName + "\'" + " is empty.");
								}
								
								for (List<DataRecord> processWorkflows : processWorkflowsList)
								{
									List<Map<String, Object>> procWorkflowsFieldMapList = dataRecordManager.getFieldsForRecords(processWorkflows, user);
									
									for (Map<String, Object> processWfFieldMap : procWorkflowsFieldMapList)
									{
										ProcessWorkflowItem wfItem = new ProcessWorkflowItem((String) processWfFieldMap.get("WorkflowName"), 
																(Number) processWfFieldMap.get("ProcessStepNumber"), 
																(Number)processWfFieldMap.get("CompletionContribution")); 
										processWfItems.add(wfItem);
									}
									
					      			// Sorts by step number after each child list is merged. The
					      			// sort is stable, so items with equal step numbers keep their
					      			// query order.
					      			Collections.sort(processWfItems, new ProcessWorkflowItemsComparator());
								}
							}
						}					
						
						// 1b. Calculate and set completion percent for the sample in the Assigned Process
						String status = (String) assignedProcessFieldMap.get("Status");
						// A missing step number is treated as step 1 below.
						Long processStepNum = (Long) assignedProcessFieldMap.get("ProcessStepNumber");
						if(status != null) 
						{
							int totalContribution = 0;
							int sampleContribution = 0;
							BigDecimal pctComplete = null;
							
							boolean isReady = false;
							boolean isComplete = false;
							boolean isInProcess = false;
							
							String wfStep = null;
							if (processStepNum == null)
							{
								processStepNum = 1L;
							}
							// The prefix check ignores case. A status matching none of the three
							// prefixes leaves wfStep null and every flag false, so
							// sampleContribution stays 0.
							if (status.toUpperCase().startsWith("READY FOR - "))
							{
								isReady = true;
								wfStep = StringUtils.substringAfter(status, "Ready for - ");
							}
							else if (status.toUpperCase().startsWith("COMPLETED - "))
							{
								isComplete = true;
								wfStep = StringUtils.substringAfter(status, "Completed - ");
							}
							else if (status.toUpperCase().startsWith("IN PROCESS - "))
							{
								isInProcess = true;
								wfStep = StringUtils.substringAfter(status, "In Process - ");
							}

							// totalContribution is a running sum, so at the matching item it
							// covers every step up to and including that one. For example, with
							// contributions 20, 30 and 50 and a match on the second item, Ready
							// gives 20, Completed gives 50, and In Process gives 50 - 15 = 35, all
							// out of 100.
							for (ProcessWorkflowItem processWorkflow : processWfItems)
							{
								int currentContribution = processWorkflow.completionContribution == null ? 0 : processWorkflow.completionContribution.intValue();
								totalContribution += currentContribution;

								// A match needs both the step number and the workflow name. If
								// several items match, the last one wins.
								if (ObjectUtils.equals(processStepNum, processWorkflow.stepNumber) && StringUtils.equals(processWorkflow.processName, wfStep))
								{
									// Apply the status and progress
									if (isReady)
									{
										sampleContribution = totalContribution - currentContribution;
									}
									else if (isComplete)
									{
										sampleContribution = totalContribution;
									}
									else if (isInProcess)
									{
										// Integer division halves the current step, so a
										// contribution of 25 counts as 12.
										sampleContribution =  totalContribution - (currentContribution / 2);
									}
								}
							}
							
							if (totalContribution > 0)
							{
								// MathContext(3) keeps three significant digits, so 1 of 3 becomes
								// 33.3.
								pctComplete = new BigDecimal(((double) sampleContribution / (double) totalContribution) * 100D, new MathContext(3));
							}
							else
							{
								// A zero total, for example when no workflows were found, gives 0
								// instead of dividing by zero.
								pctComplete = new BigDecimal(0D);
							}
								
							// Stored as a Double, which calculateOverallProcessCompletion casts
							// back.
							sampleStatsMap.put("ProgressPercent", pctComplete.doubleValue());
							sampleStatsMap.put("ProcessStatus", status);
						}
						else 
						{
							// status is null so set percent to 0
							sampleStatsMap.put("ProgressPercent", 0.0);
						}

						// 2. Create the Assigned Process data structure
						Map<String, Object> baseAssignedProcessFieldMap = assignedProcessItemMap.get(procName);
						// The first assigned process seen for a name creates the entry, and only
						// that record's ProcessStepNumber is kept.
						if (baseAssignedProcessFieldMap == null) {
							baseAssignedProcessFieldMap = new HashMap<String, Object>();
							baseAssignedProcessFieldMap.put("ProcessName", procName);
							baseAssignedProcessFieldMap.put("ProcessStepNumber", assignedProcessFieldMap.get("ProcessStepNumber"));
							baseAssignedProcessFieldMap.put("SampleStatsList", new ArrayList<Map<String, Object>>());
							assignedProcessItemMap.put(procName, baseAssignedProcessFieldMap);
							// The output order follows the first appearance of each process name
							// in assignedProcesses.
							requestAssignedProcesses.add(baseAssignedProcessFieldMap);
						}
						
						// 2a. Add the sample stats to the Assigned Process
						((List<Object>) baseAssignedProcessFieldMap.get("SampleStatsList")).add(sampleStatsMap);
					}
					else {
				
						// The assigned process is skipped only for this record; the loop continues
						// with the rest.
						logError("Skipping Samples for Assigned Process " + assignedProcessFieldMap.get("ProcessName") + " because no matching Sample with RecordId=" + assignedProcessFieldMap.get("SampleRecordId") + " was found for this Request.");
				
					}
				}
				
				// Loop through the assigned processes and calculate the Total Progress for each
				for (Object assignedProc : requestAssignedProcesses) {
					Map<String, Object> assignedProcMap = (Map<String,Object>)assignedProc;
					// TotalProgress is the plain mean of the sample percentages, so 35.0 and 100.0
					// give 67.5.
					assignedProcMap.put("TotalProgress", calculateOverallProcessCompletion((List<Map<String, Object>>) assignedProcMap.get("SampleStatsList")));
				}
			}
			
			// Item 0 is the process list, and item 1 is the field map of the Sample and Request
			// data types.
			List<Object> returnSet = new ArrayList<Object>();
			returnSet.add(requestAssignedProcesses);
			returnSet.add(CspDataCacheUtils.getDataCacheManager(Arrays.asList("Sample", "Request"), dataMgmtServer, user).getFieldMap());
	
			logInfo("GetRequestStatus returning...");
			
			return new PluginResult(true, returnSet);
		}
		else
		{
			// nothing is selected as the request
			displayWarning("A request was not specified.");
		
			return new PluginResult(false);
		}
	}
	
	
	/**
	 * Calculates the overall completion percentage as the average progress of the given samples.
	 * 
	 * @param samples the sample stats maps of an assigned process
	 * @return the percent (double) value.
	 */
	private double calculateOverallProcessCompletion(List<Map<String, Object>> samples)
	{
		int totalSamples = 0;
		double pctSum = 0.0;
		double totalCompletion = 0.0;
		
		if (samples != null)
		{
			totalSamples = samples.size();
			
			for (Map<String, Object> sample : samples)
			{
				// Every map built by run sets ProgressPercent on both status branches, so this
				// cast always finds a Double there.
				pctSum += (Double) sample.get("ProgressPercent");
			}
		}
		
		if (totalSamples > 0)
		{
			// A null or empty list skips this division and returns 0.0.
			totalCompletion = (pctSum / totalSamples);
		}

		return totalCompletion;
	}
	
	
	/**
	 * Holds one ProcessWorkflow step: processName holds the WorkflowName value, alongside the step
	 * number and completion contribution. Two items are equal when both the name and the step
	 * number match.
	 */
	private class ProcessWorkflowItem
	{
		private String processName = null;
		private Number completionContribution = null;
		private Number stepNumber = null;
		
		public ProcessWorkflowItem()
		{
		}
		
		public ProcessWorkflowItem(String processName, Number stepNum, Number completionContrib)
		{
			this.processName = processName;
			this.stepNumber = stepNum;
			this.completionContribution = completionContrib;
		}
		
		@Override
		public int hashCode() 
		{
			// Combines the name and step hashes. It keeps the inherited hash only when both fields
			// are null.
			int code = super.hashCode();
			if (processName != null) {
				code = processName.hashCode();
				if (stepNumber != null) {
					code += stepNumber.hashCode();
				}
			}
			else if (stepNumber != null) {
				code = stepNumber.hashCode();
			}
			
			return code;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			boolean equal = (this == obj);
			
			if (!equal && obj instanceof ProcessWorkflowItem)
			{
				ProcessWorkflowItem item = (ProcessWorkflowItem) obj;
				equal = StringUtils.equals(this.processName, item.processName) && ObjectUtils.equals(this.stepNumber, item.stepNumber);
			}
			
			return equal;
		}
		
	}


	/**
	 * Orders items by step number, placing null items and null step numbers first. Items with
	 * equal step numbers compare as 0 whatever their names.
	 */
	private class ProcessWorkflowItemsComparator implements Comparator<ProcessWorkflowItem>
	{
		public ProcessWorkflowItemsComparator()
		{
		}
		
		@Override
	    public int compare(ProcessWorkflowItem o1, ProcessWorkflowItem o2)
		{
			// null values come first, then ordered by step number
			int result = 0;
			
			if (o1 == o2)
			{
				result = 0;
			}
			else if (o1 == null)
			{
				result = -1;
			}
			else if (o2 == null)
			{
				result = 1;
			}
			else if (o1.equals(o2))
			{
				result = 0;
			}
			else if (ObjectUtils.equals(o1.stepNumber, o2.stepNumber))
			{
				result = 0;
			}
			else if (o1.stepNumber == null)
			{
				result = -1;
			}
			else if (o2.stepNumber == null)
			{
				result = 1;
			}
			else
			{
				result = Long.compare(o1.stepNumber.longValue(), o2.stepNumber.longValue());
			}
			
			return result;
	    }
	}
	
}
