/*
 * Runs late in the submit order and attaches the task's records to the experiment record.
 * shouldRun only checks whether any task option key matches the TO_EXPERIMENT pattern. run repeats
 * that match for each key, takes the data type from group 1, and adds as experiment children those
 * attached records of that type that are not children yet.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.tags.experimentsandprotocols.ToExperimentTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ToExperimentTaskTagOnSubmit extends DefaultGenericPlugin {
  public ToExperimentTaskTagOnSubmit() {
    setOrder(PluginOrder.LATE.getOrder());
    setTaskSubmit(true);
  }

  @Override
  public boolean shouldRun() throws RemoteException {
    Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
    // Only the option keys are tested, and the first match is enough to return true.
    for (String key : taskOptions.keySet()) {
      Matcher matcher = ToExperimentTag.TO_EXPERIMENT.getRegex().matcher(key);
      if (matcher.matches()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public PluginResult run() throws Exception {
    Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
    for (String key : taskOptions.keySet()) {
      Matcher matcher = ToExperimentTag.TO_EXPERIMENT.getRegex().matcher(key);
      if (matcher.matches()) {
        // Group 1 of the matching key names the data type whose attached records are moved.
        String dataType = matcher.group(1);
        // Get the experiment record
        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        DataRecord experiment = drum.getExperiment();
        // Get the attached records that are to be attached to the experiment.
        List<DataRecord> recsToAttach = activeTask.getAttachedDataRecords(dataType, user);
        // Get the records that actually are already attached to the experiment
        List<DataRecord> children = Arrays.asList(experiment.getChildrenOfType(dataType, user));
        // Get only the records that are in the attachment list but are not
        // actually attached to the experiment
        List<DataRecord> recsToAttachThatAreNotAlreadyAttached = new ArrayList<DataRecord>();
        for (DataRecord recs : recsToAttach) {
          // For example, with three attached records of which two are already children, only one
          // is added.
          if (!children.contains(recs)) {
            recsToAttachThatAreNotAlreadyAttached.add(recs);
          }
        }
        if (recsToAttachThatAreNotAlreadyAttached.isEmpty()) {
          logInfo("No records of type "+ dataType + " to remaining to attach for tag: TO EXPERIMENT. (" + recsToAttach.size() + ") origional records slated for attachments.");
          // Skipping here avoids calling addChildren with an empty list and moves on to the next
          // key.
          continue;
        } else {
          logInfo("Attaching "+ recsToAttachThatAreNotAlreadyAttached.size() + " records of type "+ dataType + " for tag: TO EXPERIMENT");
        }
        experiment.addChildren(recsToAttachThatAreNotAlreadyAttached, user);
      }
    }
    // Always reports success; failures surface only as thrown exceptions.
    return new PluginResult(true);
  }
}
