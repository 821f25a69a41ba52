/*
 * Builds a test dataset by prompting for a sample count, a request id and a process. It then
 * creates one Request under the root-level Requests folder, that many Sample children, and one
 * AssignedProcess per sample. Each prompt returns a false result when cancelled, and a non-numeric
 * count shows an error first. The AssignedProcess records store the sample's RecordId in
 * SampleRecordId, the key ShowSampleProcessStatus relates on.
 */
package com.renlavex.plugin.test;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a test request with samples and an assigned process for each sample.
 */
public class GenerateTestRequest extends DefaultGenericPlugin {
  public GenerateTestRequest() {
    setLine1Text("Create Test");
    setLine2Text("Request");
  }
  
  @Override
  public PluginResult run() throws Exception {
    // Check how many Samples the user wants
    String samplesResponse = clientCallback.showInputDialog("How many samples to create?");
    if (samplesResponse == null) {
      return new PluginResult(false);
    }
    Integer numberOfSamples;
    try {
      // Any integer is accepted; no range check is made here.
      numberOfSamples = Integer.parseInt(samplesResponse);
    } catch (NumberFormatException ex) {
      displayError("Invalid number of samples entered.");
      return new PluginResult(false);
    }
    
    // Check what Request Id to use
    String requestId = clientCallback.showInputDialog("Enter a request id (i.e. A001)");
    if (requestId == null) {
      return new PluginResult(false);
    }
    
    // Pick a process from available processes
    List<DataRecord> processes = dataRecordManager.queryDataRecords("Process", null, user);
    List<Object> processNames = dataRecordManager.getValueList(processes, "ProcessName", user);
    List<?> selections = clientCallback.showListDialog("Pick a process", processNames, false, user);
    if (selections == null || selections.isEmpty()) {
      return new PluginResult(false);
    }

    // Create the request
    String processName = (String)selections.get(0);
    // The chosen name is mapped back to its Process record by list position. If two processes
    // share a name, indexOf picks the first, and that one's sample type is used for every sample.
    String sampleType = processes.get(processNames.indexOf(processName)).getSelectionVal("ExemplarSampleType", user);
    Map<String, Object> requestFields = new HashMap<>();
    requestFields.put("RequestId", requestId);
    DataRecord request = new DirectoryManager(managerContext)
        .getRootLevelFolder("Requests").addChild("Request", requestFields, user);
    request.setDataField("ServicesRequested", processName, user);

    // Create the samples
    List<Map<String, Object>> sampleMaps = new ArrayList<>(numberOfSamples);
    for (int sampleCount = 1; sampleCount <= numberOfSamples; sampleCount++) {
      Map<String, Object> sampleFields = new HashMap<>();
      
      // Generate Sample Ids
      String sampleId = Integer.toString(sampleCount);
      // Pads to four digits, then prefixes the request id. For example, count 7 with id A001 gives
      // 0007 and then A0010007. Counts of five or more digits stay unpadded, so 12345 gives
      // A00112345.
      while (sampleId.length() < 4) {
        sampleId = '0' + sampleId;
      }
      sampleId = requestId + sampleId;
      sampleFields.put("SampleId", sampleId);
      
      // Generate Sample Information
      sampleFields.put("ExemplarSampleType", sampleType);
      sampleFields.put("OtherSampleId", "Name" + sampleCount);
      sampleFields.put("ExemplarSampleStatus", "Requested");
      sampleFields.put("Volume", 500.0);
      sampleFields.put("Concentration", 50.0);
      sampleFields.put("ConcentrationUnits", "ng/ul");
      
      sampleMaps.add(sampleFields);
    }

    // Create a process for each sample
    List<DataRecord> samples = request.addChildren("Sample", sampleMaps, user);
    for (DataRecord sample : samples) {
      Map<String, Object> processFields = new HashMap<>();
      processFields.put("SampleId", sample.getStringVal("SampleId", user));
      processFields.put("ProcessName", processName);
      processFields.put("ProcessStepNumber", 0L);
      processFields.put("Status", "Requested");
      processFields.put("SampleRecordId", sample.getRecordId());
      DataRecord process = dataRecordManager.addDataRecord("AssignedProcess", user);
      process.setFields(processFields, user);
      // The sample becomes a child of its AssignedProcess as well as of the request.
      process.addChild(sample, user);
    }

    // A single commit at the end covers the request, samples and processes created above.
    dataRecordManager.storeAndCommit("Created test request", user);
    return new PluginResult(true);
  }
}
