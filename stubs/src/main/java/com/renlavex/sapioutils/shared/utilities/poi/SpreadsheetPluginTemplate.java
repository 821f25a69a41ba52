/*
 * Stand-in for the maker's plugin utilities (not the real library): the base of plugins that fill
 * a spreadsheet template with real POI. A template is a workbook read from the class path.
 */
package com.renlavex.sapioutils.shared.utilities.poi;

import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class SpreadsheetPluginTemplate extends DefaultGenericPlugin {

	/** The workbook at the class path resource (a path like com/renlavex/resources/PlateMapV4.xlsx). */
	protected Workbook loadWorkbook(String resourcePath) throws PoiException {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new PoiException("No spreadsheet template " + resourcePath);
			}
			return WorkbookFactory.create(in);
		} catch (IOException e) {
			throw new PoiException(e.getMessage(), e);
		}
	}

	/** The workbook's sheet of the name. */
	protected Sheet getWorksheet(Workbook workbook, String sheetName) throws PoiException {
		Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			throw new PoiException("The spreadsheet has no sheet " + sheetName);
		}
		return sheet;
	}
}
