/*
 * On task submit, updates the parent samples of the attached sample receipts and their assigned
 * processes from each receipt's received or rejected value. It then refreshes plate statuses,
 * marks later receiving-storage tasks and emails one summary per request to a configured list.
 * Receipts, samples, per-sample process lists, workflow slices, plates and requests are held in
 * parallel lists aligned by index, so any removal must be made in every list at the same position.
 * Sample and process fields are written before the plates are updated and before the sample fields
 * are re-read for the emails.
 */
package com.renlavex.plugin.workflows.receiving;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailException;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.receiving.FinishReceivingTag;
import com.renlavex.tags.receiving.ReceivingStorageTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FinishReceivingSubmit extends DefaultGenericPlugin
{
  /**
   * Marker that can appear in the task's long description as an alternative to the task-option
   * tag.
   */
  static final String FINISH_RECEIVING_TAG = "<!-- FINISH RECEIVING -->";

  public FinishReceivingSubmit()
  {
    setTaskSubmit(true);
    setOrder(PluginOrder.EARLY.getOrder());
    setPluginFeatureId(SapioFoundationsLicense.SampleCreation.getLicenseName());
  }

  @Override
  protected boolean shouldRun() throws Exception
  {
    if (activeTask.getStatus() == 2)
    {
      return false;
    }

    // Check task for our tag
    Task task = activeTask.getTask();

    // The plugin runs when either the FINISH_RECEIVING task option or the marker text in the long
    // description is present.
    return (TagUtilities.isTaskKeyInTask(FinishReceivingTag.FINISH_RECEIVING, task.getTaskOptions())
        || task.getLongDesc().contains(FINISH_RECEIVING_TAG));
  }

  @Override
  protected PluginResult run() throws Exception
  {
    // Attachments must be SampleReceipt records; otherwise the submit fails before any record is
    // changed.
    if (!"SampleReceipt".equals(dataTypeName))
    {
      throw new WorkflowException("Finish receiving tag expects sample receipt attachments.");
    }
    DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
    TrackerManager trackerManager = new TrackerManager(managerContext);

    // Copied into an ArrayList so that entries can be removed in step with the samples below.
    List<DataRecord> sampleReceipts = new ArrayList<>(activeTask.getAttachedDataRecords(user));
    List<DataRecord> samples = dataRecordUtils.getParentOfType(sampleReceipts, "Sample");
    // Receipts with no Sample parent give null entries; each is removed together with its receipt
    // so receipts and samples stay aligned.
    for (int index = samples.size() - 1; index >= 0; index--)
    {
      if (samples.get(index) == null)
      {
        samples.remove(index);
        sampleReceipts.remove(index);
      }
    }

    // One list of AssignedProcess parents for each sample, in sample order.
    List<List<DataRecord>> assignedProcessLists =
        dataRecordManager.getParentsOfType(samples, "AssignedProcess", user);
    // Flattened so that first workflows are fetched in a single call; the result is sliced back
    // per sample below.
    List<DataRecord> flattenedAssignedProcessList = new ArrayList<DataRecord>();
    for (List<DataRecord> assignedprocessList : assignedProcessLists)
    {
      flattenedAssignedProcessList.addAll(assignedprocessList);
    }
    // The slicing below relies on this list having one entry per flattened process, in the same
    // order.
    List<String> firstWorkflowList = trackerManager
        .getFirstWorkflows(dataRecordManager.getFieldsForRecords(flattenedAssignedProcessList, user));
    int startIndex = 0;
    int endIndex = 0;
    List<List<String>> firstWorkflowLists = new ArrayList<List<String>>();
    for (int index = 0; index < samples.size(); index++)
    {
      int size = assignedProcessLists.get(index).size();
      // With process counts 2, 0 and 3, the slices are [0,2), [2,2) and [2,5). Each slice is a
      // subList view, so the set calls below write through to firstWorkflowList.
      endIndex = startIndex + size;
      firstWorkflowLists.add(firstWorkflowList.subList(startIndex, endIndex));
      startIndex = endIndex;
    }

    List<Object> sampleStartingStatuses =
        dataRecordManager.getValueList(samples, "ExemplarSampleStatus", user);
    List<Map<String, Object>> receiptMaps = dataRecordManager.getFieldsForRecords(sampleReceipts, user);
    List<Map<String, Object>> sampleMaps = new ArrayList<>(samples.size());
    List<DataRecord> assignedProcesses = new ArrayList<DataRecord>(samples.size());
    List<Map<String, Object>> processMaps = new ArrayList<Map<String, Object>>(samples.size());
    Map<Object, Object> sampleIdToRejectionReason = new HashMap<Object, Object>();
    for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++)
    {
      Map<String, Object> sampleFields = new HashMap<>(2);
      Map<String, Object> receiptFields = receiptMaps.get(sampleIndex);
      ReceiptStatus receiptStatus =
          ReceiptStatus.getReceiptStatus(receiptFields.get("SampleReceivedRejected"));
      String sampleStatus = (String) sampleStartingStatuses.get(sampleIndex);
      // True only for a received sample with at least one process; its processes then get
      // ProcessStepNumber 1.
      boolean stepNumber = false;
      List<String> processStatuses = firstWorkflowLists.get(sampleIndex);

      if (receiptStatus == ReceiptStatus.SAMPLE_RECEIVED)
      {
        // A received sample that was Logged becomes Available; any other starting status becomes
        // Received.
        if ("Logged".equals(sampleStatus))
        {
          sampleStatus = "Available";
        }
        else
        {
          sampleStatus = "Received";
        }

        // Each process status is replaced in place, so the process loop below reads the new value.
        // A blank workflow name falls back to the sample status. The sample status is then derived
        // from the distinct set, e.g. workflows "A" and "" on a Received sample give {"Ready for -
        // A", "Received"}.
        if (processStatuses != null && !processStatuses.isEmpty())
        {
          Set<String> statuses = new HashSet<>();
          for (int processIndex = 0; processIndex < processStatuses.size(); processIndex++)
          {
            String workflow = processStatuses.get(processIndex);
            String processStatus;
            if (!StringUtils.isBlank(workflow))
            {
              processStatus = "Ready for - " + workflow;
            }
            else
            {
              processStatus = sampleStatus;
            }
            statuses.add(processStatus);
            processStatuses.set(processIndex, processStatus);
          }
          sampleStatus = TrackerManager.getStatus(statuses);

          stepNumber = true;
        }
      }
      else if (receiptStatus == ReceiptStatus.SAMPLE_REJECTED)
      {
        sampleStatus = "Rejected";
        // Reasons are keyed by the receipt's SampleId and looked up later by the sample's SampleId
        // field when the email text is built.
        sampleIdToRejectionReason.put(receiptFields.get("SampleId"),
            receiptFields.get("RejectionReason"));

        // If we have a process, we want to change its status for tracking purposes as well
        if (processStatuses != null && !processStatuses.isEmpty())
        {
          for (int processIndex = 0; processIndex < processStatuses.size(); processIndex++)
          {
            processStatuses.set(processIndex, sampleStatus);
          }
        }
      }

      // Processes and their field maps are appended in the same order so that setFieldsForRecords
      // pairs them correctly. For any other receipt status, only an empty map is added.
      List<DataRecord> processList = assignedProcessLists.get(sampleIndex);
      if (processList != null && !processList.isEmpty())
      {
        for (int processIndex = 0; processIndex < processList.size(); processIndex++)
        {
          DataRecord assignedProcess = processList.get(processIndex);
          // The slice for this sample has the same size as its process list, so indexes match.
          String processStatus = processStatuses.get(processIndex);
          assignedProcesses.add(assignedProcess);
          Map<String, Object> processFields = new HashMap<String, Object>(2);
          if (receiptStatus == ReceiptStatus.SAMPLE_RECEIVED
              || receiptStatus == ReceiptStatus.SAMPLE_REJECTED)
          {
            processFields.put("Status", processStatus);
          }
          if (stepNumber)
          {
            processFields.put("ProcessStepNumber", 1L);
          }
          processMaps.add(processFields);
        }
      }

      // Volume is copied only when the receipt has one.
      Number volume = (Number) receiptFields.get("Volume");
      if (volume != null)
      {
        sampleFields.put("Volume", volume.doubleValue());
      }

      // For receipts neither received nor rejected, this writes back the starting status
      // unchanged.
      sampleFields.put("ExemplarSampleStatus", sampleStatus);
      sampleMaps.add(sampleFields);
    }

    dataRecordManager.setFieldsForRecords(samples, sampleMaps, user);
    dataRecordManager.setFieldsForRecords(assignedProcesses, processMaps, user);

    List<DataRecord> samplePlates = dataRecordUtils.getParentOfType(samples, "Plate");
    // The set merges plates shared by several samples and drops null entries for samples that have
    // no plate.
    Set<DataRecord> plateSet = new HashSet<>(samplePlates);
    plateSet.remove(null);
    List<DataRecord> plates = new ArrayList<>(plateSet);
    trackerManager.updatePlateStatus(plates);

    // Aligned with samples by index; a null entry means the sample has no direct Request parent.
    List<DataRecord> requests = dataRecordUtils.getParentOfType(samples, "Request");

    List<DataRecord> orphanSamples = new ArrayList<>();
    for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++)
    {
      // Fallback: use the first Request parent of the sample's plate. A sample found under neither
      // is treated as an orphan.
      DataRecord request = requests.get(sampleIndex);
      if (request == null)
      {
        DataRecord samplePlate = samplePlates.get(sampleIndex);
        if (samplePlate != null)
        {
          List<DataRecord> requestList = samplePlate.getParentsOfType("Request", user);
          if (!requestList.isEmpty())
          {
            requests.set(sampleIndex, request = requestList.get(0));
          }
        }

        if (request == null)
        {
          orphanSamples.add(samples.get(sampleIndex));
        }
      }
    }

    // Each null still left in requests belongs to exactly one orphan sample, so removing both
    // keeps requests and samples aligned.
    requests.removeAll(Arrays.asList((DataRecord) null));
    samples.removeAll(orphanSamples);

    List<Object> requestIds = dataRecordManager.getValueList(requests, "RequestId", user);
    // Re-read after the earlier write so that the emails show the new statuses, along with
    // SampleId and OtherSampleId.
    sampleMaps = dataRecordManager.getFieldsForRecords(samples, user);

    // Each value list holds the RequestId at index 0, added by the first sample of that request,
    // followed by sample field maps.
    Map<DataRecord, List<Object>> requestsToSampleMaps = new HashMap<DataRecord, List<Object>>();
    for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++)
    {
      DataRecord request = requests.get(sampleIndex);
      List<Object> requestSamples = requestsToSampleMaps.get(request);
      if (requestSamples == null)
      {
        requestsToSampleMaps.put(request, requestSamples = new LinkedList<>());
        requestSamples.add(requestIds.get(sampleIndex));
      }
      requestSamples.add(sampleMaps.get(sampleIndex));
    }

    // Orphan samples are grouped under a null key with a null id, which produces the plain
    // "Samples received" subject.
    List<Object> requestSamples = new LinkedList<>();
    if (!orphanSamples.isEmpty())
    {
      requestSamples.add(null);
      requestSamples.addAll(dataRecordManager.getFieldsForRecords(orphanSamples, user));
      requestsToSampleMaps.put(null, requestSamples);
    }

    ActiveTask nextTask = activeTask;
    // Walks every later task in the workflow and sets status 4 on each one carrying the
    // receiving-storage option.
    while ((nextTask = activeWorkflow.getNext(nextTask)) != null)
    {
      if (TagUtilities.isTaskKeyInTask(ReceivingStorageTag.RECEIVING_STORAGE,
          nextTask.getTask().getTaskOptions()))
      {
        nextTask.setStatus(4);
      }
    }
    // Send email to users when a receiving step is completed
    MailManager mailManager;
    // If the mail manager cannot be created, the error is logged and the submit still succeeds;
    // the record updates made above stand.
    try
    {
      mailManager = new MailManager(managerContext);
    }
    catch (MailException e)
    {
      logError(e);
      return new PluginResult();
    }

    List<String> recipients = new ExemplarConfig(managerContext).getSampleReceivingEmailList();
    // With no configured recipients, no emails are built or sent.
    if (recipients == null || recipients.size() == 0)
    {
      // Nobody to send emails to
      return new PluginResult();
    }

    String receiver = user.getFullName();
    List<Email> emails = new ArrayList<>(requestsToSampleMaps.size());
    for (DataRecord request : requestsToSampleMaps.keySet())
    {
      // Create an email per request
      List<Object> sampleMapList = requestsToSampleMaps.get(request);
      // Removing the id placeholder leaves only the sample maps in the list.
      String requestId = (String) sampleMapList.remove(0);

      String subject = "";
      if (requestId == null)
      {
        subject = "Samples received";
      }
      else
      {
        subject = "Samples received from request '" + requestId + "'";
      }
      // The receiver's name is appended only when it is not blank.
      if (receiver != null && !receiver.trim().isEmpty())
      {
        subject += " by " + receiver;
      }

      List<String> accepted = new ArrayList<>();
      List<String> rejected = new ArrayList<>();
      for (Object objectMap : sampleMapList)
      {
        Map<String, Object> sampleFields = (Map<String, Object>) objectMap;
        String sampleStatus = (String) sampleFields.get("ExemplarSampleStatus");
        // Rejected lines take the form "SampleId[: OtherSampleId][ - reason]", e.g. "S1: X9 -
        // leaked", or "S1" when both optional parts are blank.
        if ("Rejected".equals(sampleStatus))
        {
          String rejectedReason =
              (String) sampleIdToRejectionReason.get(sampleFields.get("SampleId"));
          if (StringUtils.isBlank((String) sampleFields.get("OtherSampleId")))
          {
            if (StringUtils.isNotBlank(rejectedReason))
            {
              rejected.add(sampleFields.get("SampleId") + " - " + rejectedReason);
            }
            else
            {
              rejected.add((String) sampleFields.get("SampleId"));
            }
          }
          else
          {
            if (StringUtils.isNotBlank(rejectedReason))
            {
              rejected.add(sampleFields.get("SampleId") + ": "
                  + sampleFields.get("OtherSampleId") + " - " + rejectedReason);
            }
            else
            {
              rejected.add(
                  sampleFields.get("SampleId") + ": " + sampleFields.get("OtherSampleId"));
            }
          }
        }
        else
        {
          // Every status other than Rejected counts as accepted.
          if (StringUtils.isBlank((String) sampleFields.get("OtherSampleId")))
          {
            accepted.add((String) sampleFields.get("SampleId"));
          }
          else
          {
            accepted.add(
                sampleFields.get("SampleId") + ": " + sampleFields.get("OtherSampleId"));
          }
        }
      }

      // The body uses CRLF line breaks and includes each section only when it is non-empty,
      // followed by a fixed closing line.
      StringBuilder emailBody = new StringBuilder();
      if (!accepted.isEmpty())
      {
        emailBody.append("The following samples were accepted:\r\n");
        for (String sampleId : accepted)
        {
          emailBody.append(sampleId).append("\r\n");
        }
        emailBody.append("\r\n");
      }
      if (!rejected.isEmpty())
      {
        emailBody.append("The following samples were rejected:\r\n");
        for (String sampleId : rejected)
        {
          emailBody.append(sampleId).append("\r\n");
        }
        emailBody.append("\r\n");
      }
      emailBody.append("Sapio LIMS");

      String userEmail = user.getEmailAddress();
      // A blank sender address is passed as null.
      if (StringUtils.isBlank(userEmail))
      {
        userEmail = null;
      }

      // All emails are prepared in this loop before any is sent, so an exception during
      // preparation means none go out.
      emails.add(
          mailManager.prepareEmail(recipients, userEmail, subject, emailBody.toString(), null,
              null));
    }

    if (emails != null)
    {
      for (Email email : emails)
      {
        email.send();
      }
    }

    return new PluginResult();
  }
}
