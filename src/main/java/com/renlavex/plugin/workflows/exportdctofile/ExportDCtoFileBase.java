/*
 * For each data type attached to the active task, this code collects the fields that the task's
 * layout shows and that the user may access. It orders those fields by layout tab and then by
 * position, and writes the sorted records to an Excel workbook or a CSV file. run drives the whole
 * flow: it picks the format from the subclass's getTaskKey, builds the bytes with createExcelFile
 * or createCsvFile, and asks for a file name through createFilePath. createFilePath reads the
 * fieldNamesMap and dataTypeDisplayName fields, which run sets before calling it. When the task
 * option names an instrument type, the bytes may also be copied to that instrument's network
 * folder and attached to the experiment, and they are then sent to the client.
 */
package com.renlavex.plugin.workflows.exportdctofile;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxDoubleFieldDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.layout.LayoutComponentInterface;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.InstrumentUtilManager;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.CsvHelper;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm;
import com.renlavex.sapioutils.shared.utilities.file.FileUpload;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportToCSVTag;
import com.renlavex.tags.fileexport.ExportToExcelTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class ExportDCtoFileBase extends DefaultGenericPlugin {

  /**
   * Set on each pass of run's loop and read by createFilePath as the default file name, so it must
   * be assigned before the name is prompted for.
   */
  private String dataTypeDisplayName = null;
  /**
   * Maps each data type name to its field names on the task. It is set at the start of run, and
   * createFilePath uses a single entry to choose the shorter prompt label.
   */
  private Map<String, List<String>> fieldNamesMap;

  /**
   * Supplied by the subclass. run matches it against the Excel tag's task options and the CSV
   * toolbar key to choose the output format, and uses it to read the task option value that may
   * name an instrument.
   */
  protected abstract TaskKey getTaskKey();

  /**
   * Each data type on the task produces its own file, name prompt and client download, so a task
   * with two data types asks for two file names.
   */
  protected PluginResult run() throws Exception {
    fieldNamesMap = activeTask.getDataFieldNameListMap(user);

    for (String dataTypeName : fieldNamesMap.keySet()) {
      List<String> fieldNamesOnTask = fieldNamesMap.get(dataTypeName);
      Map<String, VeloxFieldDefinition<?>> dataFieldDefs =
          dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataTypeName)
              .getVeloxFieldDefinitionMapWithExtensions(user);

      // parse fields and their order into the same list
      UserGroup userGroup = user.getUserGroup();
      // Uses the task's chosen layout for this type, falls back to the type's default layout, and
      // stops the export only when neither exists.
      String dataTypeLayout = (String) activeTask.getTaskDataTypeLayout().get(dataTypeName);
      DataTypeDefinition dataTypeDefinition =
          dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataTypeName);
      DataTypeLayout layout = dataTypeDefinition.getDataTypeLayout(dataTypeLayout, user);
      if (layout == null) {
        layout = dataTypeDefinition.getDefaultDataTypeLayout(user);
        if (layout == null) {
          throw new IllegalStateException("Cannot find a layout to export for user "
              + user.getUsername() + " in group " + userGroup.getGroupName());
        }
      }
      // The tab order map below is keyed by layout component name; Collectors.toMap throws
      // IllegalStateException if two components share a name.
      List<FieldDefinitionPosition> positions = layout.getFieldDefinitionPositionList();
      // Layout tabs
      Map<String, Integer> formOrder = layout.getDataTypeLayoutComponentList().stream()
          .collect(Collectors.toMap(LayoutComponentInterface::getComponentName, LayoutComponentInterface::getOrder));

      // Field positions are sorted by tab order, then by position within the tab; a position whose
      // form name is not a layout component sorts last via Integer.MAX_VALUE. Example: tab B with
      // order 0 holds field 5, and tab A with order 1 holds fields 2 and 1, giving B5, A1, A2.
      List<String> fieldNames = positions.stream()
          // was the field on the task
          .filter(pos -> fieldNamesOnTask.contains(pos.getDataFieldName()))
          // are they non-Action, visible fields
          .filter(pos -> {
            VeloxFieldDefinition<?> fieldDef = dataFieldDefs.get(pos.getDataFieldName());
            // ACTION fields carry no exportable value, and hidden fields are dropped even when
            // they are on the task.
            return fieldDef.getDataFieldType() != VeloxFieldDefinition.FieldType.ACTION && fieldDef.isVisible();
          })
          // does the user have READ access to them
          .filter(IterableUtil.throwingPredicateWrapper(pos -> {
            // With no user group, every remaining field is kept.
            if (userGroup != null) {
              return userGroup.hasDataFieldAccess(dataTypeName, pos.getDataFieldName(), 0);
            } else {
              return true;
            }
          }))
          .sorted(
              Comparator.comparingInt((FieldDefinitionPosition pos) -> formOrder.getOrDefault(pos.getFormName(), Integer.MAX_VALUE))
                  .thenComparingInt(FieldDefinitionPosition::getOrder))
          .map(FieldDefinitionPosition::getDataFieldName)
          .collect(Collectors.toList());

      // This guarantees createExcelFile at least one header cell, which it needs for the
      // last-header border.
      if (fieldNames.isEmpty()) {
        throw new Exception("Cannot export a task with only action buttons on it.");
      }
      // Parallel to fieldNames: index i in both lists refers to the same field, and both writers
      // rely on this pairing.
      List<VeloxFieldDefinition<?>> fieldDefsList =
          fieldNames.stream().map(dataFieldDefs::get).collect(Collectors.toList());

      // get records and fieldnames, find best dataType display name, create file
      dataRecordList = activeTask.getAttachedDataRecords(dataTypeName, user);

      // Exactly one record gives the singular name; zero or several give the plural. The name
      // becomes the sheet name and the default file name.
      if (dataRecordList.size() == 1) {
        dataTypeDisplayName =
            dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeName);
      } else {
        dataTypeDisplayName =
            dataMgmtServer.getDataTypeManager(user).getPluralDisplayName(dataTypeName);
      }

      // Get a list of sorted recordMapPairs
      List<DataRecordMapPair> recMapPairs =
          DataRecordMapPair.toDataRecordMapPairList(dataRecordList, managerContext);
      // Records are sorted as pairs with the comparator and then unwrapped, so the field maps are
      // fetched for the sorted list.
      Collections.sort(recMapPairs,
          new RecMapPairSortKeyComparatorUsingNumberAwareAlgorithm(dataTypeName, managerContext));

      // Get the sorted List of DataRecords
      dataRecordList = DataRecordMapPair.getDataRecordList(recMapPairs);
      List<Map<String, Object>> fieldMaps =
          dataRecordManager.getFieldsForRecords(dataRecordList, user);

      byte[] bytes;
      // Excel is used when the key is one of the Excel tag's task options, and CSV only for the
      // CSV toolbar key. Any other key produces an empty byte array, and createFilePath then
      // returns an empty name.
      if (TagManager.getTagInstance(ExportToExcelTag.class).getTaskOptions()
          .contains(getTaskKey())) {
        bytes = createExcelFile(dataTypeDisplayName, fieldMaps, fieldDefsList, fieldNames);
      } else if (ExportToCSVTag.EXPORT_TO_CSV_TOOLBAR_BUTTON.equals(getTaskKey())) {
        bytes = createCsvFile(fieldMaps, fieldDefsList, fieldNames);
      } else {
        bytes = new byte[0];
      }

      // check to see whether an instrument network path is specified
      String taskOptionValue = TagUtilities.getTaskOptionValue(this.getTaskKey(),
          this.activeTask.getTask().getTaskOptions());
      String filePath = "";

      // A non-empty option value routes the file to an instrument. If the value matches the tag's
      // pattern, group 1 gives the instrument type and the selected instrument of that type is
      // tried first; otherwise the whole value is used as the type.
      if (!StringUtils.isEmpty(taskOptionValue)) {
        String instrumentType = null;
        Matcher taskOptionValueMatcher =
            ExportToExcelTag.EXPORT_TO_EXCEL_TASK_VALUE.getRegex().matcher(taskOptionValue);
        if (taskOptionValueMatcher.find()) {
          instrumentType = taskOptionValueMatcher.group(1).trim();
        }

        List<DataRecord> activeInstruments = new ArrayList<>();
        if (instrumentType != null) {
          InstrumentUtilManager instrumentManager = new InstrumentUtilManager(managerContext);
          DataRecord instrument = instrumentManager.getSelectedInstrument(instrumentType);
          if (instrument != null) {
            activeInstruments.add(instrument);
          }
        } else {
          instrumentType = taskOptionValue;
        }

        // Fallback: query the active instruments of that type, with the type escaped by
        // ReportTerm.escapeValue before it enters the quoted where clause.
        if (activeInstruments.isEmpty()) {
          String whereClause = "INSTRUMENT.INSTRUMENTTYPE = '"
              + ReportTerm.escapeValue(instrumentType) + "' AND INSTRUMENT.ISACTIVE = 1";
          activeInstruments = dataRecordManager.queryDataRecords("Instrument", whereClause, user);
        }

        if (activeInstruments.isEmpty()) {
          displayError(" No active Instruments were found.");
        } else {
          DataRecord activeInstrument = null;
          // The name is asked for before the instrument choice, so the network copy, the
          // attachment and the client download all share it.
          filePath = this.createFilePath(dataTypeName);

          if (activeInstruments.size() > 1) {
            List<String> instrumentNames = new ArrayList<>();

            for (DataRecord instrumentRecord : activeInstruments) {
              instrumentNames.add(instrumentRecord.getName(user));
            }

            // The chosen name is mapped back with indexOf, so when two instruments share a name
            // the first one is used. If ArgsCheck.isNull rejects the choices, no instrument is set
            // and the error below is shown.
            List<String> choices = clientCallback.showListDialog("Choose Instrument to write to: ",
                instrumentNames, false, user);

            if (!ArgsCheck.isNull(choices)) {
              activeInstrument = activeInstruments.get(instrumentNames.indexOf(choices.get(0)));
            }
          } else {
            activeInstrument = activeInstruments.get(0);
          }

          if (activeInstrument != null) {
            String networkPath = activeInstrument.getStringVal("NetworkFilePath", user);
            if (!StringUtils.isEmpty(networkPath)) {
              File file = new File(networkPath);
              // The copy is written only when NetworkFilePath is an existing directory. An empty
              // path skips it silently, a non-directory gives a warning, and the export continues
              // in every case.
              if (file.isDirectory()) {
                File fileToUpload = new File(networkPath + "/" + filePath);
                fileToUpload.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(fileToUpload);
                fileOutputStream.write(bytes);
                fileOutputStream.close();
              } else {
                this.displayWarning("Network Path '" + networkPath
                    + "' specified by instrument was found not to be a directory.");
              }
            }
          } else {
            displayError("No active Instruments were found.");
          }

          DataRecordUtilManager utilManager = new DataRecordUtilManager(managerContext);

          // The attachment goes on the experiment; NotFound is logged rather than raised, so the
          // client download below still happens.
          try {
            DataRecord experiment = utilManager.getExperiment();
            this.createAttachment(experiment, filePath, bytes);
          } catch (NotFound e) {
            this.logError(e);
          }
        }
      }
      // Reached when there is no instrument option or no instrument was found, so the name is
      // prompted for here instead.
      if (filePath.isEmpty()) {
        filePath = this.createFilePath(dataTypeName);
      }
      clientCallback.writeBytes(bytes, filePath, true);
    }
    return new PluginResult(true);
  }

  /**
   * Builds an HSSF (.xls) workbook with one sheet: headers go in row 0, then one row per field map
   * from row 1, with one column per field in fieldDefsList order.
   */
  private byte[] createExcelFile(String dataTypeDisplayName,
      List<Map<String, Object>> fieldMaps, List<VeloxFieldDefinition<?>> fieldDefsList,
      List<String> fieldNames) throws RemoteException, ServerException, IOException {
    // create the workbook
    Workbook workbook = new HSSFWorkbook();

    // name the sheet...getDataTypeDisplayName could contain pesky characters, like [,] for example
    String sheetName = this.scrubName(dataTypeDisplayName);

    Sheet sheet = workbook.createSheet(sheetName);
    CellStyle dateStyle = workbook.createCellStyle();
    // The date style is applied to DATE cells after any per-field style, so it always wins for
    // dates.
    dateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm"));

    // display names as headers
    Row row = sheet.createRow(0);

    CellStyle headerStyle = workbook.createCellStyle();
    headerStyle.setBorderBottom(BorderStyle.THIN);
    headerStyle.setAlignment(HorizontalAlignment.CENTER);

    Font font = workbook.createFont();
    font.setBold(true);
    headerStyle.setFont(font);

    Cell cell = null;
    for (int fieldIndex = 0; fieldIndex < fieldDefsList.size(); fieldIndex++) {
      cell = row.createCell(fieldIndex);
      cell.setCellValue(fieldDefsList.get(fieldIndex).getDisplayName());
      cell.setCellStyle(headerStyle);
    }
    // border the last cell to finish border
    CellStyle lastHeaderStyle = workbook.createCellStyle();
    // The clone keeps the bold font, centering and bottom border and adds a right border. The loop
    // leaves cell on the last header, which run guarantees exists.
    lastHeaderStyle.cloneStyleFrom(headerStyle);
    lastHeaderStyle.setBorderRight(BorderStyle.THIN);
    cell.setCellStyle(lastHeaderStyle);

    // start actually filling in data
    Map<VeloxFieldDefinition<?>, CellStyle> fieldCellStyles = new HashMap<>();
    // Do not handle value types at each cell. Determine formatting for each type up front
    for (VeloxFieldDefinition<?> fieldDef : fieldDefsList) {
      // Number formats are built once per field rather than per cell, because each createCellStyle
      // adds a style to the workbook. Example: precision 3 gives "0.000", and precision 0 gives
      // "0".
      switch (fieldDef.getDataFieldType()) {
        case DOUBLE:
          VeloxDoubleFieldDefinition fieldDefinition = (VeloxDoubleFieldDefinition) fieldDef;
          StringBuilder doubleStyleFormat = new StringBuilder("0");
          if (fieldDefinition.getPrecision() > 0) {
            doubleStyleFormat.append(".");
            doubleStyleFormat.append(StringUtils.repeat('0', fieldDefinition.getPrecision()));
          }
          CellStyle style = workbook.createCellStyle();
          style.setDataFormat(workbook.createDataFormat().getFormat(doubleStyleFormat.toString()));
          fieldCellStyles.put(fieldDef, style);
          break;
        default:
          // No need to set a style for other types
      }
    }

    for (int recordIndex = 0; recordIndex < fieldMaps.size(); recordIndex++) {
      Map<String, Object> fieldMap = fieldMaps.get(recordIndex);
      row = sheet.createRow(recordIndex + 1);
      for (int fieldIndex = 0; fieldIndex < fieldDefsList.size(); fieldIndex++) {
        String fieldName = fieldNames.get(fieldIndex);
        Object value = fieldMap.get(fieldName);
        VeloxFieldDefinition<?> fieldDef = fieldDefsList.get(fieldIndex);
        cell = row.createCell(fieldIndex);
        if (fieldCellStyles.get(fieldDef) != null) {
          cell.setCellStyle(fieldCellStyles.get(fieldDef));
        }

        // A null value leaves the cell typed but blank. All four numeric types are stored as
        // doubles, so long values above 2^53 lose precision.
        switch (fieldDef.getDataFieldType()) {
          case DOUBLE:
          case LONG:
          case INTEGER:
          case SHORT:
            cell.setCellType(CellType.NUMERIC);
            if (value != null) {
              cell.setCellValue(((Number) value).doubleValue());
            }
            break;
          case BOOLEAN:
            cell.setCellType(CellType.BOOLEAN);
            if (value != null) {
              cell.setCellValue(((Boolean) value).booleanValue());
            }
            break;
          case DATE:
            cell.setCellType(CellType.NUMERIC);
            if (value != null) {
              // DATE values are epoch milliseconds held in a Long; setCellValue(Date) turns them
              // into an Excel date number shown as m/d/yy h:mm.
              cell.setCellValue(new Date((Long) value));
            }
            cell.setCellStyle(dateStyle);
            break;
          default:
            cell.setCellType(CellType.STRING);
            if (value != null) {
              cell.setCellValue(value.toString());
            }
            break;
        }
      }
    }

    // need to set reasonable column widths
    for (int fieldIndex = 0; fieldIndex < fieldNames.size(); fieldIndex++) {
      // Columns are sized after all rows exist, because autoSizeColumn measures the content
      // already in the column.
      sheet.autoSizeColumn(fieldIndex);
    }

    // write the workbook to an in-memory stream
    try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
      workbook.write(byteStream);
      return byteStream.toByteArray();
    }
  }

  /**
   * Removes the characters ] [ \ / : * ? " < > |, so "Plates [Run 2]" becomes "Plates Run 2". It
   * is used for sheet names and typed file names, which also strips path separators.
   */
  private String scrubName(String dataTypeDisplayName) {
    // Remove illegal characters from file name: []\/:*?"<>|
    return dataTypeDisplayName.replaceAll("[\\]\\[\\\\\\\\/:*?\\\"<>|]", "");
  }

  /**
   * Produces a header row of display names, then one row per field map in fieldNames order, with
   * null values written as empty strings.
   */
  private byte[] createCsvFile(
      List<Map<String, Object>> fieldMaps, List<VeloxFieldDefinition<?>> fieldDefsList,
      List<String> fieldNames) throws RemoteException, ServerException, IOException {
    List<String[]> toCsv = new ArrayList<>();
    // create row of headers
    String[] header = new String[fieldDefsList.size()];
    for (int i = 0; i < fieldDefsList.size(); i++) {
      header[i] = fieldDefsList.get(i).getDisplayName();
    }

    toCsv.add(header);
    // The kk pattern gives the hour of day from 1 to 24, so midnight prints as 24:00 and 2:07 PM
    // as 14:07.
    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy kk:mm");
    // put values into row
    for (int i = 0; i < fieldMaps.size(); i++) {
      Map<String, Object> fieldMap = fieldMaps.get(i);
      String[] newline = new String[header.length];
      for (int fieldIndex = 0; fieldIndex < fieldDefsList.size(); fieldIndex++) {
        String fieldName = fieldNames.get(fieldIndex);
        Object value = fieldMap.get(fieldName);
        VeloxFieldDefinition<?> fieldDef = fieldDefsList.get(fieldIndex);
        if (fieldDef.getDataFieldType() == VeloxFieldDefinition.FieldType.DATE) {
          if (value != null) {
            String dateString = dateFormat.format(new Date((Long) value));
            newline[fieldIndex] = dateString;
          } else {
            newline[fieldIndex] = "";
          }
        } else {
          if (value != null) {
            // Non-date values use String.valueOf, so double precision settings do not apply in CSV
            // output.
            newline[fieldIndex] = String.valueOf(value);
          } else {
            newline[fieldIndex] = "";
          }
        }
      }
      toCsv.add(newline);
    }
    return CsvHelper.writeCSV(toCsv);
  }

  /**
   * Prompts until the name ends in the format's extension. Cancelling the dialog returns null,
   * which throws CancelException and ends the export. A key matching neither branch returns an
   * empty string.
   */
  private String createFilePath(String dataTypeName)
      throws ServerException, CancelException, InstantiationException, IllegalAccessException,
      RemoteException {
    String filePath = "";
    if (TagManager.getTagInstance(ExportToExcelTag.class).getTaskOptions()
        .contains(getTaskKey())) {
      String label = fieldNamesMap.size() == 1 ? "Enter file name (.xls): "
          : "Enter file name for the " + dataTypeName + " export (.xls): ";
      // The check is case-sensitive and needs no dot. "run" becomes "run.xls", and an empty entry
      // becomes the display name plus ".xls". "run.txt" or "run.XLS" already contains a dot, so it
      // stays unchanged and the dialog repeats.
      while (!filePath.matches(".*xls")) {
        filePath = clientCallback.showInputDialog(label);
        if (filePath != null) {
          filePath = this.scrubName(filePath);
        }
        if (filePath == null) {
          throw new CancelException();
        }
        if (!filePath.matches(".*[.].*")) {
          if (filePath.isEmpty()) {
            filePath = dataTypeDisplayName;
          }
          filePath += ".xls";
        }
      }
    } else if (ExportToCSVTag.EXPORT_TO_CSV_TOOLBAR_BUTTON.equals(getTaskKey())) {
      String label = fieldNamesMap.size() == 1 ? "Enter file name (.csv): "
          : "Enter file name for the " + dataTypeName + " export (.csv): ";
      // The same rules apply with "csv": for example, "plates" becomes "plates.csv", and
      // "plates.txt" is asked for again.
      while (!filePath.matches(".*csv")) {
        filePath = clientCallback.showInputDialog(label);
        if (filePath == null) {
          throw new CancelException();
        }
        filePath = this.scrubName(filePath);
        // As in the Excel branch, CSV names are scrubbed.
        if (!filePath.matches(".*[.].*")) {
          // provide a default in case all they do is hit return
          if (filePath.isEmpty()) {
            filePath = dataTypeDisplayName;
          }
          filePath += ".csv";
        }
      }
    }

    return filePath;
  }

  /**
   * Stores the bytes as an Attachment child of parentRecord, holding the file name, active task id
   * and path, then uploads the content and commits. run calls it with the experiment record.
   */
  private DataRecord createAttachment(
      DataRecord parentRecord, String filePath, byte[] fileBytes)
      throws RemoteException, IoError, InvalidValue, NotFound, AlreadyExists, ServerException {

    ArgsCheck.isNull(fileBytes, filePath);

    FileUpload file = new FileUpload(filePath, fileBytes);

    // now put byte array into attachment data record and add link to destination data
    // record
    Map<String, Object> attachment = new HashMap<>();

    attachment.put("AttachmentId", file.getFileName());
    attachment.put("ActiveTaskId", this.activeTask.getActiveTaskId());
    attachment.put("FilePath", file.getFilePath());

    // add new attachment as child of the parent record
    DataRecord attachmentRec = parentRecord.addChild("Attachment", attachment, user);

    // The upload follows addChild because it needs the new record, and storeAndCommit runs last so
    // the child and its content are committed together.
    managerContext.getDataMgmtServer().getDataManager(user).uploadAttachment(user, attachmentRec,
        file.getFileBytes(), file.getFileName(), null);
    dataRecordManager.storeAndCommit("Added attachment to " + parentRecord.getName(user), user);

    return attachmentRec;
  }

}
