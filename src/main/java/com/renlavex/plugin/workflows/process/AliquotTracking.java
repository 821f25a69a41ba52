/*
 * Runs aliquot tracking for a task or ELN entry when it is submitted, handing the gathered samples
 * to TrackerManager.processAliquots. shouldRun() decides from a tag in the task or entry options,
 * or else from a legacy marker in the task's long description. When it uses the marker, it stores
 * the matcher for run() to read. run() parses the options into return-point, attach-point,
 * split-process and skip-plate settings and collects samples from the next ELN step or from the
 * task. The deprecated processAliquots overloads fill in defaults and delegate to a new
 * TrackerManager.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.processtracking.AliquotTrackingTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * This plugin tracks aliquots of the task's samples through their assigned processes, based on an aliquot tracking tag
 * on this task or experiment entry.
 * </p>
 */
public class AliquotTracking extends DefaultGenericPlugin
{
	/**
	 * Handles ONLY aliquot tags.
	 * group 1 -- return point tag
	 * @deprecated use {@link com.renlavex.tags.processtracking.AliquotTrackingTag}
	 */
	@Deprecated
	private static final Pattern ALIQUOT_TRACKING_TAG = Pattern.compile("(?s:.*<!-- ALIQUOT TRACKING( RETURN POINT)? -->.*)");
	
	/**
	 * A new instance is created in each run(); the deprecated overloads build their own
	 * TrackerManager and never touch this field.
	 */
	private TrackerManager trackerManager;
	/**
	 * Set by shouldRun() only on the legacy description path, and read back by run() to see
	 * whether the marker had the RETURN POINT form, so shouldRun() must be called first. For
	 * example, a description containing "<!-- ALIQUOT TRACKING RETURN POINT -->" matches with
	 * group 1 set.
	 */
	private Matcher tagMatcher;
	
	/**
	 * This plugin triggers on task submission.
	 */
	public AliquotTracking() 
	{ 
		// Triggers on task submission at the middle plugin order.
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
		
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	/**
	 * Takes in a server plugin context and sets it.
	 */
	@Deprecated
	public AliquotTracking(ServerPluginContext serverPluginContext)
	{
		 // Only the context is set here; the submit trigger, order and feature id from the
		 // no-argument constructor are not applied.
		 this.setServerPluginContext(serverPluginContext);
	}
	
	/**
	 * Checks in order. A task with status 2 never runs. Next, the new-style tag decides, except
	 * that ELN executions inside an ExperimentPluginEntry are skipped. Otherwise the legacy marker
	 * must appear in the task's long description. An ELN run without a task and without the tag
	 * returns false.
	 */
	public boolean shouldRun() throws RemoteException, InstantiationException, IllegalAccessException, ServerException
	{ 
		if (activeTask != null && activeTask.getStatus() == 2)
			return false;
		if (hasTag(AliquotTrackingTag.class))
		{
			// prevent aliquot tracking tags from triggering within the experiment entry
			if (isElnExecution && experimentEntry instanceof ExperimentPluginEntry)
				return false;

			return true;
		}
		
		if (activeTask != null)
		{
			String description = activeTask.getTask().getLongDesc();
			
			if (StringUtils.isNotBlank(description))
			{
				tagMatcher = ALIQUOT_TRACKING_TAG.matcher(description);
				return tagMatcher.matches();
			}
		}
		
		return false;
	}

	protected PluginResult run() throws Throwable
	{
		boolean returnPoint = false;
		String attachPointId = null;
		boolean splitProcesses = false;
		boolean skipPlateChildSamples = false;
		
		// ELN runs read the entry's options and task runs read the task's options; the tag value
		// is looked up by tag constant for ELN runs and by tag class for task runs.
		Map<String, String> options = isElnExecution ? notebookExperiment.getEntryOptions(experimentEntry, user)
				: activeTask.getTask().getTaskOptions();
		
		String taskOptionValue = isElnExecution ? TagUtilities.getTaskOptionValue(AliquotTrackingTag.ALIQUOT_TRACKING, options)
				: TagUtilities.getTaskOptionValue(AliquotTrackingTag.class, options);

		if (StringUtils.isBlank(taskOptionValue) && this.tagMatcher != null)
		{
			// matches() reruns the full match so that group(1) can be read; group 1 is non-null
			// only for the RETURN POINT form.
			returnPoint = tagMatcher.matches() && (tagMatcher.group(1) != null);
		}
		else if (StringUtils.isNotBlank(taskOptionValue))
		{
			Matcher taskOptionMatcher = AliquotTrackingTag.ALIQUOT_TRACKING_VALUE.getRegex().matcher(taskOptionValue);
			
			// Scans every occurrence in the option value. splitProcesses latches once any match
			// has group 1. returnPoint latches on the first match with group 2, and that match's
			// group 3 becomes attachPointId. The loop stops early once both are set.
			while (taskOptionMatcher.find())
			{
				if (!splitProcesses)
					splitProcesses = taskOptionMatcher.group(1) != null;
				if(!returnPoint){
					if(returnPoint = (taskOptionMatcher.group(2) != null))
						attachPointId = taskOptionMatcher.group(3);
				}
					
				if(splitProcesses && returnPoint)
					break;
			}
			
			Matcher plateChildSamplesMatcher = AliquotTrackingTag.SKIP_PLATES_CHILD_SAMPLES.getRegex().matcher(taskOptionValue);
			// matches() requires the entire option value to match this pattern, not just a part of
			// it.
			if(plateChildSamplesMatcher.matches())
				skipPlateChildSamples = true;
		}
		
		List<DataRecord> samples;
		if(isElnExecution) 
		{
			// In ELN, samples come from the protocol step after the active one that holds Sample
			// records; with no such step the list stays empty and the check below throws.
			Step nextEntry = ((Protocol)exemplarContext.get(Protocol.ACTIVE_PROTOCOL)).getNextStep((Step)exemplarContext.get(Step.ACTIVE_STEP), "Sample");
			Collection<RecordModel> childSamples = nextEntry != null ? nextEntry.getRecords("Sample") : new ArrayList<RecordModel>();
			samples = new ArrayList<DataRecord>();
			samples.addAll(RecordModelUtil.getDataRecordList(childSamples));
		}
		else 
		{
			TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
			
			// By default samples come from TaskUtilManager.getSamplesFromTask; the skip option
			// limits them to Sample records attached directly to the task.
			if(!skipPlateChildSamples)
				samples = taskUtils.getSamplesFromTask(activeTask);
			else
				samples = activeTask.getAttachedDataRecords("Sample", user);
		}

		if (samples.isEmpty())
			throw new WorkflowException("No samples/plates/wells attached to task.");

		trackerManager = new TrackerManager(managerContext);
		// The first sample's data type name is passed as the aliquot type for the whole list.
		PluginResult result = trackerManager.processAliquots(samples, samples.get(0).getDataTypeName(), returnPoint, attachPointId, splitProcesses);

		// A failed tracker result is returned unchanged; a passing one is replaced by a plain
		// default result.
		if(!result.isPassed())
			return result;
		
		return new PluginResult();
	}
	
	/**
	 * The deprecated overloads fill in defaults of returnPoint false, attachPointId null and
	 * splitProcesses false, and each ends in the five-argument form, which builds a new
	 * TrackerManager from managerContext.
	 */
	@Deprecated
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType) throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue
	{
		return processAliquots(aliquots, aliquotType, false);
	}

	@Deprecated
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint) throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue
	{
		return processAliquots(aliquots, aliquotType, returnPoint, null);
	}

	@Deprecated
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint, boolean splitProcesses) throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue
	{
		return processAliquots(aliquots, aliquotType, returnPoint, null, splitProcesses);
	}

	@Deprecated
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint, String attachPointId) throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue
	{ 
		return processAliquots(aliquots, aliquotType, returnPoint, attachPointId, false);
	}
	
	@Deprecated
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint, String attachPointId, boolean splitProcesses) throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue
	{
		return new TrackerManager(managerContext).processAliquots(aliquots, aliquotType, returnPoint, attachPointId, splitProcesses);
	}
}
