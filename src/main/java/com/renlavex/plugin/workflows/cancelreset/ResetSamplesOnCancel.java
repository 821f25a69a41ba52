package com.renlavex.plugin.workflows.cancelreset;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.sqlbuilder.Column;
import com.renlavex.api.sqlbuilder.Expression;
import com.renlavex.api.sqlbuilder.SqlBuilder;
import com.renlavex.api.sqlbuilder.Table;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioclientpluginutils.tags.workqueue.AttachToTaskFromWorkqueueTag;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.ResetSamplesOnCancelTag;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin to reset the samples of a workflow that was canceled. In each assigned process added in the workflow,
 * the assigned process/parent sample should be reset to the ready for state. Samples added in as aliquots/pools
 * should be removed.
 */
public class ResetSamplesOnCancel extends DefaultGenericPlugin
{

	private final static String IN_PROCESS = "In Process - ";
	private final static String READY_FOR = "Ready for - ";

	private RecordModelManager recMan;
	private RecordModelInstanceManager instMan;
	private RecordModelRelationshipManager relationshipMan;
	private RecordModelExemplarAncestorManager ancestorMan;

	public ResetSamplesOnCancel()
	{
		// Makes the plugin react to workflow status changes, so shouldRun is checked when a
		// workflow is canceled.
		setWorkflowStatusChange(true);
	}

	@Override
	protected boolean shouldRun() throws Throwable
	{
		boolean shouldRun = false;
		// workflow was canceled
		if (activeWorkflow.getStatus() == 4)
		{
			// The tag may be placed either in the workflow's long description or in its options.
			shouldRun = ResetSamplesOnCancelTag.RESET_SAMPLES_ON_CANCEL.matches(activeWorkflow.getWorkflow().getLongDesc())
					|| TagUtilities.isWorkflowKeyInWorkflow(ResetSamplesOnCancelTag.RESET_SAMPLES_ON_CANCEL,
							activeWorkflow.getWorkflow().getWorkflowOptions());
			// Not once a POINT OF NO RETURN option on an active task is PASSED.
			for (ActiveTask task : activeWorkflow.getActiveTaskList())
			{
				for (Map.Entry<String, String> taskOption : task.getTask().getTaskOptions().entrySet())
				{
					shouldRun &= !("PASSED".equals(taskOption.getValue()) && ResetSamplesOnCancelTag.POINT_OF_NO_RETURN.matches(taskOption.getKey()));
				}
			}
		}

		return shouldRun;
	}

	@Override
	protected PluginResult run() throws Throwable
	{
		recMan = getManager(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		relationshipMan = recMan.getRelationshipManager();
		ancestorMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
		ActiveTask workQueueActiveTask = null;
		// The first task with an option key matching the attach-from-workqueue tag is used. The
		// labeled break leaves both loops at once.
		outerloop: for (ActiveTask checkActiveTask : activeWorkflow.getActiveTaskList())
		{
			for (Map.Entry<String, String> taskOp : checkActiveTask.getTask().getTaskOptions().entrySet())
			{
				String key = taskOp.getKey();
				Matcher matcher = AttachToTaskFromWorkqueueTag.ATTACH_TO_TASK_FROM_WORKQUEUE.getRegex().matcher(key);
				if (StringUtils.isNotBlank(key) && matcher.matches())
				{
					workQueueActiveTask = checkActiveTask;
					break outerloop;
				}
			}
		}

		if (workQueueActiveTask == null)
		{
			logError("No ATTACH TO THIS TASK task was found.");
			return failure();
		}

		TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
		List<DataRecord> sampleRecs = taskUtilManager.getSamplesFromTask(workQueueActiveTask);
		// Having no samples counts as success; nothing is changed or committed.
		if (sampleRecs.isEmpty())
		{
			logInfo("No attach samples were found from the task with the ATTACH TO THIS TASK tag.");
			return new PluginResult(true);
		}

		String workflowName = activeWorkflow.getWorkflow().getWorkflowName();

		Multimap<String, DataRecord> recsAddedByDT = getDataRecordsAddedFromAuditLogForTask();
		// The records found in the audit log are registered with the instance manager so they can
		// be wrapped as models and later deleted.
		List<RecordModel> modelsAdded = instMan.addExistingRecords(recsAddedByDT.values());
		// Add the samples added in as aliquots/pools back to the manager.
		List<SampleModel> samplesAdded = instMan
				.wrapList(
						modelsAdded.stream()
								.filter(model -> model.getDataTypeName().equals("Sample"))
								.collect(Collectors.toList()),
						SampleModel.class);
		List<SampleModel> sampleStartedWith = instMan.addExistingRecordsOfType(sampleRecs, SampleModel.class);
		// Combine all samples that are in the workflow. (samples that started with and ones that were added in as
		// aliquots/pools).
		ArrayList<SampleModel> allSamplesInWorkflow = new ArrayList<>(sampleStartedWith);
		allSamplesInWorkflow.addAll(samplesAdded);

		// Get the assigned process associated with the samples in the workflow
		relationshipMan.loadParents(allSamplesInWorkflow, AssignedProcessModel.class);
		// Collect all assigned processes for all samples
		Set<AssignedProcessModel> assignedProcesses = allSamplesInWorkflow.stream()
				.map(sample -> sample.get(Parents.ofType(AssignedProcessModel.class)))
				.flatMap(l -> l.stream()).collect(Collectors.toSet());

		// Get all samples ancestors of the samples in the workflow
		ancestorMan.loadAncestors(allSamplesInWorkflow, SampleModel.class);
		// Get all samples for each assigned process
		relationshipMan.loadChildren(assignedProcesses, SampleModel.class);

		// sample in the workflow --> assigned processes associated with it
		Map<SampleModel, Set<AssignedProcessModel>> sampleToCancelToOriginalAPs = allSamplesInWorkflow.stream()
				.collect(
						Collectors.toMap(sampleToCancel -> sampleToCancel,
								sampleToCancel -> new HashSet<>(sampleToCancel.get(
										Parents.ofType(AssignedProcessModel.class)))));

		// Get the samples that the assigned processes came from.
		List<Object> originSampleRecIds = assignedProcesses.stream()
				.map(AssignedProcessModel::getSampleRecordId)
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		// The origin samples are fetched by their distinct record ids, and assigned processes
		// without an id are left out. A missing record shows up later as a null map lookup.
		List<SampleModel> originSamples = instMan
				.addExistingRecordsOfType(dataRecordManager.queryDataRecords("Sample",
						"RecordId",
						originSampleRecIds,
						user), SampleModel.class);
		// Map the origin samples by their record ids.
		Map<Long, SampleModel> originSamplesByRecordId = RecordModelUtil.mapRecordsByFieldValue(originSamples,
				"RecordId");
		// For each origin sample get all descendants of the origin sample (if there is any other assigned processes on
		// sample)
		ancestorMan.loadDescendants(originSamples, SampleModel.class);

		// The statuses take the form "In Process - " or "Ready for - " followed by the workflow
		// name. For a workflow named "Library Prep" the first is "In Process - Library Prep".
		String inProcessStatus = IN_PROCESS + workflowName;
		String readyProcessStatus = READY_FOR + workflowName;

		// For each sample get the assigned process that is associated and should be reset.
		// If assigned process was not yet worked on, then it might have an assigned sample that will be removed IE:Pool
		// etc..
		for (SampleModel sampleToCancel : allSamplesInWorkflow)
		{
			// The lookup never returns null, because the map was built from the same list.
			// Collectors.toMap throws IllegalStateException if a sample appears twice in
			// allSamplesInWorkflow.
			for (AssignedProcessModel ap : sampleToCancelToOriginalAPs.get(sampleToCancel))
			{
				// Only reset assigned processes that are in process or ready for this workflow.
				if (inProcessStatus.equals(ap.getStatus())
						|| readyProcessStatus.equals(ap.getStatus()))
				{
					// Skip assigned processes that have no origin sample.
					Long originSampleRecId = ap.getSampleRecordId();
					// Only this assigned process is left unchanged; the other assigned processes
					// and samples are still processed.
					if (originSampleRecId == null)
					{
						logError(
								"Assigned process has no origin sample. Cannot cancel changes made to assigned process with RecordId = "
										+ ap.getRecordId());
						continue;
					}

					// find the original sample associated with this assigned process
					SampleModel originSample = originSamplesByRecordId.get(originSampleRecId);
					// A RecordId that is set but was not loaded by the query rolls back the whole
					// cancel. A null id only skips this assigned process.
					if (originSample == null)
					{
						logError(
								"Cannot cancel workflow when assigned process have missing origin sample record id for assigned process RecordId = "
										+ ap.getRecordId());
						return failure();
					}

					// Get all ancestors (or the sample itself if a starting sample) of the current sample
					// (sampleToCancel)
					Collection<SampleModel> allAncestorsOfCurrentSampleIncludingThis = new ArrayList<>(
							sampleToCancel.get(ExemplarAncestors.ofType(SampleModel.class)));
					allAncestorsOfCurrentSampleIncludingThis.add(sampleToCancel);
					// The origin sample should be in sampleStartedWith or samples that was created in the workflow by
					// splitting etc.

					// Find a descendant sample of the origin sample that exists in the workflow.
					// The set that we compare it to is all ancestors of sampleToCancel + sampleToCancel itself.
					// This set should always be only one
					Collection<SampleModel> allDescendantsOfOriginSample = new ArrayList<>(
							originSample.get(ExemplarDescendants.ofType(SampleModel.class)));
					allDescendantsOfOriginSample.add(originSample);
					// Any of the descendants of the origin sample that are a part of the workflow can be assigned to the
					// current assigned process.
					SampleModel theSampleForAP = allDescendantsOfOriginSample.stream()
							.filter(sampleStartedWith::contains)
							.filter(allAncestorsOfCurrentSampleIncludingThis::contains)
							.findFirst()
							.orElse(null);

					// With no starting sample on the path between the origin and this sample, the
					// assigned process cannot be re-pointed, so every change is rolled back.
					if (theSampleForAP == null)
					{
						logError(
								"Cannot cancel workflow when assigned process's origin sample has no path to any samples in the current workflow. Assigned Process Record Id = "
										+ ap.getRecordId() + ", Original Sample Record Id = "
										+ originSample.getRecordId());
						return failure();
					}

					// Clear all assigned processes children and set the edited sample as the new child.
					ap.get(Children.ofType(SampleModel.class)).clear();
					ap.add(Child.ref(theSampleForAP));

					// Set the status to READY FOR
					ap.setStatus(READY_FOR + workflowName);
					ap.setReprocessing(true);
				}
			}
		}

		// Set the sample status based on its assigned process statuses
		relationshipMan.loadParents(sampleStartedWith, AssignedProcessModel.class);
		// Only the starting samples get a new status, because the samples added during the
		// workflow are deleted below. The parents are reloaded so the statuses reflect the reset
		// assigned processes.
		for (SampleModel sample : sampleStartedWith)
		{
			Collection<AssignedProcessModel> assignedProcessesForSample = sample
					.get(Parents.ofType(AssignedProcessModel.class));

			// A sample with no assigned process keeps its current status and does not fail the
			// cancel.
			if (assignedProcessesForSample.isEmpty())
			{
				logError("Error evaluating sample " + sample.getDataRecordName()
						+ ".  Sample does not have any assigned processes");
				continue;
			}

			// Blank statuses are dropped before the sample status is derived from the rest.
			Set<String> statusesFromAPsForSample = assignedProcessesForSample.stream()
					.map(AssignedProcessModel::getStatus)
					.filter(status -> !StringUtils.isBlank(status))
					.collect(Collectors.toSet());

			String sampleStatus = TrackerManager.getStatus(statusesFromAPsForSample);
			sample.setExemplarSampleStatus(sampleStatus);
		}
		// Delete all records added during the workflow (aliquots/pools)
		if (!modelsAdded.isEmpty())
		{
			logInfo("Deleting " + modelsAdded.size() + " samples created as aliquots or pools.");
			modelsAdded.forEach(model -> model.delete());
		}

		return success();
	}

	public PluginResult failure() throws RemoteException, ServerException
	{
		// Both the record model manager and the data record manager are rolled back, so nothing
		// from this run is stored.
		recMan.rollback();
		dataRecordManager.rollbackChanges(user);
		logError("Error occurred while canceling active workflow " + activeWorkflow.getActiveWorkflowName()
				+ ". All changes have been rolled back.");
		return new PluginResult(false);
	}

	public PluginResult success() throws RemoteException, IoError, NotFound, ServerException, AlreadyExists
	{
		// Model changes are stored before the commit so the commit includes them.
		recMan.storeChanges();
		dataRecordManager.storeAndCommit("Samples status changed.  Should be ready for reprocessing", null, user);
		return new PluginResult(true);
	}

	/**
	 * Build a map of data types to the data records that were inserted during this active workflow,
	 * based on the audit log.
	 */
	public Multimap<String, DataRecord> getDataRecordsAddedFromAuditLogForTask()
			throws RemoteException, ServerException, NotFound, IoError
	{
		Table auditLogTable = new Table("AuditLog");
		Column userCommentCol = new Column(auditLogTable, "UserComment");
		Column eventTypeCol = new Column(auditLogTable, "EventType");
		Column recordIdCol = new Column(auditLogTable, "RecordId");
		Column dataTypeNameCol = new Column(auditLogTable, "DataTypeName");

		// Picks out audit rows filtered on EventType 0 whose comment starts with this active
		// workflow's id in parentheses and later holds "->(" and ")". For id 42 the pattern is
		// "(42)%->(%)%". The closing parenthesis after the id keeps rows for workflow 420 from
		// matching.
		Expression expr = eventTypeCol
				.equalTo(0)
				.and(userCommentCol // UserComment matches (xxxx)->(
						.like("(" + activeWorkflow.getActiveWorkflowId() + ")%->(%)%"));

		SqlBuilder sqlBuilder = new SqlBuilder();
		// Grouping leaves one row per record and data type, however many audit entries a record
		// has. The HashMultimap below also drops repeated ids.
		sqlBuilder.select(recordIdCol, dataTypeNameCol).from(auditLogTable).where(expr)
				.groupBy(recordIdCol, dataTypeNameCol);

		List<Map<Column, Object>> fieldMapList = dataRecordManager.queryDatabase(sqlBuilder, user);

		Multimap<String, Long> dataTypeToRecordIds = HashMultimap.create();
		for (Map<Column, Object> fieldMap : fieldMapList)
		{
			String dataTypeName = (String)fieldMap.get(dataTypeNameCol);
			Object recordIdColResult = fieldMap.get(recordIdCol);
			Long recordId = null;
			// The database may hand back the numeric RecordId as a BigDecimal or as a Long, so
			// both are accepted. Any other type fails the cast below with a ClassCastException.
			if (recordIdColResult instanceof BigDecimal)
			{
				recordId = ((BigDecimal)recordIdColResult).longValue();
			}
			else
			{
				recordId = (Long)fieldMap.get(recordIdCol);
			}
			dataTypeToRecordIds.put(dataTypeName, recordId);
		}

		Multimap<String, DataRecord> dataTypeToRecords = ArrayListMultimap.create();
		for (String dtName: dataTypeToRecordIds.keySet())
		{
			List<Object> recordIds = dataTypeToRecordIds.get(dtName).stream()
					.map(id -> (Object)id)
					.collect(Collectors.toList());
			List<DataRecord> recs = dataRecordManager.queryDataRecords(dtName, "RecordId", recordIds, user);
			dataTypeToRecords.putAll(dtName, recs);
		}

		return dataTypeToRecords;
	}

}
