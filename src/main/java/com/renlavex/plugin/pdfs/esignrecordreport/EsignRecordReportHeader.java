/*
 * Builds the page header table for an e-sign record report on a shared PDF header base class,
 * whose fields title, subTitle, titleFont, subTitleFont, titleColor and sapioImage supply the
 * content. The constructor hands every argument to the base unchanged. createHeaderTable lays out
 * a 100-column table as four rows: the image beside a centered title, a full-width rule, the
 * subtitle beside an empty cell, and a blank spacer.
 */
package com.renlavex.plugin.pdfs.esignrecordreport;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.pdf.AbstractSapioPDFHeader;

import java.io.IOException;
import java.net.MalformedURLException;

public class EsignRecordReportHeader extends AbstractSapioPDFHeader {

	public EsignRecordReportHeader(final String pTitle, final String pSubTitle, final PdfWriter pPdfWriter, final Document pPdfDoc, final ManagerContext pManagerContext, final Object pInformationObject)
			throws BadElementException, MalformedURLException, IOException {
		super(pTitle, pSubTitle, pPdfWriter, pPdfDoc, pManagerContext, pInformationObject);
	}

	@Override
	protected PdfPTable createHeaderTable() {
		// Each row's spans must total the 100 columns (20+80, 100, 80+20, 100), or later cells
		// would wrap into the wrong row.
		final int colSpan = 20;

		final PdfPTable headerTable = new PdfPTable(5 * colSpan);
		headerTable.setWidthPercentage(100);
		headerTable.setKeepTogether(true);

		PdfPCell tableCell = new PdfPCell();
		{
			tableCell.setBorderWidth(2f);
			tableCell.setBorderColor(titleColor);
			tableCell.addElement(new Chunk(sapioImage, 0, 0));
			// Clearing mask 15 turns off all four borders, then side 2 re-enables only the bottom,
			// so the cell shows as a 2-point underline in titleColor.
			tableCell.disableBorderSide(15);
			tableCell.setColspan(colSpan);
			tableCell.enableBorderSide(2);
		}
		headerTable.addCell(tableCell);

		String text = title;
		tableCell = createCell(text, 4 * colSpan, titleFont, null);
		{
			tableCell.setBorderColor(titleColor);
			tableCell.setBorderWidth(2f);
			tableCell.disableBorderSide(15);
			tableCell.enableBorderSide(2);
			// Horizontal 1 centers the title and vertical 6 keeps it at the bottom, on the
			// underline.
			tableCell.setHorizontalAlignment(1);
			tableCell.setVerticalAlignment(6);
		}
		headerTable.addCell(tableCell);

		tableCell = createCell(null, 5 * colSpan, subTitleFont, null);
		{
			tableCell.setBorderColor(titleColor);
			tableCell.disableBorderSide(15);
			tableCell.enableBorderSide(2);
		}
		headerTable.addCell(tableCell);

		// subTitle must be non-null here, because copying a null String throws
		// NullPointerException.
		text = new String(subTitle);
		tableCell = createCell(text, (5 * colSpan) - colSpan, subTitleFont, null);
		{
			tableCell.setBorderWidth(1f);
			tableCell.disableBorderSide(15);
			tableCell.enableBorderSide(2);
		}
		headerTable.addCell(tableCell);

		tableCell = createCell(null, colSpan, subTitleFont, null);
		headerTable.addCell(tableCell);

		tableCell = createCell(" ", 5 * colSpan, subTitleFont, null);
		headerTable.addCell(tableCell);

		return headerTable;
	}

}
