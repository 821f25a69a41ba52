/*
 * Renders one data record into an already open PDF document as bordered tables, one per data form
 * of the record's data type, followed by an eSignature details table when sign-in information is
 * given. Each field row puts the field's display name and type in the left third and its value in
 * the right two thirds. The constructor caches the field-definition manager and the fonts from the
 * manager context, so one instance can be reused for every record added to the same document.
 * createCell gives each cell a background, a column span and no borders, and the callers then turn
 * on only the border sides each row needs, so that the cells of a table together draw one box
 * around it.
 */
package com.renlavex.plugin.pdfs.esignrecordreport;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.SapioColors;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class makes the report body.
 * 
 */
public class EsignRecordReportBody extends ManagerBase {
	private Document document = null;
	private PdfWriter writer = null;
	/**
	 * One formatter is shared by the date field values and the signature date, so both print as
	 * month/day/four-digit year.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");// formats
																			// the
																			// date
	private Map<String, ArrayList<String>> dataTypesAndFieldsInOrder = new HashMap<String, ArrayList<String>>();
	/**
	 * Fetched once in the constructor and reused for every createBody call.
	 */
	private DataFieldDefinitionManager dataFieldDefManager;// the Data field
															// definition
															// manager
	private Font headerFont;// for the header
	private Font entryFont;// font for the record entries
	private Font workflowHeaderFont;
	private Font subtableFont;
	private Font subtableHeaderFont;

	// ------------------------------------------------------------

	public EsignRecordReportBody(PdfWriter pdfWriter, ManagerContext managerContext) throws RemoteException, ServerException {
		this.writer = pdfWriter;
		setManagerContext(managerContext);
		// Depends on the manager context set on the line before, since it asks the server for the
		// manager on behalf of the context's user.
		dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
		headerFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
		// Header cells sit on the MENU_BLUE background, so their text is drawn in white to stay
		// readable.
		headerFont.setColor(Color.WHITE);
		entryFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL);
		subtableHeaderFont = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD);
		subtableFont = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);
	}

	// ------------------------------------------------------------
	// Public Methods
	// ---------------
	/**
	 * Adds a table for each data form of the record, followed by the
	 * eSignature details when present.
	 * 
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws DocumentException
	 */
	public void createBody(ESignAuthentication authInfo, Document document, DataRecordMapPair pair)
			throws RemoteException, ServerException, DocumentException {
		String theDataTypeName = (String) pair.getDataRecord().getDataTypeName();
		// Forms and their field definitions come from the record's data type, not from the record
		// itself, so every record of one type gets the same table layout.
		DataFieldDefinitions defs = dataFieldDefManager.getDataFieldDefinitions(theDataTypeName);// data
																									// field
																									// definitions
		List<DataForm> formList = defs.getDataFormList(false);// referencing
																// forms
		for (DataForm form : formList) {
			// With 100 columns, column spans act as percentages: 100 for the full-width form
			// header, and 33 plus 67 for each label and value pair.
			PdfPTable table = new PdfPTable(100);
			table.setWidthPercentage(100);
			String formName = form.getName();
			PdfPCell headerCell = createCell(formName, 100, headerFont, SapioColors.MENU_BLUE.getColor());
			headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			headerCell.enableBorderSide(Rectangle.BOX);
			table.addCell(headerCell);

			List<DataFieldDefinition> defList = defs.getDataFieldDefsForForm(formName);
			PdfPCell cell = null;

			Iterator<DataFieldDefinition> defItr = defList.iterator();
			while (defItr.hasNext()) {// as long as there are more defs just
										// keep printing them all off
				DataFieldDefinition def = defItr.next();
				// This type string is what decides below whether the raw value is formatted as a
				// date.
				String type = DataFieldDefinition.getStringForType(def.dataFieldType);
				String fieldName = def.displayName;
				cell = createCell(fieldName + " (" + type + "):", 33, entryFont, null);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.enableBorderSide(Rectangle.LEFT);
				// Only the last field of the form gets a bottom border, which closes the box that
				// the left and right borders start on each row; for a form with three fields, only
				// the third row's two cells get one.
				if (!defItr.hasNext()) {
					cell.enableBorderSide(Rectangle.BOTTOM);
				}
				table.addCell(cell);
				Object value = pair.get(def.dataFieldName);
				String stringValue = "";
				// Date fields must hold epoch milliseconds as a Long for this cast, so 0L prints
				// as 01/01/1970 in a UTC time zone. Any other non-null value is printed through
				// string concatenation, and a null value stays an empty cell.
				if (value != null && "Date".equals(type)) {
					stringValue = format.format(new java.util.Date((Long) value));
				} else if (value != null) {
					stringValue = value + "";
				}
				cell = createCell(stringValue, 67, entryFont, null);
				cell.enableBorderSide(Rectangle.RIGHT);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				if (!defItr.hasNext()) {
					cell.enableBorderSide(Rectangle.BOTTOM);
				}
				table.addCell(cell);

			}
			// Now add the form table
			table.setSpacingAfter(28);
			// The 28-point gap after each table keeps consecutive form tables, and the signature
			// table that follows them, apart.
			document.add(table);
		}
		// now add the signature
		if (authInfo != null) {
			// The signature table is added only when sign-in information is present, and it holds
			// five label and value rows.
			UserInfo info = authInfo.getUserInfo();

			PdfPTable commentTable = new PdfPTable(100);
			commentTable.setWidthPercentage(100);
			String commentTitle = "eSignature Details";
			PdfPCell headerCell = createCell(commentTitle, 100, headerFont, SapioColors.MENU_BLUE.getColor());
			headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			headerCell.enableBorderSide(Rectangle.BOX);
			commentTable.addCell(headerCell);

			PdfPCell cell = createCell("eSignature:", 33, entryFont, null);
			cell.enableBorderSide(Rectangle.LEFT);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			commentTable.addCell(cell);
			cell = createCell(info.getFirstName() + " " + info.getLastName(), 67, entryFont, null);
			cell.enableBorderSide(Rectangle.RIGHT);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			commentTable.addCell(cell);
			cell = createCell("eSignature Date:", 33, entryFont, null);
			cell.enableBorderSide(Rectangle.LEFT);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			commentTable.addCell(cell);
			// The date shown is the moment the page is rendered, not a time taken from the sign-in
			// information.
			java.util.Date date = new java.util.Date();
			String formattedDate = format.format(date);
			cell = createCell(formattedDate, 67, entryFont, null);
			cell.enableBorderSide(Rectangle.RIGHT);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			commentTable.addCell(cell);
			cell = createCell("User Name:", 33, entryFont, null);
			cell.enableBorderSide(Rectangle.LEFT);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			commentTable.addCell(cell);
			cell = createCell(info.getUsername(), 67, entryFont, null);
			cell.enableBorderSide(Rectangle.RIGHT);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			commentTable.addCell(cell);
			cell = createCell("Group Name:", 33, entryFont, null);
			cell.enableBorderSide(Rectangle.LEFT);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			commentTable.addCell(cell);
			cell = createCell(info.getGroupName(), 67, entryFont, null);
			cell.enableBorderSide(Rectangle.RIGHT);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			commentTable.addCell(cell);
			cell = createCell("Comment:", 33, entryFont, null);
			cell.enableBorderSide(Rectangle.LEFT);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			// Comment is the last row, so both of its cells get the bottom border that closes the
			// box.
			cell.enableBorderSide(Rectangle.BOTTOM);
			commentTable.addCell(cell);
			// A null comment still renders, because createCell turns null text into an empty
			// string.
			cell = createCell(authInfo.getUserComment(), 67, entryFont, null);
			cell.enableBorderSide(Rectangle.RIGHT);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.enableBorderSide(Rectangle.BOTTOM);
			commentTable.addCell(cell);
			commentTable.setSpacingAfter(28);
			document.add(commentTable);
		}
	}

	// ------------------------------------------------------------
	// Helper Methods
	// --------------
	public PdfPCell createCell(String text, int colSpan, Font font, Color color) {// makes
		// a
		// table
		// cell
		// that
		// automatically
		// works
		// with
		// the
		// color
		// scheme

		if (color == null) {// if there's not a color, just make it white
			// A null color means a white background.
			color = Color.WHITE;
		}
		if (text == null) {// if there's not text, just make an empty string
			text = "";
		}
		PdfPCell tableCell = new PdfPCell(new Paragraph(text, font));// create
																		// the
																		// cell
		tableCell.setBackgroundColor(color);
		// Cells start with every border off, so a caller must enable each side it wants drawn.
		tableCell.disableBorderSide(Rectangle.BOX);// by default all cells have
													// no borders
		tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);// all cells are
																// left aligned
																// by default
		tableCell.setColspan(colSpan);
		return tableCell;
	}
}
