/*
 * Updates process tracking for the samples of a workflow task or ELN entry tagged ENTER WORKFLOW,
 * or of a task whose long description carries the legacy UPDATE SAMPLES comment. shouldRun accepts
 * either form. run takes the legacy branch first; otherwise it reads the tag key and value,
 * derives the sample type and the new-experiment, copy-fields and keep-processes flags, gathers
 * the samples and hands them to a TrackerManager. The public runUpdate and updateSamples overloads
 * go to that same TrackerManager.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagManager;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ReturnPointManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.experimentsandprotocols.CreateProtocolsTag;
import com.renlavex.tags.processtracking.EnterWorkflowTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <b>Plugin:</b> EnterWorkflowTracking<br>
 * <b>Tag:</b> ENTER WORKFLOW<br>
 * <b>Options:</b> [Sample Type Name], COPY SAMPLE FIELDS, SKIP ASSIGNED
 * PROCESS REMOVAL<br>
 * <b>Attached Data Types:</b> Sample, Plate, Plate Well, Batch<br>
 * <b>Tag Description:</b><br>
 * &nbsp;&nbsp;[Sample Type Name] - An update is for the specific sample type of
 * the name provided. Sample(s) not matching the named Sample Type Name will not
 * be processed. If this option is not used, all samples regardless of their
 * Sample Type Name are updated.<br>
 * &nbsp;&nbsp;COPY SAMPLE FIELDS - An update copies the assigned workflow's
 * attachments, Submitted From and Category fields.<br>
 * &nbsp;&nbsp;SKIP ASSIGNED PROCESS REMOVAL - An update does not remove any
 * existing assigned processes from the samples. If neither the Sample Type Name
 * option nor the COPY SAMPLE FIELDS option are used, all assigned processes may
 * be removed from the samples when they receive Assigned Processes.<br>
 * 
 */
public class EnterWorkflowTracking extends DefaultGenericPlugin {

    /**
     * Null after the no-argument constructor until run builds one, and run replaces it on every
     * call, so the public runUpdate and updateSamples overloads need run or the context
     * constructor to have set it first.
     */
    private TrackerManager trackerManager;
    /**
     * Holds the last match of either the legacy pattern or the tag regex; run reads its groups
     * right after the call that set it, so no other match may happen in between.
     */
    Matcher matcher = null;

    /**
     * Matches, across line breaks, a description holding a comment such as <!-- UPDATE SAMPLES -->
     * or <!-- UPDATE SAMPLES AS Blood -->; group 1 captures the text after AS up to the closing '
     * -->', here Blood, and is null when there is no AS clause.
     */
    @Deprecated
    private static final Pattern UPDATE_TAG_PATTERN = Pattern.compile(
            "(?s:.*<!-- UPDATE SAMPLES (?:AS (.+?(?= -->)) )?-->.*)");

	/**
	 * Registers for task submit and experiment entry validation; trackerManager stays null here
	 * until run.
	 */
	public EnterWorkflowTracking() {
		setTaskSubmit(true);
		setExperimentEntryValidation(true);
		this.setOrder(PluginOrder.LATE.getOrder());
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	@Override
	public boolean shouldRun()
			throws RemoteException, ServerException, InstantiationException, IllegalAccessException {
		// True when the legacy comment matches, when the task options hold any ENTER WORKFLOW key,
		// or, in an ELN run with both an entry and an experiment, when the entry options hold the
		// ENTER ELN WORKFLOW key; the legacy check comes first and may set matcher.
		return matchesDeprecatedMatcher()
				|| (((activeTask != null && TagUtilities.isTaskKeyInTask(EnterWorkflowTag.class, activeTask.getTask().getTaskOptions())) || (this.experimentEntry != null && this.notebookExperiment != null
						&& TagUtilities.isExperimentEntryKeyInEntry(
								EnterWorkflowTag.ENTER_ELN_WORKFLOW,
								this.notebookExperiment.getEntryOptions(this.experimentEntry, this.user)))));
	}

	/**
	 * Builds the tracker manager right after setting the context, so an instance used as a helper
	 * can call runUpdate or updateSamples without going through run.
	 */
	public EnterWorkflowTracking(ServerPluginContext serverPluginContext) throws RemoteException {
		this.setServerPluginContext(serverPluginContext);

		trackerManager = new TrackerManager(managerContext);
	}

    private boolean matchesDeprecatedMatcher() throws RemoteException {

        // Only reads the description when a task is present and its status is not 2; otherwise
        // matcher keeps its previous value and false is returned.
        if (activeTask != null && activeTask.getStatus() != 2) {
            Task task = activeTask.getTask();
            matcher = UPDATE_TAG_PATTERN.matcher(task.getLongDesc());
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected PluginResult run() throws Throwable {

        // Create a fresh tracker manager for this run
        trackerManager = new TrackerManager(managerContext);
        String sampleType = null;

        if (matchesDeprecatedMatcher()) {
            // This is a DEPRECATED LEGACY METHOD.
            // If the old deprecated <!-- UPDATE SAMPLES --> is still used, then run the old method
			Boolean assignedProcsesDataTypeExists = managerContext.getDataMgmtServer()
					.getDataTypeManager(user)
					.getDataTypeDefinition("AssignedProcess") != null;

			if (!assignedProcsesDataTypeExists) { throw new NotFound(
					"Assigned Process DataType does not exist. "
							+ "Process Tracking May not be enabled for this workflow, "
							+ "please remove the following tags from this workflow to procede: "
							+ "UPDATE SAMPLES"); }

			// Null when the comment has no AS clause, so no sample type is passed on.
			sampleType = matcher.group(1);
			return runUpdate(sampleType);
		}

		String tagKey = null;
		String tagValue = null;
		// ELN runs read the key and value from the entry options, task runs from the task options;
		// the matching tag regex is then applied to the key found.
		if (this.isElnExecution) {
			tagKey = TagUtilities.getExperimentEntryOptionKey(EnterWorkflowTag.ENTER_ELN_WORKFLOW,
					notebookExperiment, experimentEntry, user);
			tagValue = this.notebookExperiment.getEntryOptions(this.experimentEntry, this.user).get(tagKey);

			matcher = EnterWorkflowTag.ENTER_ELN_WORKFLOW.getRegex().matcher(tagKey);
		} else {
			tagKey = TagUtilities.getTaskOptionKey(EnterWorkflowTag.ENTER_WORKFLOW, activeTask.getTask().getTaskOptions());
			tagValue = activeTask.getTask().getTaskOptions().get(tagKey);

			matcher = EnterWorkflowTag.ENTER_WORKFLOW.getRegex().matcher(tagKey);
		}

		if (!matcher.matches()) { throw new WorkflowException(
				"A regex for the " + TagManager.getTagInstance(EnterWorkflowTag.class).getTagName() + " tag does not match key: " + tagKey); }

		Boolean assignedProcsesDataTypeExists = managerContext.getDataMgmtServer().getDataTypeManager(user)
				.getDataTypeDefinition("AssignedProcess") != null;

		if (!assignedProcsesDataTypeExists) { throw new NotFound(
				"Assigned Process DataType does not exist. "
						+ "Process Tracking May not be enabled for this workflow, "
						+ "please remove the following tags from this workflow to procede: "
						+ "ENTER WORKFLOW"); }

		// True only when the key's regex has exactly one group and that group took part in the
		// match; with no group, or more than one, it is false.
		final boolean newExperiment = matcher.groupCount() == 1 && matcher.group(1) != null;
		// Copying sample fields needs both newExperiment and a value matching COPY SAMPLE FIELDS,
		// while keeping assigned processes depends only on the value.
		final boolean percolateFields = newExperiment && CreateProtocolsTag.PROTOCOLS_COPY_SAMPLE_FIELDS.matches(tagValue);
		final boolean keepAssignedProcesses = EnterWorkflowTag.SKIP_ASSIGNED_PROCESS_REMOVAL.matches(tagValue);

		// The value counts as a sample type name only when neither flag is set; a value of '
		// Blood ' gives 'Blood', and a blank value gives null.
		if (!percolateFields && !keepAssignedProcesses) {
			// This is the Sample Type Name
			sampleType = StringUtils.isBlank(tagValue) ? null : tagValue.trim();
		}

		List<DataRecord> samples = null;

		if (this.isElnExecution) {
			// ELN samples are the records of the active step; with none attached, the run passes
			// without changes.
			final Collection<RecordModel> attachedRecords = ((Step)this.exemplarContext.get(Step.ACTIVE_STEP)).getRecords();
			if ((attachedRecords == null) || attachedRecords.isEmpty())
				return new PluginResult();

			// Only the first record's data type is checked against Sample before all records are
			// converted.
			if (!"Sample".equals(attachedRecords.iterator().next().getDataTypeName()))
				throw new WorkflowException("Failed to perform process tracking on records of type '" +
						attachedRecords.iterator().next().getDataTypeName() + "'! The " +
						TagManager.getTagInstance(EnterWorkflowTag.class).getTagName() + " tag requires records of type '" +
						"Sample" + "'.");

			samples = new ArrayList<>(RecordModelUtil.getDataRecordList(attachedRecords));
		} else {
			samples = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
		}

		// Checks the number of attached samples to the experiment
		if (samples.isEmpty())
			return new PluginResult();

		// If this is ELN, automatically create appropriate return points on the Samples
		if (this.isElnExecution) new ReturnPointManager(managerContext)
				.createReturnPoints(samples, "");

		// By here ELN samples already have return points; both paths end in the private runUpdate.
		return runUpdate(sampleType, newExperiment, samples, percolateFields, keepAssignedProcesses);
	}

	/**
	 * Picks the TrackerManager overload by run mode, the notebook experiment for ELN and the
	 * active workflow otherwise, passing every derived flag.
	 */
	private PluginResult runUpdate(String sampleType, boolean newExperiment, List<DataRecord> samples,
			boolean percolateFields, boolean keepAssignedProcesses)
					throws Exception {
		return this.isElnExecution ? this.trackerManager.updateSamples(sampleType, samples, this.notebookExperiment,
				newExperiment, percolateFields, keepAssignedProcesses)
				: this.trackerManager.updateSamples(sampleType, samples, this.activeWorkflow, newExperiment,
						percolateFields, keepAssignedProcesses);
	}

    /**
     * Goes through runUpdate(String), so it also uses newExperiment true.
     */
    public PluginResult runUpdate() throws ServerException, RemoteException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        // Don't pass sampleType
        return runUpdate(null);
    }

    public PluginResult runUpdate(String sampleType) throws ServerException, RemoteException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        // Have to pass sampleType
        return runUpdate(sampleType, true);
    }

    /**
     * Works on the plugin's own dataTypeName and dataRecordList, not on a passed list, and rejects
     * any type other than Sample, Plate or Batch before updating.
     */
    public PluginResult runUpdate(String sampleType, boolean newExperiment) throws ServerException, RemoteException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        // Update process tracking using the records attached to the task.
        // Ensure we are attached to the correct type of dataRecords
        if (!Arrays.asList("Sample", "Plate", "Batch").contains(dataTypeName))
            throw new WorkflowException("ENTER WORKFLOW task option expects attached records of type 'Plate', 'Plate Well', or 'Sample'.");
        // A non-null activeWorkflow is used first; otherwise the notebook experiment is.
        return activeWorkflow != null
                ? trackerManager.updateSamples(sampleType, dataRecordList, activeWorkflow, newExperiment)
                : trackerManager.updateSamples(sampleType, dataRecordList, this.notebookExperiment, newExperiment);
    }



    /**
     * The deprecated forms pass the inputs straight to the TrackerManager overloads of the same
     * shape.
     */
    @Deprecated
    public PluginResult updateSamples(List<DataRecord> inputs) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        return trackerManager.updateSamples(inputs);
    }
    @Deprecated
    public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        return trackerManager.updateSamples(inputs, activeWorkflow);
    }


    @Deprecated
    public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
            ActiveTask taskToStartAttachingProtocolsFrom)
            throws RemoteException, ServerException, AlreadyExists,
            NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        // Passes a null sample type and newExperiment true to the five-argument form.
        return updateSamples(null, inputs, activeWorkflow, taskToStartAttachingProtocolsFrom, true);
    }

    public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow, boolean newExperiment)
            throws RemoteException, ServerException, AlreadyExists,
            NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        return trackerManager.updateSamples(null, inputs, activeWorkflow, newExperiment);
    }

    public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow, boolean newExperiment)
            throws RemoteException, ServerException, AlreadyExists,
            NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        // Supplies the current active task as the task argument of the five-argument form.
        return updateSamples(sampleType, inputs, activeWorkflow, activeTask, newExperiment);
    }

    public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
            ActiveTask taskToStartAttachingProtocolsFrom, boolean newExperiment)
            throws RemoteException, ServerException, AlreadyExists,
            NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
        return this.trackerManager.updateSamples(sampleType, inputs, activeWorkflow, newExperiment);
    }
}
