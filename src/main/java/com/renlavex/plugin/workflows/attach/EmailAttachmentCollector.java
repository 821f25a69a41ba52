/*
 * Gathers files for an email from the records attached to the active task, driven by a tag value
 * listing data type names. Records of listed types whose definition is an attachment type
 * contribute their stored bytes, keyed by their FilePath value. Records of other listed types are
 * grouped by type and written as one CSV per type, named after it. Unlisted types are ignored, and
 * a tag value that does not match the include-results pattern yields an empty map.
 */
package com.renlavex.plugin.workflows.attach;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.CsvHelper;
import com.renlavex.tags.taskattachments.SendEmailOnSubmittoRequestorTag;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EmailAttachmentCollector {

  /**
   * Option value parsed by INCLUDE_RESULTS; it decides whether anything is collected and which
   * types take part.
   */
  private String tagValue;

  private ManagerContext context;

  public EmailAttachmentCollector(String tagValue, ManagerContext context) {
    this.tagValue = tagValue;
    this.context = context;
  }

  private boolean toRun() {
    return SendEmailOnSubmittoRequestorTag.INCLUDE_RESULTS.matches(tagValue);
  }

  /**
   * Returns each listed type name mapped to whether its definition is an attachment type; the map
   * is empty when the tag value does not match.
   */
  private Map<String, Boolean> attachmentDataType() throws RemoteException, ServerException {
    // group 1 of this regex holds the comma separated data type names
    Matcher valueMatcher = SendEmailOnSubmittoRequestorTag.INCLUDE_RESULTS.getRegex().matcher(tagValue);
    HashMap<String, Boolean> toRet = new HashMap<>();

    if (valueMatcher.matches()) {
      // map each data type to whether it is an attachment type
      String subValue = valueMatcher.group(1).trim();
      // we split by comma
      List<String> datatypes = Arrays.asList(subValue.split("\\s*,\\s*"));
      DataTypeManager dtm = context.getDataMgmtServer().getDataTypeManager(context.getUser());
      for (String datatypeName : datatypes) {

        // Names are used as split; spaces around commas are not part of the type name.
        DataTypeDefinition dtd = dtm.getDataTypeDefinition(datatypeName);
        Boolean isAttachment = false;
        if (dtd.isAttachment()) {
          isAttachment = true;
        }
        toRet.put(datatypeName, isAttachment);
      }

    }
    return toRet;
  }

  /**
   * @return the map from filename to byte[] data
   * @throws ServerException
   * @throws IOException
   * @throws NotFound
   */
  public Map<String, byte[]> collect() throws ServerException, IOException, NotFound {
    // Keyed by filename, so a later entry with an equal name replaces an earlier one.
    Map<String, byte[]> ret = new HashMap<>();
    if (!toRun()) {
      return ret;
    }
    Map<String, Boolean> attachmentTypeMap = attachmentDataType();
    List<DataRecord> records = context.getActiveTask().getAllAttachedDataRecords(context.getUser());

    Map<String, List<DataRecord>> spreadsheetRecords = new HashMap<>();

    for (DataRecord attached : records) {
      String datatypeName = attached.getDataTypeName();
      // Attached records whose type is not in the tag's list are skipped.
      if (attachmentTypeMap.containsKey(datatypeName)) {
        if (attachmentTypeMap.get(datatypeName)) {
          byte[] data = StreamingUtil.readBytesFromRecord(attached, context.getUser());
          String attachmentName = attached.getFileVal("FilePath", context.getUser());

          ret.put(attachmentName, data);
        } else {
          // collect the non-attachment records per type for the CSV files
          if (!spreadsheetRecords.containsKey(datatypeName)) {
            spreadsheetRecords.put(datatypeName, new ArrayList<>());
          }
          spreadsheetRecords.get(datatypeName).add(attached);
        }
      }
    }

    // generate the files based on spreadsheetRecords.
    for (String datatypeName : spreadsheetRecords.keySet()) {
      List<DataRecord> sheetRecords = spreadsheetRecords.get(datatypeName);
      // Column headers and column order come from the type's field definitions, and the values
      // from one field map per record.
      List<DataFieldDefinition> fieldDefsList = context.getDataMgmtServer().getDataFieldDefManager(context.getUser()).getDataFieldDefinitions(datatypeName).getDataFieldDefinitionList();
      List<Map<String, Object>> fieldMaps = context.getDataRecordManager().getFieldsForRecords(sheetRecords, context.getUser());
      byte[] data = createCsvFile(fieldMaps, fieldDefsList);
      String filename = datatypeName + ".csv";
      ret.put(filename, data);
    }

    return ret;
  }

  /**
   * Builds a header row of display names, then one row per field map in field-definition order;
   * fields absent from a map become empty cells.
   */
  private byte[] createCsvFile(List<Map<String, Object>> fieldMaps, List<DataFieldDefinition> fieldDefsList) throws RemoteException, ServerException, IOException {
    List<String[]> toCsv = new ArrayList<>();
    String[] header = new String[fieldDefsList.size()];
    for (int fieldIndex = 0; fieldIndex < fieldDefsList.size(); fieldIndex++) {
      header[fieldIndex] = fieldDefsList.get(fieldIndex).displayName;
    }
    toCsv.add(header);

    // kk is the 1-24 hour of the day, so a time just after midnight shows as 24:05, not 00:05.
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy kk:mm");

    for (int recordIndex = 0; recordIndex < fieldMaps.size(); recordIndex++) {
      Map<String, Object> fieldMap = fieldMaps.get(recordIndex);
      String[] newline = new String[header.length];
      for (int fieldIndex = 0; fieldIndex < fieldDefsList.size(); fieldIndex++) {
        DataFieldDefinition fieldDef = fieldDefsList.get(fieldIndex);

        String fieldName = fieldDef.dataFieldName;
        Object value = fieldMap.get(fieldName);
        // A progress message goes to the client once for every cell, so there are fields times
        // records messages.
        context.getClientCallback().updateMessage("Generating CSV for Field: " + fieldName + " with value " + value);

        // field type 7 holds dates as epoch milliseconds
        if (fieldDef.dataFieldType == 7) {
          if (value != null) {
            // The value is cast to Long, so a date field must hold a Long in the field map.
            String dateString = dateFormat.format(new Date((Long) value));
            newline[fieldIndex] = dateString;
          } else {
            newline[fieldIndex] = "";
          }
        } else {
          if (value != null) {
            newline[fieldIndex] = String.valueOf(value);
          } else {
            // null values become empty cells
            newline[fieldIndex] = "";
          }
        }
      }
      toCsv.add(newline);
    }
    byte[] bytes = CsvHelper.writeCSV(toCsv);
    return bytes;
  }

}
