package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldvalidation.TimeCheckTag;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Submit-time plugin, ordered first, that first inserts colons into auto-format time fields and
 * then checks each task field against its TIME tag format.
 */
public class TimeCheckOnSubmit extends DefaultGenericPlugin {
  // Fields for task options, field definitions and current record values
  Map<String, String> taskOptions;
  private DataFieldDefinitionManager dfdManager;
  private DataFieldDefinitions dataFieldDefinitions;
  Map<String, Object> currentRecordValues;
  // Set when an auto-formatted time exceeds its field's max length
  private boolean timeAutoFormatError = false;

  public TimeCheckOnSubmit() {
    setTaskSubmit(true);
    setOrder(PluginOrder.FIRST.getOrder());
  }

  public boolean shouldRun() throws Exception {
    taskOptions = activeTask.getTask().getTaskOptions();
    if (TagUtilities.isTaskKeyInTask(TimeCheckTag.TIME_CHECK, taskOptions)) {
      return true;
    }
    return false;
  }

  public PluginResult run() throws Exception {
    dfdManager = dataMgmtServer.getDataFieldDefManager(user);
    dataFieldDefinitions = dfdManager.getDataFieldDefinitions(dataTypeName);
    List<DataFieldDefinition> dfdList = dataFieldDefinitions.getDataFieldDefinitionList();
    currentRecordValues = dataRecord.getFields(user);
    for (DataFieldDefinition def : dfdList) {
      // The cast in addColonToTime assumes every field with this tag is a string field.
      if (TimeCheckTag.AUTO_FORMAT_TIME.getRegex().matcher(def.tag).matches()) {
        addColonToTime(def);
      }
    }
    // Cancels after all fields are processed, so every over-length error is shown at once.
    if (timeAutoFormatError) {
      throw new CancelException();
    }

    return new PluginResult(checkForTagFormat());
  }

  protected void addColonToTime(DataFieldDefinition def) throws Exception {
    StringFieldDefinition stringDef = (StringFieldDefinition) def;
    String fieldName = def.dataFieldName; // getting the data field for current tag
    String timeValueEntered = (String) currentRecordValues.get(fieldName); // getting the value entered for the current tag's field
    if (timeValueEntered == null) { // nothing entered, nothing to format
      return;
    }
    String formattedTime = ""; // initializing the formattedTime return variable
    int timeValueLength = timeValueEntered.length(); // getting the length of the time string

    // Values that already contain a colon are left as entered.
    if (!timeValueEntered.contains(":")) { // checking that the time isn't already colon-formatted
      for (int i = 0; i < timeValueLength; i++) { // looping through current time value entered
        // checking if an even number of characters remain and it isn't the first character
        if ((timeValueLength - i) % 2 == 0 && i != 0) {
          formattedTime += ":"; // adding a colon to the time string
        }
        formattedTime += timeValueEntered.charAt(i); // rebuilding the time with colon(s)
      }
      // With a colon every two digits, a 4-digit entry grows to 5 characters and needs maxLength
      // of at least 5.
      if (stringDef.maxLength < formattedTime.length()) {
        timeAutoFormatError = true;
        clientCallback.displayError("The auto-formatted time \"" + formattedTime + "\" exceeds the \"" + fieldName + "\" field's max size.");
      }
      // only store the formatted time when no auto-format error occurred
      if (!timeAutoFormatError) {
        dataRecord.setDataField(fieldName, formattedTime, user);
      }
    }
  }

  /**
   * Method that checks for the validity of time in time fields based on their tag format
   * 
   * @return boolean value true for clean no errors
   */
  public boolean checkForTagFormat() throws ServerException, IOException, InstantiationException, IllegalAccessException {
    DataFieldDefinitions dataFieldDefinitions = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
    boolean hasError = false;

    // Re-read here so the colon-formatted values written by addColonToTime are what gets
    // validated.
    Map<String, Object> currentRecordValues = dataRecord.getFields(user);
    for (String fieldName : activeTask.getDataFieldNameList(user)) {
      DataFieldDefinition dataFieldDefinition = dataFieldDefinitions.get(fieldName);
      Matcher matcher = TimeCheckTag.TIME.getRegex().matcher(dataFieldDefinition.tag);

      if (matcher.matches()) {
        String fieldValue = (String) currentRecordValues.get(fieldName);

        // Blank values are not validated; required-ness is left to other checks.
        if (StringUtils.isBlank(fieldValue)) {
          continue;
        }

        String timeFormat = null;
        String equalsOrColon = matcher.group(1);
        String parentheses = matcher.group(2);

        // time format was specified with either == or :: inside tag
        if (equalsOrColon != null && parentheses == null) {
          timeFormat = equalsOrColon;
        }
        // time format was specified with parenthesis inside the TIME tag
        else if (equalsOrColon == null && parentheses != null) {
          timeFormat = parentheses;
        }
        // time format was not specified
        else {
          timeFormat = "HH:mm";
        }
        SimpleDateFormat dateFormat = null;

        try {
          dateFormat = new SimpleDateFormat(timeFormat.trim());
        }
        catch (IllegalArgumentException e) {
          clientCallback.displayError("In-tag date format \"" + timeFormat + "\" for field \"" + fieldName + "\" is invalid.");
          hasError = true;
          continue;
        }
        try {
          // parse must consume the whole value, so trailing characters after a matching time
          // cause an error.
          ParsePosition position = new ParsePosition(0);
          if (dateFormat.parse(fieldValue, position) == null || position.getIndex() != fieldValue.length()) {
            throw new ParseException(fieldValue, position.getIndex());
          }
        }
        catch (ParseException e) {
          clientCallback.displayError("[" + fieldName + "] date/time \"" + fieldValue + "\" does not meet formatting requirements\nspecified by this data field (" + timeFormat + ")");
          hasError = true;
        }
      }
    }
    // All fields are checked so every error is displayed, not just the first.
    return !hasError;
  }
}
