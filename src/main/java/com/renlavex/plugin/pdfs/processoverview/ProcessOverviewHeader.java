/*
 * Builds the page header table for the process overview PDF on a shared header base class, which
 * provides title, subTitle, the fonts, titleColor and sapioImage. The layout is a 100-column,
 * four-row design: logo with title, full-width rule, subtitle with an empty cell, then a blank
 * spacer. The title here is left-aligned.
 */
package com.renlavex.plugin.pdfs.processoverview;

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

public class ProcessOverviewHeader extends AbstractSapioPDFHeader {

	public ProcessOverviewHeader(final String pTitle, final String pSubTitle, final PdfWriter pPdfWriter, final Document pPdfDoc, final ManagerContext pManagerContext,
			final Object pInformationObject) throws BadElementException, MalformedURLException, IOException {
		// The base receives null instead of pInformationObject, so whatever the caller passes for
		// it has no effect.
		super(pTitle, pSubTitle, pPdfWriter, pPdfDoc, pManagerContext, null);
	}

	public PdfPTable createHeaderTable() {

		// The spans in each row add up to 5 * colSpan: 20+80, 100, 80+20, then 100.
		final int colSpan = 20;

		final PdfPTable headerTable = new PdfPTable(5 * colSpan);
		headerTable.setWidthPercentage(100);
		headerTable.setKeepTogether(true);

		PdfPCell tableCell = new PdfPCell();
		{
			tableCell.setBorderWidth(2f);
			tableCell.setBorderColor(titleColor);
			tableCell.addElement(new Chunk(sapioImage, 0, 0));
			// Mask 15 clears every side before side 2 restores only the bottom border, drawn as a
			// 2-point line in titleColor.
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
			// Alignment 0 is left and vertical 6 is bottom, so the title sits on the underline
			// next to the logo.
			tableCell.setHorizontalAlignment(0);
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

		// Copying subTitle throws NullPointerException when it is null, so the base must hold a
		// value.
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
