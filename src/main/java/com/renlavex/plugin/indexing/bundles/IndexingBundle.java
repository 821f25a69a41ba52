/*
 * Registers an "Indexing" configuration bundle that, after the bundle import, places two
 * configuration tasks into a workflow and seeds default index assignments. The constructor fills
 * inherited bundle metadata and prerequisite name sets. runAfterSynergyImport first hands the task
 * order to SynergyBundleManager, then calls createIndexAssignmentDefaults. That method stops if
 * any IndexAssignment record exists; otherwise it turns each row of a bundled CSV into an
 * IndexAssignment child of the first ExemplarConfig record and commits once.
 * runBeforeSynergyImport does nothing.
 */
package com.renlavex.plugin.indexing.bundles;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.synergybundle.AbstractSynergyBundle;
import com.renlavex.sapio.commons.exemplar.synergybundle.SynergyBundleManager;
import com.renlavex.sapioutils.shared.utilities.CsvHelper;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class IndexingBundle extends AbstractSynergyBundle {
  /**
   * Classpath resource read by createIndexAssignmentDefaults; each row must hold at least three
   * columns, in the order id, tag, type.
   */
  private static final String DEFAULT_INDEX_ASSIGNMENTS_CSV = "com/renlavex/plugin/indexing/bundles/resources/DefaultIndexAssignments.csv";

  public IndexingBundle() {
    bundleName = "Indexing";
    bundleType = AbstractSynergyBundle.BUNDLE_TYPE_CONFIG;
    description = "This bundle contains configurations to configure indexes " +
            "that will be used in Library Preparation workflows";
    priority = 5;
    configType = AbstractSynergyBundle.CONFIG_NGS;
    bundlePath = "com/renlavex/plugin/indexing/bundles";

    // Each prerequisite set is a new HashSet of names, assigned to inherited fields.
    requiredBundles = new HashSet<>();
    requiredBundles.add("Default System Configurations");
    requiredWorkflows = new HashSet<>();
    requiredWorkflows.add("Exemplar Configurations");
    requiredWorkflowsToSkip = new HashSet<>();
    requiredWorkflowsToSkip.add("Exemplar Configurations");
    requiredDataTypes = new HashSet<>();
    requiredDataTypes.add("IndexAssignment");
    requiredDataTypes.add("IndexAssignmentBatch");
    requiredDataTypes.add("IndexAssignmentType");
    requiredDataTypes.add("IndexBarcode");
    requiredListNames = new HashSet<>();
    requiredListNames.add("Index Types");
    requiredGroupNames = new HashSet<>();
    requiredGroupNames.add("Admin");
    requiredGroupNames.add("Lab Managers");
    requiredGroupNames.add("Lab Techs");
  }

  @Override
  public void runAfterSynergyImport() throws Throwable {
    SynergyBundleManager synergyBundleManager = (SynergyBundleManager) context.getInstance(SynergyBundleManager.class);

    // Maps each task name to its position in the workflow; for example, "Multiplexing
    // Configurations" is placed at position 4, after the index assignment task at 3.
    Map<String, Integer> taskNameToOrderMap = new HashMap<>();
    taskNameToOrderMap.put("Index Assignment Configurations", 3);
    taskNameToOrderMap.put("Multiplexing Configurations", 4);

    synergyBundleManager.preSynergyUpgradeSetTasksForWorkflow("Exemplar Configurations", this, 
    "Exemplar Configurations", "Exemplar Configurations", taskNameToOrderMap);

    // Runs only after the task order has been handed over, and commits its own record changes.
    createIndexAssignmentDefaults();
  }

  @Override
  public void runBeforeSynergyImport() throws Throwable {
  }

  private void createIndexAssignmentDefaults() throws ServerException, NotFound, IoError, AlreadyExists, InvalidValue, IOException {
    User user = context.getUser();
    DataMgmtServer dataMgmtServer = context.getDataMgmtServer();
    DataRecordManager dataRecordManager = context.getDataRecordManager();
    ClientCallbackOperations clientCallback = context.getClientCallback();

    // First, query to see if any default index assignments exist, so we don't do work twice.
    CustomReportManager customReportManager = dataMgmtServer.getCustomReportManager(user);
    // The report selects IndexAssignment record ids, and only its row count is used: a count of 1
    // or more returns before anything is created, so running again after seeding adds no duplicate
    // defaults.
    CustomReport existingIndexAssignmentsReport = new CustomReport();
    existingIndexAssignmentsReport.addColumn("IndexAssignment", "RecordId");
    existingIndexAssignmentsReport.addTerm("IndexAssignment", "RecordId", 0, "0");
    int existingIndexAssignmentsSize = customReportManager.runCustomReport(user, existingIndexAssignmentsReport).getRowCount();
    if(existingIndexAssignmentsSize > 0) {
      return;
    }

    // The list may come back empty; a new ExemplarConfig record is then added to it so that index
    // 0 always exists below.
    List<DataRecord> exemplarConfigRecords = dataRecordManager.queryDataRecords("ExemplarConfig", null, user);
    if(exemplarConfigRecords.isEmpty()) {
      exemplarConfigRecords.add(dataRecordManager.addDataRecord("ExemplarConfig", user));
    }
    DataRecord exemplarConfigRecord = exemplarConfigRecords.get(0);

    List<String[]> csvRows = CsvHelper.readCSV(
        new InputStreamReader(
            ResourceLoader.getResourceStream(getClass(), DEFAULT_INDEX_ASSIGNMENTS_CSV)));

    List<Map<String, Object>> newIndexAssignmentsFields = new ArrayList<>();

    // Each CSV row yields one field map; a row with fewer than three columns throws
    // ArrayIndexOutOfBoundsException before any child is added.
    for(String[] csvRow : csvRows) {
      Map<String, Object> newIndexAssignmentFields = new HashMap<>();
      newIndexAssignmentFields.put("IndexId", csvRow[0]);
      newIndexAssignmentFields.put("IndexTag", csvRow[1]);
      newIndexAssignmentFields.put("IndexType", csvRow[2]);
      newIndexAssignmentsFields.add(newIndexAssignmentFields);
    }
    // All default assignments are attached in a single call; they become persistent only through
    // the storeAndCommit below.
    exemplarConfigRecord.addChildren("IndexAssignment", newIndexAssignmentsFields, user);
            
    // The client callback can be absent, in which case null is passed instead; both branches
    // commit with the same message.
    if(clientCallback != null) {
      dataRecordManager.storeAndCommit("Loaded default Index Assignments",
        clientCallback.getClientCallbackRMI(), user);
    } else {
      dataRecordManager.storeAndCommit("Loaded default Index Assignments",
        null, user);
    }    
  }
}
