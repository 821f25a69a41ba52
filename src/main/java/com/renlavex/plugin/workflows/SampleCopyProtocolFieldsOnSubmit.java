package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Plug-In Type: Server
 * Plug-In Point: Task Submit
 *
 * This plugin copies the field values of the attached protocol records that also exist
 * on samples to the parent sample records on submit of a task with the tag.
 *
 * Protocol records must have parents of type Sample.
 *
 */
public class SampleCopyProtocolFieldsOnSubmit extends DefaultGenericPlugin
{
   @Deprecated
   public static final String SAMPLE_COPY_PROTOCOL_FIELDS = "SAMPLE COPY PROTOCOL FIELDS";

   public SampleCopyProtocolFieldsOnSubmit()
   {
      setTaskSubmit(true);
      setOrder(PluginOrder.LATE.getOrder());
   }

   @Override
   protected boolean shouldRun() throws Throwable
   {
      // The deprecated literal key is matched exactly, so only this exact option name triggers the
      // plugin.
      return activeTask.getTask().getTaskOptions().containsKey(SAMPLE_COPY_PROTOCOL_FIELDS);
   }

   @Override
   protected PluginResult run() throws RemoteException, ServerException, WorkflowException
   {
      //Get all attached records
      List<DataRecord> protocolRecordList = activeTask.getAttachedDataRecords(this.user);
      // Fails the submit when nothing is attached, so the sample lookups below always have input.
      if (protocolRecordList == null || protocolRecordList.isEmpty())
      {
         throw new WorkflowException("Failed to copy protocol values to corresponding sample records. Task " +
               this.activeTask.getTask().getTaskName() + " does not have any protocol records attached.");
      }

      //Check attached record type, throw exception unless it is protocol
      if (!protocolRecordList.get(0).getDataTypeName().endsWith("Protocol"))
      {
         throw new WorkflowException("Failed to copy protocol values to corresponding sample records. Task " +
               this.activeTask.getTask().getTaskName() + " must have a data type set to a protocol data type.");
      }

      //Get parent Sample Records, throw exception if there are none
      List<List<DataRecord>> sampleRecordListList = this.dataRecordManager
            .getParentsOfType(protocolRecordList, "Sample", this.user);
      if (ListUtils.isEmptyListList(sampleRecordListList))
      {
         throw new WorkflowException("Failed to copy protocol values to corresponding sample records. "
               + "Protocol records must have parents of type Sample.");
      }
      // The flattened list is used to read the sample field names; values are paired with the
      // parents of each protocol record below.
      List<DataRecord> sampleRecordList = ListUtils.flattenListKeepDuplicates(sampleRecordListList);

      //Get sample field names
      Map<String, Object> sampleFieldsForReference = sampleRecordList.get(0).getFields(this.user);
      Set<String> sampleFields = sampleFieldsForReference.keySet();

      //For each attached record retrieve protocol fields
      List<Map<String, Object>> protocolMapList = this.dataRecordManager
            .getFieldsForRecords(protocolRecordList, this.user);

      //Remove all non-sample fields from protocol
      List<Map<String, Object>> sampleMapList = new LinkedList<>();
      List<DataRecord> targetSampleList = new LinkedList<>();
      // For each protocol record, keeps only the fields that the sample type also has. For
      // example, protocol fields {Volume, Notes, Step} and sample fields {Volume, Notes} keep
      // Volume and Notes.
      for (int i = 0; i < protocolMapList.size(); i++)
      {
         Map<String, Object> protocolMap = protocolMapList.get(i);
         Map<String, Object> sampleMap = new HashMap<>();
         for (String key : protocolMap.keySet())
         {
            if (sampleFields.contains(key))
            {
               sampleMap.put(key, protocolMap.get(key));
            }
         }
         List<DataRecord> parentSamples = sampleRecordListList.get(i);
         if (parentSamples != null)
         {
            for (DataRecord parentSample : parentSamples)
            {
               targetSampleList.add(parentSample);
               sampleMapList.add(sampleMap);
            }
         }
      }

      //Assign protocol fields to sample record
      this.dataRecordManager.setFieldsForRecords(targetSampleList, sampleMapList, this.user);

      return new PluginResult();
   }
}
