/*
 * Stand-in for the maker's plugin utilities (not the real library): the page header of a PDF
 * report. It is a page event of the writer: as each page starts, the header table that the
 * subclass builds is written across the top margin. The logo is a small blank image.
 */
package com.renlavex.sapioutils.shared.utilities.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.sapioutils.shared.enums.SapioColors;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class AbstractSapioPDFHeader extends PdfPageEventHelper {
	public String title;
	public String subTitle;
	protected final PdfWriter pdfWriter;
	protected final Document pdfDocument;
	protected final ManagerContext managerContext;
	protected final Object informationObject;
	protected final Color titleColor = SapioColors.MENU_BLUE.getColor();
	protected final Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD);
	protected final Font subTitleFont = FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL);
	protected final Image sapioImage;

	protected AbstractSapioPDFHeader(String title, String subTitle, PdfWriter pdfWriter, Document pdfDocument,
			ManagerContext managerContext, Object informationObject) throws BadElementException, MalformedURLException, IOException {
		this.title = title;
		this.subTitle = subTitle;
		this.pdfWriter = pdfWriter;
		this.pdfDocument = pdfDocument;
		this.managerContext = managerContext;
		this.informationObject = informationObject;
		sapioImage = Image.getInstance(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), Color.WHITE);
		titleFont.setColor(titleColor);
	}

	/** The header's table; written at the top of each page as it starts (with the title then set). */
	protected abstract PdfPTable createHeaderTable();

	/** A cell spanning the columns, with the text in the font on the background colour (none when null). */
	protected PdfPCell createCell(String text, int colSpan, Font font, Color background) {
		PdfPCell cell = new PdfPCell(new Phrase(text == null ? "" : text, font));
		cell.setColspan(colSpan);
		if (background != null) {
			cell.setBackgroundColor(background);
		}
		return cell;
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		PdfPTable table = createHeaderTable();
		table.setTotalWidth(document.right() - document.left());
		table.writeSelectedRows(0, -1, document.left(), document.getPageSize().getHeight() - 2, writer.getDirectContent());
	}
}
