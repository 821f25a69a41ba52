/*
 * Renders the body of a process overview PDF: for each workflow it adds a 150-column table showing
 * the workflow name as a link, its input sample types, its completion contribution and a
 * three-wide grid of enabled QC experiment names, then draws a grey arrow beneath every table but
 * the last. Workflow objects and DataRecordMapPair entries are matched by index, and QC flags come
 * from each pair's QCConfig child records through getEnabledExperimentNames. createCell and
 * createLinkCell return borderless cells that callers frame by enabling chosen sides. The
 * constructor stores the writer used for drawing and creates the fonts.
 */
package com.renlavex.plugin.pdfs.processoverview;

import com.lowagie.text.Anchor;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapioutils.shared.enums.QcExperimentType;
import com.renlavex.sapioutils.shared.enums.SapioColors;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProcessOverviewProcessBody extends ManagerBase {

	Document						document			= null;
	PdfWriter						writer				= null;
	PdfContentByte					cb;
	boolean							backgroundColorToggle = true;

	Font										headerFont			= null;
	Font										entryFont			= null;
	Font									workflowHeaderFont	= null;
	Font									subtableFont		= null;
	Font									subtableHeaderFont	= null;

	/**
	 * The constructor for the process overview PDF body.
	 * 
	 * @param pPdfWriter
	 *            - a {@link PdfWriter}.
	 * @param pManagerContext
	 *            - the {@link ManagerContext}.
	 */
	public ProcessOverviewProcessBody(final PdfWriter pPdfWriter, final ManagerContext pManagerContext) {
		writer = pPdfWriter;
		setManagerContext(pManagerContext);
		// Sizes form a hierarchy: 12-point bold workflow names, 10-point labels and values,
		// 8-point QC grid entries.
		workflowHeaderFont = FontFactory.getFont("Helvetica", 12f, Font.BOLD);
		headerFont = FontFactory.getFont("Helvetica", 10f, Font.BOLD);
		entryFont = FontFactory.getFont("Helvetica", 10f, Font.NORMAL);
		subtableHeaderFont = FontFactory.getFont("Helvetica", 8f, Font.BOLD);
		subtableFont = FontFactory.getFont("Helvetica", 8f, Font.NORMAL);

	}

	/**
	 *Create each workflow table
	 * @param pDocument
	 * @param pProcessWorkflows
	 * @param pProcessOrderedList
	 * @throws RemoteException
	 * @throws DocumentException
	 * @throws IoError
	 * @throws ServerException
	 */
	public void createWorkflowBody(final Document pDocument, final ArrayList<Workflow> pProcessWorkflows, final ArrayList<DataRecordMapPair> pProcessOrderedList)
			throws RemoteException, DocumentException, IoError, ServerException {

		PdfPTable table; // final table
		PdfPCell cell = null;

		String text;
		
		// One scheme color per workflow; colorItr advances once per table, so it tracks i and
		// stays within the list.
		List<Color> colors = SapioColors.getSapioColorScheme(pProcessWorkflows.size()); 
		int colorItr = 0;
		for (int i = 0; i < pProcessWorkflows.size(); i++) {

			Workflow workflow = pProcessWorkflows.get(i);
			
			// Pairs are matched to workflows by index, so pProcessOrderedList must be at least as
			// long as pProcessWorkflows and in the same order.
			DataRecordMapPair processWorkflowPair = pProcessOrderedList.get(i);

			
			//Create body of table
			table = new PdfPTable(150);
			table.setWidthPercentage(1f * 100);
			{
				text = new String("");
				cell = createCell(text, 150, entryFont, null);
				table.addCell(cell);
				
				text = new String(workflow.getWorkflowName());
				// The anchor points to a local destination named by the workflow name, so the link
				// only jumps if the document defines that name.
				cell = createLinkCell(text, text, 150, workflowHeaderFont, colors.get(colorItr));
				cell.setHorizontalAlignment(1);
				// Left, right and top borders make the name cell the top of a box that the
				// following rows continue down the sides.
				cell.enableBorderSide(4);
				cell.enableBorderSide(8);
				cell.enableBorderSide(1);
				table.addCell(cell);
				
				text = new String("Inputs: ");
				cell = createCell(text, 40, entryFont, colors.get(colorItr));
				cell.enableBorderSide(4);
				table.addCell(cell);

				String inputs = (String) processWorkflowPair.get("InputSampleType");
				if(StringUtils.isNotBlank(inputs)) {
					// A space is added after each comma, so "Blood,DNA" becomes "Blood, DNA";
					// blank values skip this step.
					inputs = inputs.replace(",", ", ");
				}
				text = new String("" + inputs);
				cell = createCell(text, 110, entryFont, colors.get(colorItr));
				cell.enableBorderSide(8);
				table.addCell(cell);
				
				
				text = new String("Completion Contribution: ");
				cell = createCell(text, 40, entryFont, colors.get(colorItr));
				cell.enableBorderSide(4);
				cell.enableBorderSide(2);
				table.addCell(cell);

				text = new String("" + processWorkflowPair.get("CompletionContribution"));
				cell = createCell(text, 110, entryFont, colors.get(colorItr));
				cell.enableBorderSide(8);
				cell.enableBorderSide(2);
				table.addCell(cell);
				
				List<DataRecord> qcConfigs = Arrays.asList(processWorkflowPair.getDataRecord().getChildrenOfType("QCConfig", user));
				List<String> enabledExperiments = getEnabledExperimentNames(qcConfigs);
				// Adding works because getEnabledExperimentNames returns a new ArrayList; "None"
				// keeps at least one entry after the label cell.
				if(enabledExperiments.isEmpty()) enabledExperiments.add("None");

				Iterator<String> instrumentNameItr = enabledExperiments.iterator();
				int enabledExperimentsSize = enabledExperiments.size() + 1;
				// Pads the label plus names up to a multiple of 3 so the last QC row is full: 4
				// names give 5 entries, 5 % 3 = 2, (3 - 2) % 3 = 1, so 6 cells in two rows; 2
				// names give 3, and the outer % 3 adds 0.
				int totalEntries = enabledExperimentsSize + (3 - enabledExperimentsSize % 3) % 3;
				for (int j = 0; j < totalEntries; j++) {
					PdfPCell subTableCell;
					if(j == 0) {
						subTableCell = createCell("Enabled QC Instruments:", 50, subtableHeaderFont, SapioColors.DARK_GREY.getColor());
						subTableCell.enableBorderSide(4);
					} else {
						String enabledExperiment = " ";
						if(instrumentNameItr.hasNext()) {
							enabledExperiment = instrumentNameItr.next();
						}
						subTableCell = createCell(enabledExperiment, 50, subtableFont, SapioColors.DARK_GREY.getColor());
					}
					// Position in the row decides the frame: the third column gets the right
					// border and the first column the left.
					if ((j % 3) == 2) {
						subTableCell.enableBorderSide(8);
					}
					else if ((j % 3) == 0) {
						subTableCell.enableBorderSide(4);
					}
					// Only the final three indices, the last row, get the bottom border that
					// closes the box; with 6 entries that is j = 3, 4 and 5.
					if (j > (totalEntries - 4)) {
						subTableCell.enableBorderSide(2);
					}
					table.addCell(subTableCell);
				}

				// spacingAfterTable is the arrow's start offset above the writer's vertical
				// position, while the table itself reserves 28 points after it, the same as the
				// arrow length.
				float spacingAfterTable = 33f;
				table.setSpacingAfter(28f);

				++colorItr;
				
				// Finally adding table into document
				pDocument.add(table);
				
				//If workflow isn't last in the list render the workflow flow arrow PDF graphics
				if((i + 1) < pProcessWorkflows.size()) {
					
					PdfContentByte cb = writer.getDirectContent();
				    // Saving and restoring the graphics state keeps the stroke color and line
				    // width from carrying over into content drawn later.
				    cb.saveState();
				    
					cb.setColorStroke(SapioColors.DARK_GREY.getColor());
					
				    float middle = 306f;
					float ypos = writer.getVerticalPosition(true) + spacingAfterTable;
					
			        float length = 28f;
			        float halfLength = length / 2;
			        
			        float lineWidth = 8f;
			        float halfLineWidth = lineWidth / 2;
			        float quarterLineWidth = halfLineWidth / 2;			        
			        
			        // With lineWidth 8 the strokes are 4 wide and sit at x 304 and 300 (lineMiddle
			        // 302 plus or minus 2); each runs 28 down from ypos, then turns back up 14
			        // outward, ending at 318 and 286, forming the two sides of a downward arrow.
			        float lineMiddle = middle - halfLineWidth;
			        cb.setLineWidth(halfLineWidth);
			        cb.moveTo(lineMiddle + quarterLineWidth, ypos);
					cb.lineTo(lineMiddle + quarterLineWidth, ypos - length);
					cb.lineTo(lineMiddle + quarterLineWidth + halfLength, ypos - halfLength);
					
					cb.moveTo(lineMiddle - quarterLineWidth, ypos);
					cb.lineTo(lineMiddle - quarterLineWidth, ypos - length);
					cb.lineTo(lineMiddle - quarterLineWidth - halfLength, ypos - halfLength);
				    
				    // A single stroke paints both subpaths.
				    cb.stroke();
				    cb.restoreState();
				}
				
			}
		}
	}
	
	/**
	 * Collects the names of the QC experiments enabled in the given QC config records.
	 * 
	 * @param workflowQcConfigRecords
	 * @return the distinct enabled experiment names
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public List<String> getEnabledExperimentNames(final List<DataRecord> workflowQcConfigRecords) throws RemoteException, ServerException {

		// The set merges duplicate names across records; the returned list follows HashSet order,
		// which is not fixed.
		HashSet<String> experimentNames = new HashSet<String>();
		Iterator<DataRecord> itr = workflowQcConfigRecords.iterator();
		Set<String> experimentPrefixes = QcExperimentType.getPossiblePrefixes(managerContext);

		while (itr.hasNext()) {
			DataRecord qcConfig = itr.next();
			if (qcConfig != null) {
				Map<String, Object> qcFields = qcConfig.getFields(user);
				Iterator<String> prefixItr = experimentPrefixes.iterator();
				while (prefixItr.hasNext()) {
					String prefix = prefixItr.next();
					String enableName = new String();
					// Each prefix maps to a flag field named prefix + "Enable"; only a Boolean
					// true counts, while a missing field or null value leaves the experiment out.
					enableName = prefix + "Enable";
					if (qcFields.containsKey(enableName)) {
						Boolean enabled = (Boolean) qcFields.get(enableName);
						if (enabled != null && enabled) {
							experimentNames.add(QcExperimentType.getExperimentNameForPrefix(prefix));
							// Removing a prefix once it is found means later QC records no longer
							// test it; the removal acts on the set that the QcExperimentType call
							// returned.
							prefixItr.remove();
						}
					}

				}

			}
		}
		return new ArrayList<String>(experimentNames);

	}
	
	/**
	 * Creates a borderless, left-aligned text cell; a null background means white.
	 * 
	 * @param text
	 * @param colSpan
	 * @param whichFont
	 * @param pBackground
	 * @return the new cell
	 */
	public PdfPCell createCell(String text, final int colSpan, final Font whichFont, Color pBackground) {
		if (pBackground == null) {
			pBackground = Color.WHITE;
		}

		// Copies every channel, alpha included, into a new Color for the cell background.
		Color baseColor = new Color(pBackground.getRed(), pBackground.getGreen(), pBackground.getBlue(), pBackground.getAlpha());

		if (text == null) {
			text = "";
		}
		PdfPCell tableCell = new PdfPCell(new Paragraph(text, whichFont));

		tableCell.setBackgroundColor(baseColor);
		// All borders start off (mask 15), leaving callers to enable only the sides they need.
		tableCell.disableBorderSide(15);
		tableCell.setHorizontalAlignment(0);

		tableCell.setColspan(colSpan);

		return tableCell;
	}
	
	/**
	 * Works like createCell, but wraps the text in an anchor whose reference is "#" +
	 * anchorTarget, with the font set on both the anchor and the paragraph.
	 */
	public PdfPCell createLinkCell(String text, String anchorTarget, final int colSpan, final Font whichFont, Color pBackground) {
		if (pBackground == null) {
			pBackground = Color.WHITE;
		}

		Color baseColor = new Color(pBackground.getRed(), pBackground.getGreen(), pBackground.getBlue(), pBackground.getAlpha());

		if (text == null) {
			text = "";
		}
		
		Anchor anchor = new Anchor(text);
		anchor.setFont(whichFont);
		anchor.setReference("#" + anchorTarget);
	    
	    Paragraph paragraph = new Paragraph();
	    paragraph.add(anchor);
	    paragraph.setFont(whichFont);
	    PdfPCell tableCell = new PdfPCell();
	    tableCell.addElement(paragraph);

		tableCell.setBackgroundColor(baseColor);
		tableCell.disableBorderSide(15);
		tableCell.setHorizontalAlignment(0);

		tableCell.setColspan(colSpan);
		
		return tableCell;
	}

}
