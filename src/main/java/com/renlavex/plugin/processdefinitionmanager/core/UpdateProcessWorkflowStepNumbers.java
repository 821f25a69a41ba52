package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This plugin assigns ProcessStepNumber for each ProcessWorkflow in the
 * incoming ID list in sequential order, starting from 1 with an increment of 1
 * for each subsequent workflow ID in the list.
 * 
 * @input list of ProcessWorkfow RecordIds in the order that they should be
 * assigned sequential increasing numbers for the ProcessStepNumber field.
 *
 */
public class UpdateProcessWorkflowStepNumbers extends DefaultGenericPlugin {

  @Override
  public PluginResult run() throws Throwable {
    logInfo("Updating process steps for process workflows....");
    List<Long> inputSet = null;
    inputSet = (List<Long>)userObject;
    // The message goes into resultList as well as into the thrown exception.
    if (inputSet == null) {
      resultList.add("The input data was null.");
      throw new Exception("The input data was null.");
    }
    if (inputSet.size() > 0) {
      // fetch all the ProcessWorkfow records for the incoming ID set.
      List<DataRecord> processWorkflowListToUpdate = dataRecordManager.queryDataRecords("ProcessWorkflow", "RecordId", new ArrayList<Object>(inputSet), user);
      // Any mismatch between found and requested counts aborts before anything is changed, and
      // passing it is what lets the lookup below assume every input ID has a record.
      if (processWorkflowListToUpdate.size() != inputSet.size()) {
        resultList.add("Could not locate some of the process workflows to update process steps for.");
        throw new Exception("Could not locate some of the process workflows to update process steps for.");
      }

      // make a Map containing those processWorkflow DataRecords according their
      // IDs, for ease of lookup here.
      Map<Long, DataRecord> processWorkflowMapToUpdateByRecId = new HashMap<Long, DataRecord>();
      for (DataRecord rec : processWorkflowListToUpdate) {
        Long recId = rec.getRecordId();
        processWorkflowMapToUpdateByRecId.put(recId, rec);
      }

      // Now update the steps according to the order of the original input list
      // sequence IDs, since that order is the order that they should be
      // numbered in.
      int stepNumber = 1;
      // For example, input [42, 7, 19] sets record 42 to 1, record 7 to 2 and record 19 to 3.
      for (Long recId : inputSet) {
        DataRecord recordToUpdate = processWorkflowMapToUpdateByRecId.get(recId);
        recordToUpdate.setDataField("ProcessStepNumber", stepNumber, user);
        stepNumber++;
      }
      // One commit after all fields are set. An empty input list skips it and still returns
      // success.
      dataRecordManager.storeAndCommit("Updated process workflow step numbers", user);
    }
    logInfo("Returning...");
    return new PluginResult(true);
  }

}
