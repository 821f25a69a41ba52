/*
 * Writes the samples of each plate attached to the active task into an Excel plate-map template
 * and delivers the result, as an experiment attachment when an experiment is found or otherwise as
 * a file sent to the client. shouldRun stores the task options that run reads. run builds the list
 * of sample fields to show and picks one of two templates by whether the option mentions 384. It
 * then either saves one workbook per plate or places every plate on its own sheet of a single
 * workbook. createExcelPlateMap fills wells through writeCell, which writes into the shared sheet
 * field, so run must point that field at the target sheet first.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.io.RemoteOutputStream;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.poi.PoiException;
import com.renlavex.sapioutils.shared.utilities.poi.SpreadsheetPluginTemplate;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fileexport.ExportPlatemapToExcelTag;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportPlateMapSubmit extends SpreadsheetPluginTemplate {
    /**
     * Set only by run, when the option value matches the single-file pattern.
     */
    private boolean singleFile = false;
    /**
     * Filled by shouldRun and read again by run, so shouldRun must have been called first.
     */
    private Map<String, String> taskOptions;
    /**
     * Ordered sample field names whose values are stacked one per line in each well's cell; run
     * always puts SampleId in it.
     */
    private List<String> fieldsToWrite;
    private Workbook workbook = null;
    /**
     * Sheet that writeCell fills, while createExcelPlateMap writes header cells through its own
     * parameter, so both must refer to the same sheet.
     */
    private Sheet sheet = null;
    /**
     * Null when the experiment lookup fails; then files go straight to the client and no run id is
     * written.
     */
    DataRecord experiment;

    public ExportPlateMapSubmit() {
        setTaskSubmit(true);
        setOrder(PluginOrder.LATE.getOrder());
    }

    @Override
    protected boolean shouldRun() throws Exception {
        taskOptions = activeTask.getTask().getTaskOptions();
        return TagUtilities.isTaskKeyInTask(ExportPlatemapToExcelTag.EXPORT_PLATEMAP_TO_EXCEL, taskOptions);
    }

    @Override
    public PluginResult run() throws Exception {
        // Null when the option carries no value, and every later use of it checks for null first.
        String optionValue = TagUtilities.getTaskOptionValue(ExportPlatemapToExcelTag.EXPORT_PLATEMAP_TO_EXCEL, taskOptions);
        // The matcher is only created when the option has a value; the later null checks skip it
        // otherwise.
        Matcher fieldsToShowMatcher = optionValue == null ? null : ExportPlatemapToExcelTag.FIELDS_TO_SHOW.getRegex().matcher(optionValue);
        // Default list when the option does not match the fields pattern: only SampleId.
        fieldsToWrite = new ArrayList<>();
        //Always write sample id
        fieldsToWrite.add("SampleId");
        if (optionValue != null && fieldsToShowMatcher.matches()){
            String fieldsToShow = null;
            // groupCount reports the groups defined in the pattern, not the groups that matched,
            // so this depends on the pattern's shape rather than on the user's input.
            if (fieldsToShowMatcher.groupCount() != 1) {
                clientCallback.displayError("The given fields were formatted incorrectly");
                return new PluginResult(false);
            }
            fieldsToShow = fieldsToShowMatcher.group(1);
            if (fieldsToShow == null || fieldsToShow.isEmpty()){
                clientCallback.displayError("No fields were provided to show. Please review your task options");
                return new PluginResult(false);
            }
            // Example: a captured group of "Volume, Concentration" becomes [Volume, Concentration]
            // after trimming, and SampleId is appended, giving [Volume, Concentration, SampleId].
            String[] tempFieldsToWrite = fieldsToShow.split(",");
            fieldsToWrite = new ArrayList<>();
            for (String field : tempFieldsToWrite){
                fieldsToWrite.add(field.trim());
            }
            if (!fieldsToWrite.contains("SampleId")){
                fieldsToWrite.add("SampleId");
            }
        }
        if (optionValue != null && optionValue.contains("384")) {
            workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV2_384.xlsx");
        } else {
            workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV4.xlsx");
        }
        if ( optionValue != null && ExportPlatemapToExcelTag.SINGLE_FILE.matches(optionValue)) {
            singleFile = true;
        }
        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        //Need to automatically upload to experiment attachments
        try {
            // A server failure or a null along the lookup both leave experiment null instead of
            // stopping the export.
            experiment = drum.getExperiment();
        } catch (ServerException e){
            experiment = null;
        } catch (NullPointerException npe){
            experiment = null;
        }
        this.sheet = super.getWorksheet(workbook, "PlateMap");
        // Each plate's samples are its Sample children, each written into the well named by its
        // row and column positions.
        List<DataRecord> plates = activeTask.getAttachedDataRecords("Plate", user);
        int plateCount = 0;
        if (!singleFile) {
            for (DataRecord plate : plates) {
                plateCount += 1;
                List<DataRecord> samples = Arrays.asList(plate.getChildrenOfType("Sample", user));
                String plateName = plate.getStringVal("PlateId", user);
                this.sheet = createExcelPlateMap(plateName, samples, this.sheet);
                if (experiment != null) {
                    DataRecord attachment = experiment.addChild("Attachment", user);
                    attachment.setDataField("AttachmentId", "Origin Plate Map " + plateCount, user);
                    attachment.setDataField("FilePath", "PlateMap" + plateCount + ".xlsx", user);
                    // Plates are counted from 1, so the third plate is saved as PlateMap3.xlsx and
                    // labeled Origin Plate Map 3.
                    save(attachment, workbook, "PlateMap" + plateCount + ".xlsx", "PlateMap" + plateCount + ".xlsx");
                } else {
                    save(null, workbook, "PlateMap" + plateCount + ".xlsx", "PlateMap" + plateCount + ".xlsx");
                }
                // A fresh template is loaded after each save so the next plate starts from blank
                // wells rather than the previous plate's values.
                if (optionValue != null && optionValue.contains("384")) {
                    workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV2_384.xlsx");
                } else {
                    workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV4.xlsx");
                }
                this.sheet = super.getWorksheet(workbook, "PlateMap");
            }
        } else {
            // Clones the first sheet once per extra plate and renames the sheet at index i to
            // PlateMap plus i; with three plates, the second and third plates use PlateMap1 and
            // PlateMap2.
            for (int i = 0; i < plates.size(); i++){
                if (i > 0){
                    workbook.cloneSheet(0);
                    workbook.setSheetName(i, "PlateMap"+i);
                }
            }
            for (DataRecord plate : plates) {
                plateCount += 1;
                List<DataRecord> samples = Arrays.asList(plate.getChildrenOfType("Sample", user));
                String plateName = plate.getStringVal("PlateId", user);
                if (plateCount > 1){
                    // Must happen before createExcelPlateMap because writeCell fills the sheet
                    // field, not the method's parameter; the first plate keeps the template's
                    // PlateMap sheet.
                    this.sheet = super.getWorksheet(workbook, "PlateMap"+ (plateCount -1));
                }
                this.sheet = createExcelPlateMap(plateName, samples, this.sheet);
            }
            // One workbook holding all plates is saved and named by the plate count, e.g.
            // PlateMaps3.xlsx for three plates.
            if (experiment != null) {
                DataRecord attachment = experiment.addChild("Attachment", user);
                attachment.setDataField("AttachmentId", "Origin Plate Maps " + plateCount, user);
                attachment.setDataField("FilePath", "PlateMaps" + plateCount + ".xlsx", user);
                save(attachment, workbook, "PlateMaps" + plateCount + ".xlsx", "PlateMaps" + plateCount + ".xlsx");
            } else {
                save(null, workbook, "PlateMaps" + plateCount + ".xlsx", "PlateMaps" + plateCount + ".xlsx");
            }
        }
        return new PluginResult(true);
    }

    /**
     * Writes each sample's chosen values into its well, then puts the plate name in cell 3 and,
     * when an experiment exists, its ExperimentId in cell 7 of the first row; returns the sheet it
     * was given.
     */
    Sheet createExcelPlateMap(String plateName, List<DataRecord> samples, Sheet sheet) throws RemoteException, ServerException, NotFound, IoError {
        List<Map<String, Object>> samplesFields = dataRecordManager.getFieldsForRecords(samples, user);
        for (Map<String, Object> sampleFields : samplesFields){
            List<String> valuesToWrite = new ArrayList<>();
            for (String field : fieldsToWrite) {
                // String concatenation turns a missing value into the text null, which the check
                // below replaces with an empty entry so the field still keeps its line in the
                // cell.
                String fieldValue = "" + sampleFields.get(field);
                if (fieldValue != null && !fieldValue.isEmpty() && !fieldValue.equalsIgnoreCase("null")){
                    valuesToWrite.add(fieldValue);
                } else {
                    valuesToWrite.add("");
                }
            }
            // A sample without both positions gives a null position, so writeCell returns false
            // and an error is shown, but the remaining samples are still written.
            boolean result = writeCell(getPosition(sampleFields), valuesToWrite);
            if (!result){
                displayError("Failed to write cell");
            }
        }
        // Without a plate name the header row is left untouched.
        if (plateName != null && !plateName.isEmpty()){
            Row row0 = sheet.getRow(0);
            Cell plateCell = row0.getCell(3);
            Cell runIdCell = row0.getCell(7);
            if (plateCell == null ){
                plateCell = row0.createCell(3);
            }
            if (runIdCell == null ){
                runIdCell = row0.createCell(7);
            }
            if (experiment != null) {
                String runId = experiment.getStringVal("ExperimentId", user);
                runIdCell.setCellValue(runId);
            }
            plateCell.setCellValue(plateName);
        } else {
            return sheet;
        }
        return sheet;
    }

    /**
     * Column numbers are shifted one to the right, so column 1 lands in cell index 2.
     */
    private boolean writeCell(Row row, Integer col, String value){
        Cell cell = row.getCell(col + 1);
        if (cell == null){
            cell = row.createCell(col + 1);
        }
        cell.setCellValue(value);
        return true;
    }

    /**
     * Maps a position such as B7 to a cell: the letter is offset from A (B gives 1) and moved down
     * three rows to row index 4, and 7 goes to cell index 8. Each value is followed by a CRLF
     * break, so the cell holds one field per line, including a trailing break.
     */
    private boolean writeCell(String rowCol, List<String> values){
        if (rowCol == null || rowCol.length() < 2){
            return false;
        }
        char charRow = rowCol.charAt(0);
        int charIntRow = (int) charRow - 65;
        // A non-numeric part after the letter makes parseInt throw NumberFormatException, which is
        // not caught here.
        Integer colNum = Integer.parseInt(rowCol.substring(1));
        Row row = sheet.getRow(charIntRow + 3);
        if (row == null){
            row = sheet.createRow(charIntRow + 3);
        }
        StringBuilder cellString = new StringBuilder();
        for (String value : values){
            cellString.append(value);
            cellString.append("\r\n");
        }
        return writeCell(row, colNum, cellString.toString());
    }

    /**
     * With no attachment, the workbook is streamed to a client file, and nothing is written if the
     * client returns no stream; otherwise it is stored as the attachment's data and then sent from
     * that record to the user. An IOException is rethrown as PoiException.
     */
    private void save(DataRecord attachment, Workbook workbook, String filePath, String fileName) throws ServerException, PoiException {
        try {
            if (attachment == null){
                try (RemoteOutputStream ros = clientCallback.openFileOutputStream(fileName)) {
                    if (ros == null) {
                        return;
                    }
                    try (OutputStream os = RemoteOutputStream.localOutputStream(ros)) {
                        workbook.write(os);
                    }
                }
            } else {
                try (OutputStream os = attachment.openAttachmentDataOutputStream(user)) {
                    workbook.write(os);
                }
                StreamingUtil.writeStreamFromRecordToUser(attachment, fileName, getExemplarContext());
            }
        } catch (IOException e) {
            throw new PoiException(e.getMessage(), e);
        }
    }

    /**
     * Joins RowPosition and ColPosition, e.g. B and 7 give B7, and returns null when either is
     * absent or null; RowPosition is cast to String, so a non-string value throws
     * ClassCastException.
     */
    public static String getPosition(Map<String, Object> dataRecordFields) {
        if (dataRecordFields.containsKey("RowPosition") & dataRecordFields.get("RowPosition") != null &&
                dataRecordFields.containsKey("ColPosition") && dataRecordFields.get("ColPosition") != null) {
            return new String((String) dataRecordFields.get("RowPosition") + dataRecordFields.get("ColPosition"));
        } else {
            return null;
        }
    }

}
