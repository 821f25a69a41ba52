/*
 * On task submit, moves a task's records into the next workflow. That workflow is named in a
 * transfer-workflow task option value, or else taken from the next step of the records' assigned
 * process. shouldRun checks for the option key and the task's status. run first finds the transfer
 * type and the target workflow, then splits the records into samples, plates and their stored
 * subsets, and drops unrelated protocols. It then creates the new active workflow and attaches
 * records to each of its tasks according to their tags. The created active workflow is cancelled
 * if sample tracking fails or any later step throws.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FullDataRecordMapPairFilter;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.experimentsandprotocols.AttachProtocolsTag;
import com.renlavex.tags.processtracking.TransferWorkflowTag;
import com.renlavex.tags.workflowcontrol.ChangeDependencyTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Determine from the transfer task option which workflow the task's records move to next
 */
public class TransferWorkflow extends DefaultGenericPlugin {
	
	/**
	 * Set by run as soon as the next workflow is created, so the failure paths can cancel it.
	 */
	private ActiveWorkflow nextActiveWorkflow;

	public TransferWorkflow() {
		// Fires on task submission at the last plugin order, after submit plugins with an earlier
		// order.
		setTaskSubmit(true);
		setOrder(PluginOrder.LAST.getOrder());
	}
	
	/**
	 * Return true if task has the transfer workflow tag and is not yet complete
	 */
	@Override
	public boolean shouldRun() throws RemoteException {
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		for (String optionKey : taskOptions.keySet()) {
			Matcher matcher = TransferWorkflowTag.TRANSFER_WORKFLOW.getRegex().matcher(optionKey);
			// Status 2 is the same value run sets on tasks tagged as complete on transfer, so an
			// already-complete task does not trigger a transfer.
			if (matcher.matches() && activeTask.getStatus() != 2) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected PluginResult run() throws Throwable {
		SapioFoundationsLicenseManager licenseManager = getManager(SapioFoundationsLicenseManager.class);
		licenseManager.checkLicense(SapioFoundationsLicense.ProcessTracking);
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		String transferType = null;
		WorkflowManager workflowManager = null;
		Workflow nextWorkflow = null;
		String nextWorkflowName = null;
		boolean foundKey = false;
		boolean error = false;
		boolean enterWorkflowTracking = false;
		boolean clearControls = false;
		List<DataRecord> transferRecords = null;

		// Single pass over the options; a second key matching the transfer pattern throws instead
		// of being ignored.
		for (String optionKey : taskOptions.keySet()) {
			Matcher matcher = TransferWorkflowTag.TRANSFER_WORKFLOW.getRegex().matcher(optionKey);
			if (matcher.matches()) {
				if (!foundKey) {
					foundKey = true;
					// Group 1 names the data type of the records to move; "Sample" is handled as
					// samples, and any other type is handled as plates further down.
					transferType = matcher.group(1);
					transferRecords = activeTask.getAttachedDataRecords(transferType, user);

					if (null == transferRecords || transferRecords.isEmpty()) {
						throw new WorkflowException("The selected task is missing records of type " + transferType + ".");
					}
					// Optional groups 2 and 3 turn on workflow tracking and control removal; the
					// groupCount check keeps group() from throwing if the pattern has fewer
					// groups.
					enterWorkflowTracking = matcher.groupCount() > 1 && matcher.group(2) != null;
					clearControls = matcher.groupCount() > 1 && matcher.group(3) != null;

					// A non-empty value is taken as a workflow name; a null or empty value falls
					// back to the assigned process below.
					nextWorkflowName = taskOptions.get(optionKey);
					boolean misformedValue = null == nextWorkflowName || nextWorkflowName.isEmpty();
					
					if (!misformedValue) {
						workflowManager = dataMgmtServer.getWorkflowManager(user);
						Long highestVersionFound = null;
						// Keeps the highest version among workflows with exactly this name, e.g.
						// versions 1, 3 and 2 give version 3.
						for (Workflow workflow : workflowManager.getWorkflowList(user)) {
							if (nextWorkflowName.equals(workflow.getWorkflowName())) {
								if (null == highestVersionFound || workflow.getVersion() > highestVersionFound) {
									nextWorkflow = workflow;
									highestVersionFound = workflow.getVersion();
								}
							}
						}
						// A name that matches no workflow is flagged here and reported as an
						// error below.
						misformedValue = null == highestVersionFound;
						error = misformedValue;
					} else {
						// The first transfer record stands in for all of them when looking up the
						// assigned process.
						DataRecord record = transferRecords.get(0);

						List<DataRecord> assignedProcessList = record.getParentsOfType("AssignedProcess", user);
						if (null != assignedProcessList && !assignedProcessList.isEmpty()) {
							DataRecord assignedProcess = assignedProcessList.get(0);
							Map<String, Object> assignedProcessValues = assignedProcess.getFields(user);
							// With a stored ProcessStepNumber of 3, currentStep is 2 and the
							// search below looks for the ProcessWorkflow with step number 3; if
							// fewer than 3 ProcessWorkflow children exist, the "last step" error
							// is thrown.
							Long currentStep = (Long) assignedProcessValues.get("ProcessStepNumber") - 1;
							String processName = (String) assignedProcessValues.get("ProcessName");
							
							// Single quotes in the name are doubled so a name with an apostrophe
							// stays one SQL string literal; only the first matching Process is
							// used.
							List<DataRecord> processList = dataRecordManager.queryDataRecords("Process", "PROCESS.PROCESSNAME = '" + StringUtils.replace(processName, "'", "''") + "'", user);
							if (null != processList && !processList.isEmpty()) {
								DataRecord process = processList.get(0);
								
								DataRecord[] processWorkflows = process.getChildrenOfType("ProcessWorkflow", user);
								if (null != processWorkflows && processWorkflows.length != 0) {
									if (processWorkflows.length < (currentStep + 1)) {
										throw new WorkflowException("Step " + currentStep + " is the last step in process " + processName + ".");
									}
									List<Map<String, Object>> processWorkflowMapList = dataRecordManager.getFieldsForRecords(Arrays.asList(processWorkflows), user);
									for (Map<String, Object> processWorkflow : processWorkflowMapList) {
										if (null != processWorkflow.get("ProcessStepNumber") && ((Long) processWorkflow.get("ProcessStepNumber")).equals(currentStep + 1)) {
											nextWorkflowName = (String) processWorkflow.get("WorkflowName");
											break;
										}
									}

									// The name stays null or empty when no ProcessWorkflow has the
									// wanted step number; the !error check in the loop below then
									// keeps equals from being called on a null name.
									if (null ==  nextWorkflowName || nextWorkflowName.isEmpty()) {
										error = true;
									}
									
									workflowManager = dataMgmtServer.getWorkflowManager(user);
									Long highestVersionFound = null;
									for (Workflow workflow : workflowManager.getWorkflowList(user)) {
										if (!error && nextWorkflowName.equals(workflow.getWorkflowName())) {
											if (null == highestVersionFound || workflow.getVersion() > highestVersionFound) {
												nextWorkflow = workflow;
												highestVersionFound = workflow.getVersion();
											}
										}
									}
								} else {
									throw new WorkflowException("Process " +  processName +  " does not have any ProcessWorkflow records defined");									
								}
							} else {
								throw new WorkflowException("Failed to locate a process named " +  processName +  ".");
							}
						} else {
							throw new WorkflowException("Records of type " + transferType + " are missing AssignedProcess records.");
						}
					}
				} else {
					throw new WorkflowException("There should not be more than one 'TRANSFER_WORKFLOW' task option per task.");
				}
			}
		}

		// error is set when no valid next workflow was found, by option value or process definition.
		if (error) {
			throw new WorkflowException("'TRANSFER WORKFLOW' task option value must be a valid workflow name");
		} else if (foundKey) {
			// From here the records are split into samples and plates, each with a stored subset
			// used by storage-transfer tasks.
			DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
			// determining sample vs plate
			String sampleDataType = "Sample";
			
			List<DataRecord> samples = null;
			List<DataRecord> storedSamples = null;
			List<DataRecord> plates = null;
			List<DataRecord> storedPlates = null;
			List<DataRecordMapPair> pairList = null;
			List<DataRecordMapPair> platePairList = null;
			
			// Sample transfer: the attached records are the samples, and their distinct parent
			// plates are derived from them.
			if (sampleDataType.equals(transferType)) {
				samples = transferRecords;
				pairList = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
				
				if(clearControls) {
					Filters.filter(pairList, new ControlsFilter());
					// Filters.filter changes pairList in place, so samples is read again after
					// controls are removed and before the stored filter narrows the same list.
					samples = DataRecordMapPair.getDataRecordList(pairList);
				}
				
				Filters.filter(pairList, new StoredFilter());
				storedSamples = DataRecordMapPair.getDataRecordList(pairList);
				
				plates = dataRecordUtils.getParentOfType(samples, "Plate");
				// The set drops duplicate parent plates and the null entry for samples with no
				// plate; list order is not kept.
				Set<DataRecord> plateSet = new HashSet<DataRecord>(plates);
				plateSet.remove(null);
				plates = new ArrayList<DataRecord>(plateSet);
				
				platePairList = DataRecordMapPair.toDataRecordMapPairList(plates, managerContext);
				Filters.filter(platePairList, new StoredFilter());
				storedPlates = DataRecordMapPair.getDataRecordList(platePairList);
			} else {
				// Plate transfer: samples are the plates' wells, after optional control removal
				// and the two library filters.
				plates = transferRecords;
				
				platePairList = DataRecordMapPair.toDataRecordMapPairList(plates, managerContext);
				Filters.filter(platePairList, new StoredFilter());
				storedPlates = DataRecordMapPair.getDataRecordList(platePairList);
				
				List<List<DataRecord>> plateWells = dataRecordManager.getChildrenOfType(plates, "PlateWell", user);
				samples = new ArrayList<>();
				for(List<DataRecord> wells : plateWells) {
					samples.addAll(wells);
				}
				pairList = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
				if(clearControls) {
					Filters.filter(pairList, new ControlsFilter());
				}
				Filters.filter(pairList, new FullDataRecordMapPairFilter());
				Filters.filter(pairList, new FailedRecMapPairFilter());
				samples = DataRecordMapPair.getDataRecordList(pairList);
				
				// No stored samples are tracked for a plate transfer; only stored plates count.
				storedSamples = Collections.emptyList();
			}
			
			TaskUtilManager taskManager = new TaskUtilManager(managerContext);
			List<DataRecord> protocols = taskManager.getPrevAttachments(true, "Protocol");
			
			List<Object> sampleIds = dataRecordManager.getValueList(samples, "SampleId", user);
			List<Object> protocolSampleIds = dataRecordManager.getValueList(protocols, "SampleId", user);
			
			// Remove any protocols that are not attached to any of the filtered samples.
			List<DataRecord> failedProtocols = new ArrayList<>();
			// Keeps a protocol when any sample id starts with its sample id, e.g. protocol id
			// "AB1" matches sample "AB1-2". A protocol with a null sample id is removed. The
			// protocol list and protocolSampleIds are read by the same index.
			for(int protocolIndex = 0; protocolIndex < protocols.size(); protocolIndex++) {
				String protocolSampleId = (String)protocolSampleIds.get(protocolIndex);
				boolean foundSampleId = false;
				for(Object sampleId : sampleIds) {
					if(protocolSampleId != null && ((String)sampleId).startsWith(protocolSampleId)) {
						foundSampleId = true;
						break;
					}
				}
				if(foundSampleId == false) {
					failedProtocols.add(protocols.get(protocolIndex));
				}
			}			
			protocols.removeAll(failedProtocols);

			
			DataRecord experiment = dataRecordUtils.getExperiment();
			// An experiment and at least one sample are both required; otherwise each missing item
			// is shown and the transfer fails.
			if (null != experiment && !samples.isEmpty()) {
				String experimentType = experiment.getDataTypeName();
				// The type of the first remaining protocol decides which tasks receive protocols.
				String protocolType = !protocols.isEmpty() ? protocols.get(0).getDataTypeName() : null;

				// Committed right away so the new workflow has an id, and nextWorkflow is read
				// back from it.
				nextActiveWorkflow = workflowManager.createActiveWorkflow(user, nextWorkflow);
				nextActiveWorkflow.commitChanges(user);
				nextWorkflow = nextActiveWorkflow.getWorkflow();
				
				// Any failure from here on cancels the new active workflow before rethrowing.
				try {
					if(enterWorkflowTracking) {
						EnterWorkflowTracking ewt = new EnterWorkflowTracking(serverPluginContext);
						PluginResult result = ewt.updateSamples(samples, nextActiveWorkflow, false);
						// A failed tracking update cancels the new workflow and returns that
						// failure result instead of throwing.
						if(!result.isPassed()) {
							nextActiveWorkflow.cancel(user);
							return result;
						}					
					}
					
					for (ActiveTask nextActiveTask : nextActiveWorkflow.getActiveTaskList()) {
						Map<String, String> nextActiveTaskOptions = nextActiveTask.getTask().getTaskOptions();
						// disable tasks tagged to be disabled on transfer
						if (TagUtilities.isTaskKeyInTask(TransferWorkflowTag.TRANSFER_DISABLE, nextActiveTaskOptions)) {
							taskManager.disableTask(nextActiveTask, nextActiveWorkflow);
							continue;
						} else if (TagUtilities.isTaskKeyInTask(TransferWorkflowTag.TRANSFER_COMPLETE, nextActiveTaskOptions)) {
							nextActiveTask.setStatus(2);
						}

						List<DataRecord> toAttach = new ArrayList<DataRecord>();
						String taskDataType = nextActiveTask.getInputDataTypeName();

						// Protocols go to a task whose input type equals the protocol type when it
						// is not force-attach, or to any task tagged to attach protocols.
						if ((!nextActiveTask.isForceAttach() && StringUtils.equals(protocolType, taskDataType))
								|| TaskUtilManager.isTagInTask(nextActiveTask, AttachProtocolsTag.class)) {
							toAttach.addAll(protocols);
						}

						if (!nextActiveTask.isForceAttach() && experimentType.equals(taskDataType)) {
							toAttach.add(experiment);
						}

						if (TagUtilities.isTaskKeyInTask(TransferWorkflowTag.STORAGE_TRANSFER, nextActiveTaskOptions)) {
							List<DataRecord> storedRecords = new ArrayList<DataRecord>();
							
							// When both sets are non-empty, stored plates replace stored samples.
							// With neither, the storage task is disabled.
							if(storedSamples.size() > 0) {
								storedRecords = storedSamples;
							}
							if(storedPlates.size() > 0) {
								storedRecords = storedPlates;
							}
							
							if (storedRecords.isEmpty()) {
								taskManager.disableTask(nextActiveTask, nextActiveWorkflow);
								continue;
							}
							toAttach.addAll(storedRecords);
						}
						
						// Each attach-transfer option names "Sample" or "Plate"; other data types
						// in the option add nothing.
						for (String optionKey : nextActiveTaskOptions.keySet()) {
							Matcher matcher = TransferWorkflowTag.ATTACH_TRANSFER.getRegex().matcher(optionKey);
							if (matcher.matches()) {
								String dataType = matcher.group(1);
								if (sampleDataType.equals(dataType)) {
									toAttach.addAll(samples);
								} else if ("Plate".equals(dataType)) {
									toAttach.addAll(plates);
								}
							}
						}
						
						TaskUtilManager.attachRecordsToTask(nextActiveTask, toAttach);
					}

					// The first permutation of each change-dependency tag is used as the option
					// key.
					taskManager.changeDependenciesWithTaskOptions(ChangeDependencyTag.TRANSFER.getPermutations().iterator().next(),
							ChangeDependencyTag.CHANGE_DEPENDENCY_OF_THIS.getPermutations().iterator().next(),
							ChangeDependencyTag.CHANGE_DEPENDENCY_TO_THIS.getPermutations().iterator().next(), nextActiveWorkflow);

					// Links the experiment and the new active workflow to each other.
					experiment.setDataField("ActiveWorkflowId", nextActiveWorkflow.getActiveWorkflowId(), user);
					nextActiveWorkflow.setRelatedRecordId(experiment.getRecordId());

					
					// Every active task of the current workflow is committed, then the new
					// workflow and active workflow are committed and the status is refreshed.
					for (ActiveTask activeTask : activeWorkflow.getActiveTaskList()) {
						activeTask.commitChanges(user);
					}
	
					nextWorkflow.commitChanges(user);
					nextActiveWorkflow.commitChanges(user);
					nextActiveWorkflow.updateStatus(user);
					
	
					// The directive hands the new active workflow to the client as the plugin
					// result.
					return new PluginResult(true, new ActiveWorkflowDirective(nextActiveWorkflow));
				} catch (Throwable t) {
					nextActiveWorkflow.cancel(user);
					throw t;
				}

			} else {
				if (null == experiment) {
					displayError("Missing experiment to transfer to next workflow.");
				}
				
				if (samples.isEmpty()) {
					displayError("Missing samples to transfer to next workflow.");
				}			
				throw new WorkflowException("Cannot transfer to next workflow without these records.");
			}
		} else {
			// Reached only when no option key matched, giving a default result.
			return new PluginResult();
		}
	}
	
	/**
	 * Removes records whose StorageLocationBarcode is null, empty or whitespace, leaving the
	 * stored ones.
	 */
	private class StoredFilter extends Filter<RecMapPair> {

		public StoredFilter() {}

		@Override
		public boolean shouldRemove(RecMapPair element) throws FilterException {
			return StringUtils.isBlank((String) element.get("StorageLocationBarcode"));
		}
		
	}
	
	/**
	 * Removes records whose IsControl field is Boolean TRUE; null or false values are kept.
	 */
	private class ControlsFilter extends Filter<RecMapPair> {

		public ControlsFilter() {}

		@Override
		public boolean shouldRemove(RecMapPair element) throws FilterException {
			return Boolean.TRUE.equals(element.get("IsControl"));
		}
		
	}
}
