package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.SetFirstInstrumentTag;
import com.renlavex.tags.selectionlist.InstrumentTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Plugin Type: Server
 * Plugin Point: Task Entry
 * <p>
 * On a task with the set first instrument tag, this plugin finds the fields that carry an INSTRUMENT tag,
 * locates the first active instrument of the tagged instrument type and assigns its name to those fields
 * of the attached data records that are still empty.
 */
public class SetFirstInstrumentOnEntry extends DefaultGenericPlugin
{
   public SetFirstInstrumentOnEntry()
   {
      // No order is set, so the default plugin order applies.
      setTaskEntry(true);
   }

   @Override
   protected PluginResult run() throws RemoteException, ServerException, NotFound, IoError
   {
      List<DataRecord> attachedRecordList = activeTask.getAttachedDataRecords(user);
      // One field map per attached record, in the same order as the records; valueMapList is
      // indexed to match.
      List<Map<String, Object>> attachedMapList = dataRecordManager.getFieldsForRecords(attachedRecordList, user);

      if (attachedRecordList.isEmpty())
         return new PluginResult();

      FieldDefinitions fieldDefinitions = new FieldDefinitions(activeTask.getDataTypeName(), managerContext);

      // stores fieldNames with instrument type field settings
      Map<String, Object> fieldToInstrument = new HashMap<>();
      Matcher matcher = null;
      // collect the fields with an instrument tag and their instrument type
      for (String fieldName : activeTask.getDataFieldNameList(user))
      {
         DataFieldDefinition fieldDefinition = fieldDefinitions.getDefinition(fieldName);
         // Fields without a tag cannot carry the instrument tag.
         if (fieldDefinition.tag == null)
            continue;
         matcher = InstrumentTag.INSTRUMENT_TAG.getRegex().matcher(fieldDefinition.tag);
         if (matcher.matches())
            fieldToInstrument.put(fieldName, matcher.group(1));
      }
      if (fieldToInstrument.keySet().isEmpty())
      {
         return new PluginResult();
      }
      List<Map<String, Object>> valueMapList = new ArrayList<>();
      // get first instrument for a given instrument type in the field setting
      for (String fieldName : fieldToInstrument.keySet())
      {
         String instrumentType = (String) fieldToInstrument.get(fieldName);
         // The type value is escaped before it goes into the quoted where clause.
         String whereClause = "INSTRUMENT.INSTRUMENTTYPE = '"
               + ReportTerm.escapeValue(instrumentType) + "'";
         List<DataRecord> instrumentRecordList =
               dataRecordManager.queryDataRecords("Instrument", whereClause, user);
         if (!instrumentRecordList.isEmpty())
         {
            List<Map<String, Object>> instrumentMapList = dataRecordManager.getFieldsForRecords(instrumentRecordList, user);
            Object instrumentName = null;
            for (Map<String, Object> instrumentMap : instrumentMapList)
            {
               // Takes the first record in query order that has a name and is active. A null
               // IsActive counts as not active.
               if (instrumentMap.get("InstrumentName") != null && Boolean.TRUE.equals(instrumentMap.get("IsActive")))
               {
                  // The record name is written to the field, even though the check above is on
                  // InstrumentName.
                  instrumentName = instrumentMap.get("DataRecordName");
                  break;
               }
            }
            if (instrumentName != null)
            {
               for (int index = 0; index < attachedMapList.size(); index++)
               {
                  // Maps are added lazily, one per record index, so every record gets a map even
                  // when nothing is set for it.
                  if (valueMapList.size() == index)
                     valueMapList.add(new HashMap<String, Object>());
                  Map<String, Object> valueMap = valueMapList.get(index);
                  String currentInstrumentValue = (String) attachedMapList.get(index).get(fieldName);
                  // Fields that already hold a value are left untouched.
                  if (currentInstrumentValue == null || currentInstrumentValue.isEmpty())
                  {
                     valueMap.put(fieldName, instrumentName);
                  }
               }
            }
         }
      }
      if (!valueMapList.isEmpty())
      {
         dataRecordManager.setFieldsForRecords(attachedRecordList, valueMapList, user);
      }
      return new PluginResult();
   }

   @Override
   protected boolean shouldRun() throws Throwable
   {
      return TagUtilities.isTaskKeyInTask(SetFirstInstrumentTag.SET_FIRST_INSTRUMENT, activeTask.getTask().getTaskOptions());
   }
}
