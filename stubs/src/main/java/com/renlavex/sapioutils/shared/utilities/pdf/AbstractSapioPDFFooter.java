/*
 * Stand-in for the maker's plugin utilities (not the real library): the page footer of a PDF
 * report. It is a page event of the writer: as each page starts, the footer table (by default
 * the title and the page number) is written in the bottom margin.
 */
package com.renlavex.sapioutils.shared.utilities.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public abstract class AbstractSapioPDFFooter extends PdfPageEventHelper {
	public String title;
	protected final PdfWriter footerWriter;
	protected final Document footerDocument;
	protected final Font footerFont = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);

	protected AbstractSapioPDFFooter(String title, PdfWriter writer, Document document) {
		this.title = title;
		this.footerWriter = writer;
		this.footerDocument = document;
	}

	/** The footer's table: the title and the page number. */
	protected PdfPTable createFooter() {
		PdfPTable table = new PdfPTable(2);
		PdfPCell cell = new PdfPCell(new Paragraph(title == null ? "" : title, footerFont));
		cell.disableBorderSide(Rectangle.BOX);
		table.addCell(cell);
		cell = new PdfPCell(new Paragraph("p" + footerWriter.getCurrentPageNumber(), footerFont));
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.disableBorderSide(Rectangle.BOX);
		table.addCell(cell);
		return table;
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		PdfPTable table = createFooter();
		table.setTotalWidth(document.right() - document.left());
		table.writeSelectedRows(0, -1, document.left(), document.bottom() - 2, writer.getDirectContent());
	}
}
