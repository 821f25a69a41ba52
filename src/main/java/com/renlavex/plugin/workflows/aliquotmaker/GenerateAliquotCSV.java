package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.io.RemoteOutputStream;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskStepImpl;
import com.renlavex.sapioutils.shared.utilities.poi.PoiException;
import com.renlavex.sapioutils.shared.utilities.poi.SpreadsheetPluginTemplate;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class GenerateAliquotCSV extends SpreadsheetPluginTemplate {

	/** The excel workbook */
	private Workbook workbook = null;
	/** The excel sheet that data will be spread over */
	private Sheet sheet = null;

	public PluginResult run() throws Throwable {

		// userObject must be a list of rows, each a list of cell strings in plate-column order.
		List<List<String>> csvData = (List<List<String>>) userObject;

		Step task = null;
		if (activeTask != null) {
			task = new TaskStepImpl(activeTask, getExemplarContext());
		} else {
			task = new EntryStepImpl(notebookExperiment, experimentEntry, getExemplarContext());
		}

		Map<String, String> taskOptions = task.getOptions();

		// Set the default number of rows and columns if they cannot be found in the
		// task options
		Integer numPlateCols = 12;
		Integer numPlateRows = 8;

		// Grab the number of rows and columns from the task option if present
		String tagValue = StringUtils.defaultString(TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
				taskOptions));
		// Both regexes must match before either count is used. If only one matches, both defaults
		// are kept.
		Matcher numColsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(tagValue);
		Matcher numRowsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(tagValue);
		if (numColsMatcher.find() && numRowsMatcher.find()) {
			String numColsString = numColsMatcher.group(1);
			String numRowsString = numRowsMatcher.group(1);

			try {
				// If parsing rows fails after columns succeeded, the parsed column count stays.
				// For example "COLUMNS(24)" with a bad row value gives 24 x 8.
				numPlateCols = Integer.parseInt(numColsString);
				numPlateRows = Integer.parseInt(numRowsString);
			} catch (Throwable t) {
				displayWarning("Failed to parse number of rows & cols to determine size for plate");
				logError("Failed to parse number of rows & cols to determine size for plate", t);
			}
		}

		// Load the plate map template matching the plate size
		if (numPlateCols * numPlateRows == 384) {
			workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV2_384.xlsx");
		} else {
			workbook = super.loadWorkbook("com/renlavex/resources/PlateMapV4.xlsx");
		}
		// Get the plate map sheet of the workbook
		sheet = super.getWorksheet(workbook, "PlateMap");

		// Add data to the workbook
		sheet = this.createExcelPlateMap(csvData, sheet);

		// Save the file
		String workflowName = activeWorkflow != null ? activeWorkflow.getActiveWorkflowName()
				: notebookExperiment.getNotebookExperimentName(user);
		// The file is named after the workflow, or after the notebook experiment when no workflow
		// is active.
		this.save(workbook, workflowName + ".xlsx", workflowName + ".xlsx");
		return new PluginResult(true);
	}

	/**
	 * Writes the given data to the plate template.
	 * 
	 * @param data   Input data.
	 * @param sheet  Input sheet.
	 * @return Modified worksheet.
	 * @throws RemoteException
	 * @throws ServerException
	 */
	private Sheet createExcelPlateMap(List<List<String>> data, Sheet sheet) throws ServerException, RemoteException {

		/** =========================== WRITE ALIQUOTS TO SPREADSHEET ======== **/
		// We will enter each aliquot value into the plate map
		int rowNum = 0; // 0 is the first row of the data
		for (List<String> row : data) {
			// This row lookup is never used. All writes go through writeCell.
			Row excelRow = sheet.getRow(rowNum);

			// Data column 0 is passed as 1, and writeCell adds 1 more, so the first value lands in
			// sheet column 2.
			int colNum = 1; // offset so the coordinate labels are not overwritten
			for (String columnValue : row) {

				// Write the value to the X coordinate in the Y row
				boolean result = this.writeCell(rowNum, colNum, columnValue);

				colNum++;

				if (!result) {
					this.displayError("Failed to write cell");
				}
			}
			rowNum++;
		}

		return sheet;
	}

	/**
	 * Wraps POI write
	 * 
	 * @param rowNum
	 *            The row of the data that needs to be written to.
	 * 
	 * @param colNum
	 *            The column of the data that needs to be written to.
	 * 
	 * @param value
	 *            The value that needs to be written to the Excel cell.
	 * 
	 * @return true if the write was successful
	 */
	private boolean writeCell(int rowNum, int colNum, String value) {

		// Data row r maps to sheet row r+3, and data column c to sheet column c+1. Missing rows
		// and cells are created, so this always returns true.
		Row row = sheet.getRow(rowNum + 3); // row 0 of data is now at row 3 of sheet, sigh
		if (row == null) {
			row = sheet.createRow(rowNum + 3);
		}

		Cell cell = row.getCell(colNum + 1); // data columns are shifted one column right in the sheet
		if (cell == null) {
			cell = row.createCell(colNum + 1);
		}

		cell.setCellValue(value);

		return true;

	}

	/**
	 * Passes File to Client-side for writing to disk
	 * 
	 * @param workbook
	 *            Input file.
	 * 
	 * @param filePath
	 *            The filesystem path of the file
	 * 
	 * @param fileName
	 *            The name of the file on the client
	 * 
	 * @throws ServerException
	 */
	private void save(Workbook workbook, String filePath, String fileName) throws ServerException, PoiException {
		try (RemoteOutputStream ros = clientCallback.openFileOutputStream(fileName)) {
			// A null stream means the client gave no file to write, so the save is skipped
			// silently.
			if (ros == null) {
				return;
			}
			try (OutputStream os = RemoteOutputStream.localOutputStream(ros)) {
				workbook.write(os);
			}
		} catch (IOException e) {
			// I/O failures during the write or close are rethrown as PoiException.
			throw new PoiException(e.getMessage(), e);
		}
	}

}
