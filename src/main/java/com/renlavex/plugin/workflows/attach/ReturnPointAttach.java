/*
 * Runs when a task is submitted and sends samples back to the point they should return to.
 * getReturnPointSamples takes the samples attached to the task and reads the ReturnPoint children
 * of their AssignedProcess parents. For each sample and each process it keeps the highest-numbered
 * return point that has an attach point id. It then groups the samples and those return point
 * records by attach point id, and sets allReturningSamples. attachReturnPoints then walks every
 * active task in the workflow. It attaches samples to storage-tagged and return-point-attach
 * tasks, rewires task enablers, disables other tasks, and deletes the used return point records.
 * The two methods share the map and set fields, so run must fill them before it attaches anything.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskUsage;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.ReturnPointsAttachTag;
import com.renlavex.tags.processtracking.ReturnPointsNotDisableTag;
import com.renlavex.tags.processtracking.ReturnPointsStorageTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Submit-time plugin that groups the samples attached to the active task by the return point
 * attach point they resolve to, then routes them to the tasks tagged for those attach points.
 */
public class ReturnPointAttach
    extends DefaultGenericPlugin
{

    /**
     * Attached samples keyed by their RecordId field value, so a sample can be found again from
     * the numeric record id read inside the per-sample loop.
     */
    private Map<Object, DataRecord> sampleMap;

    /**
     * Attach point id mapped to the samples returning to it. It stays null until
     * getReturnPointSamples runs, and attachReturnPoints checks for that.
     */
    private Map<String, List<DataRecord>> returnPointSamplesMap;

    /**
     * Attach point id mapped to the ReturnPoint records chosen for its samples; attachReturnPoints
     * deletes these once the samples are attached to the matching task.
     */
    private Map<String, List<DataRecord>> returnPointRecordsMap;

    /**
     * Every sample that resolved to exactly one attach point, whether chosen by the user or the
     * only one; run skips all attaching when this is empty.
     */
    private Set<DataRecord> returnPointSamples;

    private String workflowName;

    /**
     * True only when every attached sample resolved to an attach point; while true, tasks outside
     * the return path are disabled and storage tasks become enablers.
     */
    private Boolean allReturningSamples;


    /**
     * Registers the plugin to run on task submit at the middle plugin order.
     */
    public ReturnPointAttach()
    {
        super.setTaskSubmit(true);
        super.setOrder(PluginOrder.MIDDLE.getOrder());
    }


    /**
     * Decides only by whether the attach-later key is among the task options; task status is not
     * consulted here.
     */
    @Override
    public boolean shouldRun() throws RemoteException
    {
        Task task = activeTask.getTask();
        Map<String, String> taskOptions = task.getTaskOptions();
        
        if (TagUtilities.isTaskKeyInTask(ReturnPointsAttachTag.RETURN_POINTS_ATTACH_LATER, 
                                         taskOptions))
            return true;
        else
            return false;

    }


    /**
     * Collects return point data first; when no sample resolved to an attach point, it returns a
     * default result and changes nothing.
     */
    @Override
    protected PluginResult run() throws Exception
    {
        getReturnPointSamples();
        if (returnPointSamples.size() > 0)
            return attachReturnPoints();
        else
            return new PluginResult();
    }


    /**
     * Resolves each attached sample to one attach point id and fills the shared fields, asking the
     * user when a sample has more than one choice.
     */
    private void getReturnPointSamples()
                                     throws RemoteException,
                                        ServerException,
                                        CancelException
    {
        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        SampleUtilManager sum = new SampleUtilManager(managerContext);
        // This list is indexed in step with returnPointFields below and is shrunk only after that
        // loop, so its order and size must stay intact until then.
        List<DataRecord> samples = sum.getAttachedSamples();
        sampleMap = drum.mapValueToRecord("RecordId", samples);
        returnPointSamplesMap = new HashMap<>();
        returnPointSamples = new HashSet<>();
        returnPointRecordsMap = new HashMap<>();
        workflowName = activeWorkflow.getWorkflow()
                                     .getWorkflowName();
        
        // Get all the processes for the attached samples
        List<List<DataRecord>> processes =
            dataRecordManager.getParentsOfType(samples, "AssignedProcess", user);
        
        // Get all the return points for those processes
        List<List<List<DataRecord>>> returnPointsLists =
            drum.getChildrenOfType(processes, "ReturnPoint");
        
        // Flatten the return points
        List<DataRecord> returnPoints =
            ListUtils.flattenListRemoveDuplicates(ListUtils.flattenListRemoveDuplicates(returnPointsLists));
        // Return point records keyed by RecordId, used to turn the chosen field maps back into
        // records.
        Map<Object, DataRecord> returnPointMap = drum.mapValueToRecord("RecordId", returnPoints);

        // Get the fields for the lists of return points
        List<List<List<Map<String, Object>>>> returnPointFields =
            drum.getFieldsForRecordsLists(returnPointsLists);
        
        Set<DataRecord> emailsToSend = new HashSet<DataRecord>();

        // Sorts return points by process point number, highest first
        Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>()
        {
            @Override
            public int compare(Map<String, Object> c1, Map<String, Object> c2)
            {
                // ProcessPointNumber is read as a Long, and a missing value counts as 0. The
                // result n2 - n1 sorts highest first, so numbers 3, 7 and a missing one sort as 7,
                // 3, 0.
                int n1 = c1.get("ProcessPointNumber") != null ? ((Long) c1.get("ProcessPointNumber")).intValue() : 0;
                int n2 = c2.get("ProcessPointNumber") != null ? ((Long) c2.get("ProcessPointNumber")).intValue() : 0;
                return (n2 - n1);
            }
        };

        // Position in samples, assuming returnPointFields has one entry per sample in the same
        // order, as returned from the per-sample parent lookup.
        int i = 0;
        for (List<List<Map<String, Object>>> assignedProcessList: returnPointFields)
        {
            List<Map<String, Object>> highestReturnPoints = new ArrayList<>();
            Long sampleRecordId = samples.get(i++)
                                         .getRecordId();
            
            // Get the highest return point numbers for each sample
            for (List<Map<String, Object>> returnPointList: assignedProcessList)
            {
                // Sorts this process's return point fields in place, so the first match found
                // below is the highest-numbered one.
                Collections.sort(returnPointList, comparator);
                for (Map<String, Object> returnPoint: returnPointList)
                {
                    String attachPointId = (String) returnPoint.get("AttachPointId");
                    // A return point counts only if it has a non-blank attach point id and belongs
                    // to this sample. Suppose a process has 5 with no attach point, 4 with attach
                    // point A and 2 with B: 5 is skipped, 4 is taken, and the break drops 2.
                    if (!StringUtils.isBlank(attachPointId)
                        && returnPoint.get("SampleRecordId")
                                      .equals(sampleRecordId))
                    {
                        // Get rid of return points without an attach point
                        // Get rid of lower return points
                        highestReturnPoints.add(returnPoint);

                        break;
                    }
                }
            }

            // The same chosen return points are kept twice: as one flat list and grouped by attach
            // point id. The set counts how many distinct attach points this sample can return to.
            List<DataRecord> returnPointsToAdd = new ArrayList<>();
            Map<String, List<DataRecord>> returnPointsToAddMap = new HashMap<>();
            Set<String> attachPointIds = new HashSet<>();
            for (Map<String, Object> returnPoint: highestReturnPoints)
            {
                String attachPoint = (String) returnPoint.get("AttachPointId");
                returnPointsToAdd.add(returnPointMap.get(returnPoint.get("RecordId")));
                attachPointIds.add(attachPoint);
                if (returnPointsToAddMap.containsKey(attachPoint))
                {
                    returnPointsToAddMap.get(attachPoint)
                                        .add(returnPointMap.get(returnPoint.get("RecordId")));
                }
                else
                {
                    List<DataRecord> temp = new ArrayList<>();
                    temp.add(returnPointMap.get(returnPoint.get("RecordId")));
                    returnPointsToAddMap.put(attachPoint, temp);
                }
            }

            // If there is more than one attachpoint, then allow user to choose
            // which point to return sample to and record that choice
            if (attachPointIds.size() > 1)
            {
                // With several distinct attach points the user picks one from a single-choice
                // list; a null or empty answer throws CancelException.
                @SuppressWarnings({"rawtypes","unchecked"})
                List result = clientCallback.showListDialog("There is more than one attach point available for this sample.  Please select an attach point for the reprocessed sample to return to.",
                                                            new ArrayList(attachPointIds),
                                                            false,
                                                            user);
                if (result == null || result.size() < 1)
                {
                    throw new CancelException();
                }
                String attachPointId = (String) result.get(0);
                // Only the return point records of the picked attach point are stored, so records
                // for the attach points not chosen are not deleted later.
                returnPointSamples.add(sampleMap.get(sampleRecordId));
                if (returnPointSamplesMap.containsKey(attachPointId))
                {
                    returnPointSamplesMap.get(attachPointId)
                                         .add(sampleMap.get(sampleRecordId));
                    returnPointRecordsMap.get(attachPointId)
                                         .addAll(returnPointsToAddMap.get(attachPointId));
                }
                else
                {
                    List<DataRecord> temp = new ArrayList<>();
                    temp.add(sampleMap.get(sampleRecordId));
                    List<DataRecord> temp2 = new ArrayList<>();
                    temp2.addAll(returnPointsToAddMap.get(attachPointId));
                    returnPointSamplesMap.put(attachPointId, temp);
                    returnPointRecordsMap.put(attachPointId, temp2);
                }
            }
            // If there is one attachpoint, then record the choice
            else if (attachPointIds.size() == 1)
            {
                String attachPointId = (new ArrayList<>(attachPointIds)).get(0);
                returnPointSamples.add(sampleMap.get(sampleRecordId));
                if (returnPointSamplesMap.containsKey(attachPointId))
                {
                    returnPointSamplesMap.get(attachPointId)
                                         .add(sampleMap.get(sampleRecordId));
                    returnPointRecordsMap.get(attachPointId)
                                         .addAll(returnPointsToAdd);
                }
                else
                {
                    List<DataRecord> temp = new ArrayList<>();
                    temp.add(sampleMap.get(sampleRecordId));
                    List<DataRecord> temp2 = new ArrayList<>();
                    temp2.addAll(returnPointsToAdd);
                    returnPointSamplesMap.put(attachPointId, temp);
                    returnPointRecordsMap.put(attachPointId, temp2);
                }
            }
        }

        // Check if there are any samples left without return points
        samples.removeAll(returnPointSamples);

        // If there aren't any left then flag for disabling tasks, otherwise,
        // disable only the
        // tasks that don't match the samples corresponding to the attachpoint
        if (samples.size() == 0)
        {
            allReturningSamples = true;
        }
        else
        {
            allReturningSamples = false;
        }

    }


    /**
     * Routes the grouped samples to tasks by their tags, in the order of the workflow's active
     * task list.
     */
    private PluginResult attachReturnPoints()
                                           throws RemoteException,
                                              ServerException,
                                              FilterException,
                                              AlreadyExists,
                                              NotFound,
                                              IoError,
                                              TrackerException,
                                              InvalidValue,
                                              WorkflowException,
                                              InstantiationException,
                                              IllegalAccessException
    {
        if (returnPointSamplesMap != null)
        {
            
            TaskUtilManager tum = new TaskUtilManager(managerContext);
            DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
            activeWorkflow.getWorkflow();
            List<ActiveTask> taskList = activeWorkflow.getActiveTaskList();
            // Attach point id mapped to the task usage id of a storage task that lists it. A later
            // return-point-attach task for that attach point is re-enabled by that storage task.
            Map<String, Long> enablerMap = new HashMap<String, Long>();
            Long lastTaskUsageId = null;

            // Order matters here: enablerMap only holds storage tasks already visited, and
            // allReturningSamples can turn false partway through the loop.
            for (ActiveTask task: taskList)
            {
                Map<String, String> taskOptions = task.getTask()
                                                      .getTaskOptions();
                TaskUsage taskUsage = task.getTaskUsage();
                // If the task is not returnPointAttach, then disable if all are
                // returning otherwise the workflow control plugin will take
                // care of it
                if (TagUtilities.isTaskKeyInTask(ReturnPointsStorageTag.RETURN_POINTS_STORAGE, taskOptions))
                {
                    // The storage option value is a comma-separated list of attach point ids, each
                    // trimmed before lookup.
                    String optionKey =
                        TagUtilities.getTaskOptionValue(ReturnPointsStorageTag.RETURN_POINTS_STORAGE,
                                                        taskOptions);
                    if (!StringUtils.isBlank(optionKey))
                    {
                        String[] attachPoints = optionKey.trim()
                                                         .split(",");
                        boolean disable = true;
                        for (String attachPoint: attachPoints)
                        {
                            if (returnPointSamplesMap.containsKey(attachPoint.trim()))
                            {
                                // Every listed attach point that has returning samples gets those
                                // samples attached to this storage task.
                                TaskUtilManager.attachRecordsToTask(task, returnPointSamplesMap.get(attachPoint.trim()));
                                // When all samples are returning, the storage task stays enabled
                                // and is recorded as the enabler for that attach point. If it has
                                // no enablers, the current task becomes its enabler.
                                if (allReturningSamples)
                                {
                                    Long usageId = taskUsage.getTaskUsageId();
                                    enablerMap.put(attachPoint.trim(),
                                                   usageId);
                                    disable = false;
                                    if (taskUsage.getTaskEnablerList()
                                                 .size() < 1)
                                    {
                                        taskUsage.removeAllTaskEnablers();
                                        taskUsage.addTaskEnabler(activeTask.getTaskUsageId());
                                    }
                                }
                            }
                        }
                        // A storage task is disabled only when all samples are returning and none
                        // of its listed attach points has samples.
                        if (disable && allReturningSamples)
                        {
                            tum.disableTask(task, activeWorkflow);
                        }
                    }
                }
                else
                {
                    // Untagged tasks are disabled only when all samples are returning, the task is
                    // not complete, and it is not the current task. Tasks tagged for return-point
                    // attach or not-disable are also kept.
                    if (allReturningSamples && task.getStatus() != 2
                        && activeTask.getTaskId() != task.getTaskId()
                        && !TagUtilities.isTaskKeyInTask(ReturnPointsAttachTag.RETURN_POINT_ATTACH, 
                                                         taskOptions)
                        && !TagUtilities.isTaskKeyInTask(ReturnPointsNotDisableTag.RETURN_POINTS_NOT_DISABLE,
                                                         taskOptions))
                        tum.disableTask(task, activeWorkflow);
                }
                // If the task is returnPointAttach, attach the returning samples
                // of its attach point and delete their return point records.
                if (TagUtilities.isTaskKeyInTask(ReturnPointsAttachTag.RETURN_POINT_ATTACH, 
                                                 taskOptions))
                {
                    String attachPoint = "";
                    String protocolType = "";
                    // The same option value is tried against two patterns: one yields the protocol
                    // type, the other the attach point id. When the id pattern fails, the whole
                    // trimmed value is used as the attach point.
                    Matcher attachPointIdMatcher = 
                        ReturnPointsAttachTag.RETURN_POINT_ATTACH_ATTACH_POINT_ID.getRegex()
                                                                                 .matcher(TagUtilities.getTaskOptionValue(ReturnPointsAttachTag.RETURN_POINT_ATTACH,
                                                                                                                          taskOptions));
                    Matcher createProtocolsMatcher =
                        ReturnPointsAttachTag.RETURN_POINT_ATTACH_CREATE_PROTOCOLS.getRegex()
                                                                                   .matcher(TagUtilities.getTaskOptionValue(ReturnPointsAttachTag.RETURN_POINT_ATTACH,
                                                                                                                            taskOptions));
                    if (createProtocolsMatcher.matches())
                    {
                        protocolType = createProtocolsMatcher.group(1)
                                                             .trim();
                    }
                    if (attachPointIdMatcher.matches())
                    {
                        attachPoint = attachPointIdMatcher.group(1);
                        attachPoint = attachPoint.trim();
                    }
                    else
                        attachPoint = TagUtilities.getTaskOptionValue(ReturnPointsAttachTag.RETURN_POINT_ATTACH,
                                                                      taskOptions)
                                                  .trim();
                    if (!StringUtils.isBlank(attachPoint)
                        && returnPointSamplesMap.containsKey(attachPoint))
                    {
                        // The first matching task is set back to status 0, taking the recorded
                        // storage task as its enabler if there is one. Clearing the flag stops the
                        // loop from disabling or rewiring the tasks that come after it.
                        if (allReturningSamples)
                        {
                            if (enablerMap.containsKey(attachPoint))
                            {
                                taskUsage.removeAllTaskEnablers();
                                taskUsage.addTaskEnabler(enablerMap.get(attachPoint));
                            }
                            task.setStatus(0);
                            allReturningSamples = false;
                        }
                        if (StringUtils.isNotBlank(protocolType))
                        {
                            // createProtocols here
                            DataRecord experiment = dataRecordUtils.getExperiment();
                            // Protocol creation needs the workflow's experiment record and a
                            // protocol type that exists among the system's data type names;
                            // otherwise it throws.
                            if (experiment == null)
                            {
                                throw new WorkflowException("No experiment record was found associated with this workflow");
                            }
                            String experimentType = experiment.getDataTypeName();
                            if (!dataMgmtServer.getDataTypeManager(user)
                                               .getDataTypeNameList()
                                               .contains(protocolType))
                            {
                                // The first permutation of the tag key is used only to name the
                                // option in the error text.
                                String returnPointAttachStr = (String) ReturnPointsAttachTag.RETURN_POINT_ATTACH.getPermutations()
                                                                                                                 .iterator()
                                                                                                                 .next();
                                
                                throw new WorkflowException(StringUtil.formatDisplayMessage( 
                                        "A protocol data type with a data type name of " + "\""
                                        + protocolType + "\" " + "is not defined in the system!\n\n"
                                        + "The data type name was defined using task option "
                                        + "\"" + returnPointAttachStr + "\" "
                                        + "with task option value "
                                        + "\"CREATE PROTOCOLS OF TYPE " + protocolType + "\". " 
                                        + "If the expected protocol data type is different, please " 
                                        + "redefine the PROTOCOL DATA TYPE task option value with a " 
                                        + "value of \"PROTOCOL DATA TYPE ExpectedDataTypeName\" to match an existing " 
                                        + "data type. Otherwise, please create a " + "protocol data type with a data type name of "
                                        + "\"" + protocolType + "\""
                                        + " to continue.", 70));
                            }
                            // Creates protocols of the requested type under the experiment for
                            // this attach point's samples, tied to the receiving task.
                            dataRecordUtils.createProtocols(experiment,
                                                 returnPointSamplesMap.get(attachPoint),
                                                 true,
                                                 experimentType,
                                                 protocolType,
                                                 task);
                        }
                        // Sample tracking is updated for the returning samples before they move to
                        // the receiving task.
                        TrackerManager trackerManager = new TrackerManager(managerContext);
                        trackerManager.updateSamples(returnPointSamplesMap.get(attachPoint),
                                                     activeWorkflow,
                                                     false);
                        // The samples are attached to the receiving task and their attachments are
                        // removed through the task manager. Their return point records are then
                        // deleted, so the same return cannot be applied twice.
                        TaskUtilManager.attachRecordsToTask(task, returnPointSamplesMap.get(attachPoint));
                        tum.removeTaskAttachments(DataRecordUtilManager.getRecordIds(returnPointSamplesMap.get(attachPoint)));
                        
                        // Delete original return points records
                        dataRecordUtils.deleteRecords(returnPointRecordsMap.get(attachPoint), false);
                    }
                    else if (attachPoint == null || attachPoint.equals(""))
                    {
                        // A return-point-attach task with a blank attach point only produces a
                        // warning and is left as is.
                        displayWarning("No task option value specified for task " + task.getTaskName());
                    }
                    else if (allReturningSamples && task.getStatus() != 2
                             && activeTask.getTaskId() != task.getTaskId()
                             && !TagUtilities.isTaskKeyInTask(ReturnPointsNotDisableTag.RETURN_POINTS_NOT_DISABLE,
                                                              taskOptions))
                        tum.disableTask(task, activeWorkflow);
                }
            }
        }
        // Always reports success; failures surface only as thrown exceptions.
        return new PluginResult(true);
    }

}
