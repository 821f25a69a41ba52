/*
 * Stamps the current time into blank time fields of the records attached to a task when the task
 * is entered. shouldRun loads the field definitions for the first attached record's data type into
 * dataFieldDefs and collects into fieldNames the fields whose tag matches the auto-set pattern.
 * run depends on that state, so shouldRun must be called first. run formats the current time once
 * per field, using the format from the field's TIME tag or "HH:mm", writes it only into fields
 * that are blank, and does every write in one batch call. An invalid format is logged and makes
 * the result false, but the other fields are still written.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldvalidation.TimeCheckTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class TimeAutoSetEntry extends DefaultGenericPlugin {
  /**
   * Filled by shouldRun; run formats a time for each name listed here.
   */
  private List<String> fieldNames = new ArrayList<String>();
  /**
   * Holds the definitions for one data type only, and run looks up every collected field name in
   * it.
   */
  private DataFieldDefinitions dataFieldDefs;

  public TimeAutoSetEntry() {
    setTaskEntry(true);
    setOrder(PluginOrder.MIDDLE.getOrder());
  }

  public PluginResult run() throws Exception {
    List<Map<String, Object>> updateFieldMapList = new ArrayList<Map<String, Object>>();
    // Field name to formatted time, built once and reused as the source for every attached record.
    Map<String, Object> updateFieldMap = new HashMap<String, Object>();
    List<DataRecord> recordsToUpdate = new ArrayList<DataRecord>();
    List<String> errors = new ArrayList<String>();
    String timeFormat = null;
    
    for (String fieldName : fieldNames) {
      DataFieldDefinition dataFieldDefinition = dataFieldDefs.get(fieldName);
      // Group 1 holds a format written after == or ::, and group 2 holds a format written in
      // parentheses.
      Matcher matcher = TimeCheckTag.TIME.getRegex().matcher(dataFieldDefinition.tag);

      if (matcher.matches()) {
        String equalsOrColon = matcher.group(1);
        String parentheses = matcher.group(2);

        // date format was specified with either == or :: inside tag
        if (equalsOrColon != null && parentheses == null) {
          timeFormat = equalsOrColon;
        }
        // date format was specified with parenthesis inside the TIME tag
        else if (equalsOrColon == null && parentheses != null) {
          timeFormat = parentheses;
        }
        // date format was not specified
        else {
          // Reached when neither group is set, or when both are set.
          timeFormat = "HH:mm";
        }
      }
      // tag has no TIME format; fall back to the default time format
      else {
        timeFormat = "HH:mm";
      }

      SimpleDateFormat dateFormat = null;

      try {
        dateFormat = new SimpleDateFormat(timeFormat.trim());
      }
      catch (IllegalArgumentException e) {
        String message = "Date format \"" + timeFormat + "\" for field \"" + fieldName + "\" is invalid.";
        errors.add(message);
        // The field never enters updateFieldMap, so no record gets it, while valid fields are
        // still written.
        continue;
      }
      long time = System.currentTimeMillis();
      Date date = new Date(time);
      // With "HH:mm", a run at 14:05 in the default time zone yields "14:05".
      String value = dateFormat.format(date);
      updateFieldMap.put(fieldName, value);
    }
    List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords(user);
    // The loop below pairs the i-th value map with the i-th record by index.
    List<Map<String, Object>> attachedRecordValues = this.dataRecordManager.getFieldsForRecords(attachedRecords, user);
    
    //only fill in the field if it isn't already filled in
    for (int i = 0; i < attachedRecords.size(); i++){
      Map<String, Object> newFields = new HashMap<String, Object>(updateFieldMap.size());
      Map<String, Object> existingFields = attachedRecordValues.get(i);
      for (String key : updateFieldMap.keySet()){
        // A value that is null, empty or only whitespace counts as blank; filled values are kept
        // as they are.
        if (StringUtils.isBlank((String)existingFields.get(key))){
          newFields.put(key, updateFieldMap.get(key));
        }
      }
      // Records with nothing to fill are skipped, so recordsToUpdate and updateFieldMapList stay
      // aligned by index for the batch write.
      if (!newFields.isEmpty()){
        updateFieldMapList.add(newFields);
        recordsToUpdate.add(attachedRecords.get(i));
      }
    }   
    
    if (!recordsToUpdate.isEmpty()){
      this.dataRecordManager.setFieldsForRecords(recordsToUpdate, updateFieldMapList, user);
    }

    if (!errors.isEmpty()) {
      for (String error : errors) {
        logError(error);
      }
    }

    // Records have already been written by this point; false only means that some format was
    // invalid.
    return new PluginResult(errors.isEmpty());
  }

  public boolean shouldRun() throws Exception {
    Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
    List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords(user);

    // status 2 is a completed task
    if (activeTask.getStatus() != 2 && attachedRecords != null && !attachedRecords.isEmpty()) {
      if (TagUtilities.isTaskKeyInTask(TimeCheckTag.TIME_CHECK, taskOptions)) {
        this.dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(
            attachedRecords.get(0).getDataTypeName());
        List<DataFieldDefinition> dataFieldDefList = dataFieldDefs.getDataFieldDefinitionList();

        for (DataFieldDefinition def : dataFieldDefList) {
          if (TimeCheckTag.AUTO_SET_LOCAL_TIME.getRegex().matcher(def.tag).matches()) {
            fieldNames.add(def.dataFieldName);
          }
        }

        if (fieldNames.size() > 0) {
          return true;
        }
        else {
          return false;
        }
      }
    }

    return false;
  }
}
