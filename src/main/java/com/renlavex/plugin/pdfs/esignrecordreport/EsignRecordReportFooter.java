/*
 * Builds the footer table for the eSign record report. The base class is the one that calls
 * createFooter to obtain it, while the title and signature are public fields that PDFFactory sets
 * before the document is opened and updates as each record is written. Every page shows the title
 * and a page number such as "p3". Only page one of the writer adds the signature name over a rule,
 * together with the current date.
 */
package com.renlavex.plugin.pdfs.esignrecordreport;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.sapioutils.shared.utilities.pdf.AbstractSapioPDFFooter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EsignRecordReportFooter extends AbstractSapioPDFFooter {
	private PdfWriter pdfWriter = null;
	private Document pdfDocument = null;
	public String title;
	public String signature;

	// ------------------------------------------------------------

	public EsignRecordReportFooter(final String title, PdfWriter writer, Document document) {
		super(title, writer, document);
		this.title = title;
		this.pdfWriter = writer;
		this.pdfDocument = document;
	}

	// ------------------------------------------------------------

	/**
	 * Called by super, needs to be defined here to be ran.
	 */
	protected PdfPTable createFooter() {
		// There are 20 columns. The title row and the page number row each span all 20, and the
		// first-page row splits them into 3 label, 5 signature, 3 blank and 9 date.
		PdfPTable footerTable = new PdfPTable(20);
		// The width is the page's right edge minus both margins: with a LETTER page of 612 points
		// and the 9-point margins PDFFactory uses, that is 594 points.
		footerTable.setTotalWidth((pdfDocument.getPageSize().getRight() - pdfDocument.leftMargin()
				- pdfDocument.rightMargin()));
		footerTable.setWidthPercentage(80);
		PdfPCell tableCell = new PdfPCell(new Paragraph(title, footerFont));
		tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		tableCell.setColspan(20);
		tableCell.disableBorderSide(Rectangle.BOX);
		footerTable.addCell(tableCell);
		// The page number is read when the footer is built, so it shows the page being finished.
		tableCell = new PdfPCell(new Paragraph("p" + pdfWriter.getCurrentPageNumber(), footerFont));
		tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		tableCell.disableBorderSide(Rectangle.BOX);
		tableCell.setColspan(20);
		footerTable.addCell(tableCell);
		// This checks the writer's page, not each record's first page, so in a report with several
		// records only the first page carries the signature.
		if (pdfWriter.getCurrentPageNumber() == 1) {
			tableCell = new PdfPCell(new Paragraph("Signature:", footerFont));
			tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			tableCell.setColspan(3);
			tableCell.disableBorderSide(Rectangle.BOX);
			footerTable.addCell(tableCell);

			tableCell = new PdfPCell(new Paragraph(signature, footerFont));
			tableCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			tableCell.setColspan(5);
			tableCell.disableBorderSide(Rectangle.BOX);
			// Only the bottom border is drawn here, which gives the signer's name an underline.
			tableCell.enableBorderSide(Rectangle.BOTTOM);
			footerTable.addCell(tableCell);

			tableCell = new PdfPCell(new Paragraph(" ", footerFont));
			tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			tableCell.setColspan(3);
			tableCell.disableBorderSide(Rectangle.BOX);
			footerTable.addCell(tableCell);

			// The date is the time of rendering, in the same month/day/year form as the body.
			java.util.Date date = new java.util.Date();
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
			String formattedDate = format.format(date);
			tableCell = new PdfPCell(new Paragraph(formattedDate, footerFont));
			tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			tableCell.setColspan(9);
			tableCell.disableBorderSide(Rectangle.BOX);
			footerTable.addCell(tableCell);
		}

		return footerTable;
	}
}
