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

public class GenerateAliquotXLSX extends SpreadsheetPluginTemplate {

	/** The excel workbook */
	private Workbook workbook = null;
	/** The excel sheet that data will be spread over */
	private Sheet sheet = null;

	public PluginResult run() throws Throwable {

		// userObject must be a two-item list: the plate ID at index 0 and the rows of cell strings
		// at index 1.
		List<List<String>> csvData = (List<List<String>>) ((List) userObject).get(1);
		String plateId = (String) ((List) userObject).get(0);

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
		String tagValue = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
				taskOptions);
		// Unlike the CSV variant, a blank size tag stops the export with a failed result instead
		// of using defaults.
		if (StringUtils.isBlank(tagValue)) {
			displayWarning("Unable to determine the number of rows and columns to produce an XLSX file due to the missing task tag '"
					+ AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE.getPermutations().iterator().next() + "'.");
			return new PluginResult(false);
		}
		Matcher numColsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(tagValue);
		Matcher numRowsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(tagValue);
		// Both counts must match before either is applied. A partial parse failure keeps whichever
		// value was already assigned.
		if (numColsMatcher.find() && numRowsMatcher.find()) {
			String numColsString = numColsMatcher.group(1);
			String numRowsString = numRowsMatcher.group(1);

			try {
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
		sheet = this.createExcelPlateMap(plateId, csvData, sheet);
		// Save the file
		String workflowName = activeWorkflow != null ? activeWorkflow.getActiveWorkflowName()
				: notebookExperiment.getNotebookExperimentName(user);
		this.save(workbook, workflowName + ".xlsx", workflowName + ".xlsx");
		return new PluginResult(true);
	}

	/**
	 * Writes the given plate ID and data to the plate template.
	 * 
	 * @param plateId Input plate ID.
	 * @param data    Input data.
	 * @param sheet   Input sheet.
	 * @return Modified worksheet.
	 * @throws ServerException
	 */
	private Sheet createExcelPlateMap(String plateId, List<List<String>> data, Sheet sheet) throws ServerException {

		// First add the PlateID from the Accessioning Step.
		writeCell(-3, 2, plateId);

		// Then add the aliquot entries.
		int rowNum = 0; // 0 is the first row of the data
		for (List<String> row : data) {
			Row excelRow = sheet.getRow(rowNum);

			// Data column 0 is passed as 1 and shifted once more in writeCell, so it lands in
			// sheet column 2.
			int colNum = 1; // offset so the coordinate labels are not overwritten
			for (String columnValue : row) {

				// Write the value to the X coordinate in the Y row
				boolean result = this.writeCell(rowNum, colNum, columnValue);

				colNum++;

				if (!result) {
					// A failure to show the error is only printed, so writing continues.
					try {
						this.displayError("Failed to write cell");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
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

		// Data row r goes to sheet row r+3, and column c to sheet column c+1. Absent rows and
		// cells are created, so this never returns false.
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
			// With no client stream, nothing is written and run still reports success.
			if (ros == null) {
				return;
			}
			try (OutputStream os = RemoteOutputStream.localOutputStream(ros)) {
				workbook.write(os);
			}
		} catch (IOException e) {
			throw new PoiException(e.getMessage(), e);
		}
	}

}
