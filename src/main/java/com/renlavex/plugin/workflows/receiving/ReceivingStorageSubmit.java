/*
 * Validates a receiving storage step on submit by checking that the attached records carry storage
 * information, then ends the workflow when nothing else is pending. The check depends on the data
 * type. Samples need a storage location barcode unless their status is Rejected or starts with
 * 'Failed - '. GenericStorage records need a storage unit barcode, StorageUnit records need a
 * StorageUnit parent, and any other type needs a storage location barcode. When every check passes
 * and all other tasks have status 2, 0 or 3, the workflow exits.
 */
package com.renlavex.plugin.workflows.receiving;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.receiving.ReceivingStorageTag;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin which should run on the submission of tasks with a {@link ReceivingStorageTag}
 *
 * This aims to ensure data quality is met by enforcing that receiving storage samples that are not rejected must have a
 * storage location barcode.
 */
public class ReceivingStorageSubmit extends DefaultGenericPlugin
{
  /**
   * Package-visible so that InitiateReceivingSubmit can find storage steps by the same description
   * marker.
   */
  static final String RECEIVING_STORAGE_TAG = "<!-- RECEIVING STORAGE -->";


  public ReceivingStorageSubmit() {
    super();
    setOrder(PluginOrder.EARLY.getOrder());
    setPluginFeatureId(SapioFoundationsLicense.SampleCreation.getLicenseName());
  }

  /**
   * Runs for a task that has the tag option or carries the marker in its long description.
   */
  @Override
  protected boolean shouldRun() throws Exception {
    final Task task = activeTask.getTask();
    return TagUtilities.isTaskKeyInTask(ReceivingStorageTag.RECEIVING_STORAGE, task.getTaskOptions()) ||
        task.getLongDesc().contains(RECEIVING_STORAGE_TAG);
  }


  @Override
  protected PluginResult run() throws Exception {
    List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords(user);

    if ("Sample".equalsIgnoreCase(dataTypeName)) {
      List<DataRecordMapPair> samples = DataRecordMapPair.toDataRecordMapPairList(attachedRecords, managerContext);
      for (DataRecordMapPair sample : samples) {
        String location = (String) sample.get("StorageLocationBarcode");
        String status = (String) sample.get("ExemplarSampleStatus");
        if (!StringUtils.startsWith(status, "Failed - ") && !"Rejected".equals(status) && StringUtils.isBlank(location)) {
          displayError("Storage Location Barcode is required for samples that are not rejected.");
          return new PluginResult(false);
        }
      }
    }
    else if ("GenericStorage".equalsIgnoreCase(dataTypeName)) {

      // The first null or blank value fails the submit. The cast assumes the field holds a String.
      List<Object> storageLocations = dataRecordManager.getValueList(attachedRecords, "StorageUnitBarcode", user);
      for (Object location : storageLocations) {
        if (location == null || ((String) location).trim().isEmpty()) {
          displayError("Storage Unit Barcode is required.");
          return new PluginResult(false);
        }
      }

    }
    else if ("StorageUnit".equalsIgnoreCase(dataTypeName)) {
      // Each attached record must have at least one StorageUnit parent.
      List<List<DataRecord>> storageLocations = dataRecordManager.getParentsOfType(attachedRecords, "StorageUnit", user);
      for (List<DataRecord> parents : storageLocations) {
        if (parents == null || parents.size() == 0) {
          displayError("Storage Unit(s) must be stored.");
          return new PluginResult(false);
        }
      }
    }
    else {
      // For any other data type, the first null or blank barcode stops the submit.
      List<Object> storageLocations = dataRecordManager.getValueList(attachedRecords, "StorageLocationBarcode", user);
      for (Object location : storageLocations) {
        if (location == null || ((String) location).trim().isEmpty()) {
          displayError("Storage Location Barcode is required.");
          return new PluginResult(false);
        }
      }

    }

    // The current task is removed from the list, so its own status does not affect the check.
    List<ActiveTask> activeTasks = activeWorkflow.getActiveTaskList();
    activeTasks.remove(activeTask);
    boolean completed = true;
    List<Integer> completeOrDisabled = Arrays.asList(2, 0, 3);
    for (ActiveTask task : activeTasks) {
      if (!completeOrDisabled.contains(task.getStatus())) {
        completed = false;
        break;
      }
    }
    // When the check passes, all remaining tasks are set to status 2 and an ExitWorkflowDirective
    // is returned. Otherwise a default result is returned.
    if (completed) {
      for (ActiveTask task : activeTasks) {
        task.setStatus(2);
      }
      return new PluginResult(true, new ExitWorkflowDirective(activeWorkflow));
    } else {
      return new PluginResult();
    }
  }

}
