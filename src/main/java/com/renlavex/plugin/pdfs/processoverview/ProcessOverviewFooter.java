/*
 * Supplies the process overview footer by passing its text, writer and document straight to the
 * shared footer base class, adding no behavior of its own.
 */
package com.renlavex.plugin.pdfs.processoverview;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.sapioutils.shared.utilities.pdf.AbstractSapioPDFFooter;

public class ProcessOverviewFooter extends AbstractSapioPDFFooter {

	public ProcessOverviewFooter(final String pFooterString, final PdfWriter pPdfWriter, final Document pPdfDoc) {
		super(pFooterString, pPdfWriter, pPdfDoc);
	}

}
