/*
 * Creates a SampleReceipt child for each eligible sample when a receiving task or ELN entry is
 * submitted, then passes the results to a later step. shouldRun checks whether the task or entry
 * carries the initiate-receiving marker and stores the disable-others option in a field that run
 * reads later. In an ELN experiment, run builds receipts through record models, reuses receipts
 * that samples already have, and places every receipt in a dependent Sample Receipts table entry.
 * In a workflow, run walks forward to find the finish and storage steps, gathers samples and
 * plates from requests or from the task, and attaches receipts, samples and plates to the finish
 * step.
 */
package com.renlavex.plugin.workflows.receiving;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.LocationManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.receiving.FinishReceivingTag;
import com.renlavex.tags.receiving.InitiateReceivingTag;
import com.renlavex.tags.receiving.ReceivingStorageTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin that should run when a task with an InitiateReceivingTag is submitted
 * to:
 *
 * <ul>
 * <li>Create SampleReceipts for each sample</li>
 * <li>Attach those SampleReceipts to the finish receiving task</li>
 * </ul>
 *
 */
public class InitiateReceivingSubmit extends DefaultGenericPlugin
{
  /**
   * Legacy marker searched for in a task's long description. shouldRun uses it when the tag option
   * is absent, and run uses it to find sibling initiate-receiving tasks.
   */
  @Deprecated
  private static final String INITIATE_RECEIVING_TAG = "<!-- INITIATE RECEIVING -->";

  /**
   * Set by shouldRun when the tag option value matches DISABLE_OTHERS. Only the workflow branch of
   * run reads it.
   */
  private boolean disableOthers;


  /**
   * Registers the plugin for task submission and experiment entry validation, places it early in
   * plugin order, and gates it on the sample creation license feature.
   */
  public InitiateReceivingSubmit() {
    super();
    setTaskSubmit(true);
    setExperimentEntryValidation(true);
    setOrder(PluginOrder.EARLY.getOrder());
    setPluginFeatureId(SapioFoundationsLicense.SampleCreation.getLicenseName());
  }

  /**
   * Chooses ELN mode when a notebook experiment is present and reads the entry's options.
   * Otherwise it reads the active task's options. A value that matches DISABLE_OTHERS sets
   * disableOthers as a side effect.
   */
  @Override
  protected boolean shouldRun() throws Exception {
    if (notebookExperiment != null){
      // run branches on isElnExecution, so it must be set here before run is called.
      isElnExecution = true;
      Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
      if (TagUtilities.isTaskKeyInTask(InitiateReceivingTag.INITIATE_RECEIVING, options)) {
        String taskOptionValue = TagUtilities.getTaskOptionValue(InitiateReceivingTag.INITIATE_RECEIVING, options);
        if (taskOptionValue != null) {
          disableOthers = InitiateReceivingTag.DISABLE_OTHERS.matches(taskOptionValue);
        }
        return true;
      }
      else {
        return false;
      }
    } else {
      final Task task = activeTask.getTask();
      final Map<String, String> taskOptions = task.getTaskOptions();
      if (TagUtilities.isTaskKeyInTask(InitiateReceivingTag.INITIATE_RECEIVING, taskOptions)) {
        String taskOptionValue = TagUtilities.getTaskOptionValue(InitiateReceivingTag.INITIATE_RECEIVING, taskOptions);
        if (taskOptionValue != null) {
          disableOthers = InitiateReceivingTag.DISABLE_OTHERS.matches(taskOptionValue);
        }

        //Failsafe in case of a task being able to resubmit somehow
        if (activeTask.getStatus() == 2) {
          // Throwing here stops the submit. Only the tag-option path checks for status 2; the
          // legacy description path skips this check.
          throw new WorkflowException("Receiving selection step cannot be resubmitted.");
        }
        return true;
      }
      else {
        // Without the tag option, the legacy description marker still enables the plugin. In that
        // case disableOthers is not touched.
        return task.getLongDesc().contains(INITIATE_RECEIVING_TAG);
      }
    }
  }


  /**
   * In ELN mode it returns an EnbPluginResult, which is false when the entry holds no samples. In
   * workflow mode it returns a plain PluginResult, and failures are raised as WorkflowException.
   */
  @Override
  protected PluginResult run() throws Exception {
    if (isElnExecution) {
      List<ExperimentEntry> entryList = notebookExperiment.getExperimentEntryList(user);
      // Collects the ids of entries that list the submitted entry as a dependency. A SampleReceipt
      // entry among them is reused instead of creating a new one.
      List<Long> dependentLIst = entryList.stream()
          .filter(entry -> entry.getDependencySet().contains(experimentEntry.getExperimentEntryId()))
          .map(ExperimentEntry::getExperimentEntryId).collect(Collectors.toList());
      List<ExperimentEntry>  receiptEntrys = notebookExperiment.getExperimentEntryList("SampleReceipt", user);
      ExperimentEntry receiptEntry = receiptEntrys.stream()
          .filter(entry -> dependentLIst.contains(entry.getExperimentEntryId())).findFirst().orElse(null);
      // The entry's records are flattened into one list with duplicates dropped.
      List<DataRecord> samples = ListUtils.flattenListRemoveDuplicates(notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(experimentEntry), user));
      // Only the first record's type is checked, so an entry with no records is rejected,
      // and a mixed entry passes if its first record is a Sample.
      if (samples.isEmpty() || !samples.iterator().next().getDataTypeName().equals("Sample")) {
        displayError("This entry is not for sample.");
        return new EnbPluginResult(false);
      }

      RecordModelManager recordModelManager = getManager(RecordModelManager.class);
      RecordModelInstanceManager instanceManager = recordModelManager.getInstanceManager();
      RecordModelRelationshipManager relationshipManager = recordModelManager.getRelationshipManager();
      List<SampleModel> sampleModels = instanceManager.addExistingRecordsOfType(samples, SampleModel.class);
      // Only samples whose status is Registered, Approved or Logged get receipts. Other samples
      // are left out without an error, whereas the workflow branch throws.
      List<SampleModel> goodSamples = sampleModels.stream()
          .filter(sam -> ("Registered".equals(sam.getExemplarSampleStatus())
              || "Approved".equals(sam.getExemplarSampleStatus())
              || "Logged".equals(sam.getExemplarSampleStatus()))).collect(Collectors.toList());

      // mapFieldsToFields uses these field name lists to copy sample values into fields of the
      // same name on the receipt.
      List<String> sampleReceiptFieldNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("SampleReceipt").getDataFieldNameList();
      List<String> sampleFieldNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Sample").getDataFieldNameList();
      DataRecordUtilManager utilManager = new DataRecordUtilManager(managerContext);
      String receiversName = user.getFullName();
      // The timestamp is taken once, so every receipt created by this submit shares the same
      // ReceivedDate.
      long date = System.currentTimeMillis();
      String location = new LocationManager(managerContext).getUserLocation();

      List<RecordModel> allRecipts = new ArrayList<>();
      // Loads the SampleReceipt children of all kept samples in one call. The loop then reads them
      // back for each sample.
      relationshipManager.loadChildren(goodSamples, "SampleReceipt");
      for (SampleModel sampleModel : goodSamples) {
        Collection<RecordModel> existingReceipt = (Collection<RecordModel>) sampleModel.get(Children.ofType("SampleReceipt"));
        // A sample that already has receipts contributes those receipts and gets no new one. This
        // means resubmitting the entry does not add a second receipt.
        if (existingReceipt != null && !existingReceipt.isEmpty()) {
          allRecipts.addAll(existingReceipt);
          continue;
        }
        Map<String, Object> emptyMap = new HashMap<>();
        Map<String, Object> receiptFields = utilManager.mapFieldsToFields(sampleModel.getFields(), emptyMap, sampleFieldNames, sampleReceiptFieldNames);
        Iterator<String> iterator = receiptFields.keySet().iterator();
        while (iterator.hasNext()) {
          String key = iterator.next();
          Object value = receiptFields.get(key);

          // Null values and blank strings are removed through the iterator, so the receipt keeps
          // only filled fields and the key set is not changed outside the iterator while looping.
          if (value == null || value instanceof String && StringUtils.isBlank((String) value)) {
            iterator.remove();
          }
        }
        // Receiver, date and, when known, location are put after the cleanup. They therefore
        // override any copied values with the same names.
        receiptFields.put("ReceivedBy", receiversName);
        receiptFields.put("ReceivedDate", date);
        if (location != null) {
          receiptFields.put("ReceiptLocation", location);
        }
        // The receipt is created as a record-model child of the sample. It is only written to the
        // database at storeChanges.
        RecordModel receipt = sampleModel.add(Child.ofType("SampleReceipt"));
        receipt.setFields(receiptFields);
        allRecipts.add(receipt);
      }

      // When no dependent receipt entry exists, a table entry is added right after the submitted
      // entry and linked to it by dependency and related id. The next submit then finds it through
      // the dependency search above.
      if (receiptEntry == null) {
        receiptEntry = notebookExperiment.addExperimentTableEntry("Sample Receipts", experimentEntry.getOrder() + 1, "SampleReceipt", user);
        receiptEntry.addDependency(experimentEntry);
        receiptEntry.addRelatedEntryId(experimentEntry.getExperimentEntryId());
        notebookExperiment.setExperimentEntry(receiptEntry, user);
        notebookExperiment.setExperimentEntry(experimentEntry, user);
      }

      // Changes are stored before the table entry is filled, so the new receipts exist as data
      // records when they are added.
      recordModelManager.storeChanges();
      notebookExperiment.addRecordsToTableEntry((ExperimentTableEntry) receiptEntry, RecordModelUtil.getDataRecordList(allRecipts), user);
      getManager(NotebookExperimentManager.class)
          .storeNotebookExperimentAndRecords(notebookExperiment, "Add sample recipts to the entry", clientCallback.getClientCallbackRMI(), user);

      return new EnbPluginResult(true, receiptEntry);
    }
    else {

      // Scans every later task in workflow order. It keeps the first finish-receiving task and the
      // first storage task, each matched by description marker or tag option.
      ActiveTask nextTask = activeWorkflow.getNext(activeTask);
      ActiveTask finishTask = null;
      ActiveTask storageTask = null;
      boolean foundFinishTask = false;
      boolean foundStorageTask = false;
      String description;
      Map<String, String> options;
      while (nextTask != null) {
        description = nextTask.getTask().getLongDesc();

        options = nextTask.getTask().getTaskOptions();
        // Because of the else-if, a task that carries both markers is taken only as the finish
        // task.
        if (!foundFinishTask && (description.contains("<!-- FINISH RECEIVING -->") || TagUtilities.isTaskKeyInTask(FinishReceivingTag.FINISH_RECEIVING, options))) {
          finishTask = nextTask;
          foundFinishTask = true;
        }
        else if (!foundStorageTask && (description.contains(ReceivingStorageSubmit.RECEIVING_STORAGE_TAG) || TagUtilities
            .isTaskKeyInTask(ReceivingStorageTag.RECEIVING_STORAGE, options))) {
          storageTask = nextTask;
          foundStorageTask = true;
        }
        nextTask = activeWorkflow.getNext(nextTask);
      }

      // The finish step is required because the receipts, samples and plates are attached to it.
      if (!foundFinishTask) {
        throw new WorkflowException(
            "Initiate receiving tag expects a finish receiving step for entering sample receiving information.");
      }

      List<DataRecordMapPair> samplePairs;
      List<DataRecord> plates = null;
      // For Request records, the samples are the requests' Sample children and the plates are
      // their Plate children, one list per request.
      if ("Request".equals(dataTypeName)) {
        List<DataRecord> requests = activeTask.getAttachedDataRecords(user);
        List<List<DataRecord>> sampleLists = dataRecordManager.getChildrenOfType(requests, "Sample", user);

        List<DataRecord> samples = ListUtils.flattenListRemoveDuplicates(sampleLists);

        List<Map<String, Object>> sampleMaps = dataRecordManager.getFieldsForRecords(samples, user);

        List<List<DataRecord>> plateLists = dataRecordManager.getChildrenOfType(requests, "Plate", user);
        plates = ListUtils.flattenListRemoveDuplicates(plateLists);
        List<List<DataRecord>> combinedSampleList = new ArrayList<>(sampleLists);
        // When the requests have no direct samples, the Sample children of the plates (their
        // wells) are used instead, and their field maps are read through DataRecordMapPair.
        if (samples.isEmpty()) { //Empty plates
          List<List<DataRecord>> plateWells = dataRecordManager.getChildrenOfType(plates, "Sample", user);
          samples = ListUtils.flattenListRemoveDuplicates(plateWells);
          List<DataRecordMapPair> wellPairs = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
          samples = DataRecordMapPair.getDataRecordList(wellPairs);
          sampleMaps = DataRecordMapPair.getFieldList(wellPairs);
        }
        else if (plates.isEmpty()) { //No association between plates and requests.
          DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
          List<List<List<DataRecord>>> plateParentLists = drum.getParentListsOfType(combinedSampleList, "Plate");
          int ind = 0;
          for (List<List<DataRecord>> list : plateParentLists) {
            plateLists.get(ind++).addAll(ListUtils.flattenListRemoveDuplicates(list));
          }
          plates = ListUtils.flattenListRemoveDuplicates(plateLists);
        }
        samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples, sampleMaps);

        // Each request sets exactly one of the two flags: plates if it has any, samples otherwise.
        // The exception therefore fires only when there are no requests at all.
        if (foundStorageTask) {
          boolean foundPlates = false;
          boolean foundSamples = false;
          List<DataRecord> plateList;
          List<DataRecord> samplesToAttach = new ArrayList<>();
          for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
            plateList = plateLists.get(requestIndex);
            if (plateList.isEmpty()) {
              foundSamples = true;
              samplesToAttach.addAll(sampleLists.get(requestIndex));
            }
            else {
              foundPlates = true;
            }
          }
          if (!foundSamples && !foundPlates) {
            throw new WorkflowException("There are no samples under these requests.");
          }
        }
      }
      else {
        // For other data types, the plates come from the task and the samples come from
        // TaskUtilManager. The plate list is then widened with the Plate parents of those samples.
        plates = activeTask.getAttachedDataRecords("Plate", user);

        List<DataRecord> samples = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask, plates);
        if (samples.isEmpty()) {
          throw new WorkflowException("No samples found attached to the task.");
        }

        List<List<DataRecord>> plateLists = dataRecordManager.getParentsOfType(samples, "Plate", user);
        // The attached plates are appended as one more list, so flattening merges them with the
        // samples' parent plates without duplicates.
        plateLists.add(plates);
        plates = ListUtils.flattenListRemoveDuplicates(plateLists);

        samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
      }

      // Any sample with a non-blank status other than Approved or Logged aborts the submit, while
      // a blank status passes. Before throwing, every sample record is removed from the task, not
      // only the failing one.
      for (int sampleIndex = 0; sampleIndex < samplePairs.size(); sampleIndex++) {
        String status = (String) samplePairs.get(sampleIndex).get("ExemplarSampleStatus");
        if (!StringUtils.isBlank(status) && !"Approved".equals(status) && !"Logged".equals(status)) {
          TaskUtilManager.removeRecordsFromTask(activeTask, DataRecordMapPair.getDataRecordList(samplePairs));
          throw new WorkflowException("All selected samples must be marked 'Approved' or 'Logged' before processing receiving.");
        }
      }

      String receiversName = user.getFullName();
      long date = System.currentTimeMillis();
      String location = new LocationManager(managerContext).getUserLocation();

      // Holds one single-entry list of receipt fields per sample, in samplePairs order, so each
      // list lines up with its sample by index in addChildren.
      List<List<Map<String, Object>>> receiptMaps = new ArrayList<>(samplePairs.size());
      List<Map<String, Object>> sampleFieldList = DataRecordMapPair.getFieldList(samplePairs);

      List<String> sampleReceiptFieldNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("SampleReceipt").getDataFieldNameList();
      List<String> sampleFieldNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Sample").getDataFieldNameList();

      for (int sampleIndex = 0; sampleIndex < samplePairs.size(); sampleIndex++) {
        DataRecordUtilManager utilManager = new DataRecordUtilManager(managerContext);
        Map<String, Object> emptyMap = new HashMap<>();
        Map<String, Object> receiptFields = utilManager.mapFieldsToFields(sampleFieldList.get(sampleIndex), emptyMap, sampleFieldNames, sampleReceiptFieldNames);
        Iterator<String> iterator = receiptFields.keySet().iterator();
        while (iterator.hasNext()) {
          String key = iterator.next();
          Object value = receiptFields.get(key);

          if (value == null || value instanceof String && StringUtils.isBlank((String) value)) {
            iterator.remove();
          }
        }
        receiptFields.put("ReceivedBy", receiversName);
        receiptFields.put("ReceivedDate", date);
        if (location != null) {
          receiptFields.put("ReceiptLocation", location);
        }

        List<Map<String, Object>> receiptMap = new ArrayList<>(1);
        receiptMap.add(receiptFields);
        receiptMaps.add(receiptMap);
      }

      List<DataRecord> samples = DataRecordMapPair.getDataRecordList(samplePairs);
      // One SampleReceipt child is created per sample, and the nested result is flattened into one
      // list.
      List<DataRecord> sampleReceipts = ListUtils
          .flattenListRemoveDuplicates(dataRecordManager.addChildren("SampleReceipt", samples, receiptMaps, user));

      // Collects the ids of the receipts, samples and plates so the finish step receives all
      // three.
      List<Long> attachmentRecordIds = new ArrayList<>();
      for (DataRecord sampleReceipt : sampleReceipts) {
        attachmentRecordIds.add(sampleReceipt.getRecordId());
      }
      for (DataRecord sample : samples) {
        attachmentRecordIds.add(sample.getRecordId());
      }
      if (plates != null) {
        for (DataRecord plate : plates) {
          attachmentRecordIds.add(plate.getRecordId());
        }
      }

      finishTask.addTaskAttachments(attachmentRecordIds);
      // The storage step receives the samples only when one was found during the scan.
      if (foundStorageTask) {
        TaskUtilManager.attachRecordsToTask(storageTask, samples);
      }

      // With disableOthers set, every other initiate-receiving task in the workflow, found by
      // marker or tag option, is set to status 3. The current task is excluded by comparing active
      // task ids.
      if (disableOthers) {
        List<ActiveTask> workflowTasks = activeWorkflow.getActiveTaskList();
        for (ActiveTask task : workflowTasks) {
          description = task.getTask().getLongDesc();
          options = task.getTask().getTaskOptions();
          if (task.getActiveTaskId() != activeTask.getActiveTaskId() && (description.contains(INITIATE_RECEIVING_TAG) || TagUtilities
              .isTaskKeyInTask(InitiateReceivingTag.INITIATE_RECEIVING, options))) {
            task.setStatus(3);
          }
        }

      }

      // The finish task is set to status 4 before the result is returned.
      finishTask.setStatus(4);
      return new PluginResult();
    }
  }
}
