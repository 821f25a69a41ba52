/*
 * Renders a workflow's tasks into a PDF on a landscape A4 page, one table per task, below an
 * invisible named anchor that marks where the workflow starts. Each task table has name and data
 * type rows plus a description cell built from the task's HTML long description. Base64 images in
 * that HTML are first swapped for text tokens and decoded into iText images. The HTML is then
 * parsed into iText elements, and the element tree is walked to put each image back where its
 * token appears. The description being worked on is held in a field between these steps, so
 * replaceImagesWithTokens relies on processTaskDescription having set it first.
 */
package com.renlavex.plugin.pdfs.processoverview;

import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapioutils.shared.enums.SapioColors;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class WorkflowBody extends ManagerBase {

    Document document = null;
    PdfWriter writer = null;
    PdfContentByte cb;
    /**
     * State for backgroundColorToggle(), which flips it on every call; starting at true makes the
     * first call return light grey.
     */
    boolean backgroundColorToggle = true;

    private Color sapioBlue;
    private Color lightGrey;
    private Color darkGrey;
    Font headerFont;
    Font entryFont;
    HTMLWorker htmlworker;
    Font hiddenFont;

    private String currentTaskDescription = null;


    /**
     * Only the writer is used later, for reading the vertical position; the fonts and colours are
     * shared by every table and cell this instance builds.
     */
    public WorkflowBody(PdfWriter pdfWriter, ManagerContext managerContext) {
        this.writer = pdfWriter;
        setManagerContext(managerContext);
        this.htmlworker = new HTMLWorker(this.document);
        this.headerFont = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
        this.entryFont = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL);
        this.lightGrey = SapioColors.LIGHT_GREY.getColor();
        this.darkGrey = SapioColors.DARK_GREY.getColor();
        this.hiddenFont = FontFactory.getFont(FontFactory.HELVETICA, 1, Font.NORMAL);        // Size 1 = invisible text
        // White text on the default white page, together with the size-1 font, keeps the anchor
        // text from showing.
        this.hiddenFont.setColor(new Color(255, 255, 255));
    }


    /**
     * Draws into the document passed in, not the document field; one landscape page break is made
     * per call, after which tables flow onto as many pages as needed.
     */
    public void createWorkflowBody(Document m_document, Workflow workflow) throws ServerException, DocumentException, IOException, WorkflowException {

        java.util.List<Task> taskList = workflow.getTaskList(this.user);

        // The page size applies to the next page iText opens, so it must be set before newPage for
        // the workflow to start on landscape A4.
        m_document.setPageSize(PageSize.A4.rotate());
        m_document.newPage();

        // Insert a hidden named anchor for the workflow at the top of the new page
        Paragraph destination = new Paragraph(" ", this.hiddenFont);
        Anchor destinationAnchor = new Anchor(workflow.getWorkflowName(), this.hiddenFont);
        // The workflow name serves as both the anchor text and the destination name, so a link to
        // that name elsewhere in the PDF jumps to this spot.
        destinationAnchor.setName(workflow.getWorkflowName());
        destination.add(destinationAnchor);
        m_document.add(destination);

        boolean firstPageOfNewWorkflow = true;
        for (Task task : taskList) {
            // Call task create.
            PdfPTable taskTable = addTaskEntry(task);

            String text = new String(" ");
            // A blank full-width row (colspan 100 of the table's 100 columns) at the end of each
            // task table spaces it from the next one.
            PdfPCell cell = createCell(text, 100, headerFont, null);
            taskTable.addCell(cell);

            // Task tables are built keep-together, so they move whole to the next page if they
            // don't fit; the first one may split so it starts on the anchor's page.
            if (firstPageOfNewWorkflow) { // Enable splitting for the 1st page of a workflow.
                taskTable.setKeepTogether(false);
            }

            // The value is the y coordinate measured up from the page bottom, with pending text
            // flushed first. On landscape A4 (595 pt tall), y = 500 is high on the page, so the
            // table may split there; at y = 300 it stays whole and moves to a new page if it
            // doesn't fit.
            float currentPosition = this.writer.getVerticalPosition(true);
            if (currentPosition > 470) {
                // Enable splitting for tables starting half way down the page.
                taskTable.setKeepTogether(false);
            }
            m_document.add(taskTable);

            firstPageOfNewWorkflow = false;
        }

        return;
    }


    /**
     * Lays the task out on a 100-column grid: colspan 50 fills half a row and 100 fills a whole
     * row. The rows are dark grey headers, light grey name and data type values, a description
     * header, then the parsed description.
     */
    public PdfPTable addTaskEntry(Task task) throws IOException, BadElementException, WorkflowException, ServerException {

        int taskNameSize = 50;
        int taskDataType = 50;
        int taskDescriptionSize = 100;
        PdfPCell cell = null;

        // Add Task details table title
        PdfPTable table = new PdfPTable(100);
        table.setKeepTogether(true);
        // With splitLate off, a row that overflows starts splitting on the current page instead of
        // first moving to the next one.
        table.setSplitLate(false);
        table.setWidthPercentage(100);

        // Build Header Row with descriptions
        String text = new String("Task Name");
        cell = createCell(text, taskNameSize, headerFont, this.darkGrey);
        table.addCell(cell);

        text = new String("Task DataType Name");
        cell = createCell(text, taskDataType, headerFont, this.darkGrey);
        table.addCell(cell);

        // Add fields to table
        text = new String(task.getTaskName());
        cell = createCell(text, taskNameSize, entryFont, this.lightGrey);
        table.addCell(cell);

        text = new String(task.getDataTypeName());
        cell = createCell(text, taskDataType, entryFont, this.lightGrey);
        table.addCell(cell);

        /* Each detail needs its own row */

        // Build Row
        text = new String("Task Description");
        cell = createCell(text, taskDescriptionSize, headerFont, this.darkGrey);
        table.addCell(cell);

        // Process Task Description
        java.util.List<Element> elements = processTaskDescription(task);

        // Add Cell to Table
        cell = new PdfPCell();
        cell.setColspan(taskDescriptionSize);
        for (Element element : elements) {
            cell.addElement(element);
        }
        table.addCell(cell);

        return table;
    }


    /**
     * Alternates on each call: light grey, then null (which createCell turns into white), then
     * light grey again, and so on.
     */
    private Color backgroundColorToggle() {
        if (this.backgroundColorToggle) {
            this.backgroundColorToggle = false;
            return this.lightGrey;
        } else {
            this.backgroundColorToggle = true;
            return null;
        }
    }


    /**
     * A null background becomes white and null text becomes an empty paragraph, so callers can
     * pass either.
     */
    public PdfPCell createCell(String text, int colSpan, Font font, Color backgroundColor) {

        if (backgroundColor == null) backgroundColor = Color.WHITE;

        if (text == null) text = "";

        PdfPCell tableCell = new PdfPCell(new Paragraph(text, font));
        tableCell.setBackgroundColor(backgroundColor);
        tableCell.disableBorderSide(15);        // Don't set any borders (L,R,T,B)
        tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableCell.setColspan(colSpan);
        return tableCell;
    }


    /**
     * Runs the description through token replacement, a leftover-image check and HTMLWorker
     * parsing (with no style sheet). It returns the top-level elements with tokens swapped back to
     * images.
     */
    private java.util.List<Element> processTaskDescription(Task task)
            throws BadElementException, MalformedURLException, IOException, WorkflowException, ServerException {

        java.util.List<Element> elements = null;
        java.util.List<Element> processedElements = null;

        this.currentTaskDescription = task.getLongDesc();
        Map<String, Element> imageTokenAndImage = replaceImagesWithTokens();

        // Ensure the alt & src elements were removed.
        if (this.currentTaskDescription.contains("<img alt=\"\" src=\"data:image/png;base64,")) {
            throw new WorkflowException("Failed to remove base 64 image from description elements.");
        }

        // Parse the string using the HTMLWorker.
        elements = HTMLWorker.parseToList(new StringReader(this.currentTaskDescription), null);
        processedElements = processElements(elements, imageTokenAndImage);

        return processedElements;
    }


    /**
     * Maps each top-level element through processTokenElement in order, so the output has the same
     * length and order as the input.
     */
    private java.util.List<Element> processElements(java.util.List<Element> elements, Map<String, Element> tokenAndElement) throws ServerException, RemoteException {

        java.util.List<Element> processedElements = new ArrayList<Element>();

        Iterator<Element> elementItr = elements.iterator();
        while (elementItr.hasNext()) {
            Element element = elementItr.next();
            Element newElement = processTokenElement(element, tokenAndElement);
            processedElements.add(newElement);
        }

        return processedElements;
    }


    /**
     * Recurses into paragraphs, lists and list items, rebuilding each with processed children.
     * Rebuilt containers are new default objects, so the original container's own settings are not
     * carried over. Any other element whose text contains a token is replaced as a whole by the
     * image, and any other text in that element is dropped.
     */
    private Element processTokenElement(Element element, Map<String, Element> tokenAndElement) throws ServerException, RemoteException {

        Element newElement = null;
        int elementType = element.type();

        // Specify the elements for which we will hunt for & replace tokens with images.
        switch (elementType) {

            case Element.PARAGRAPH:

                Paragraph elementParagraph = (Paragraph) element;
                java.util.List<Element> paragraphItems = elementParagraph.getChunks();
                Paragraph newParagraph = new Paragraph();

                for (Element item : paragraphItems) {
                    Element currentItem = processTokenElement(item, tokenAndElement);
                    boolean successfulAdd = newParagraph.add(currentItem);
                    if (!successfulAdd) {
                        displayError("Failed to add to paragraph:" + currentItem.toString() + "(Type:" + currentItem.type() + ")");
                    }
                }
                newElement = newParagraph;
                break;

            case Element.LIST:

                com.lowagie.text.List elementList = (com.lowagie.text.List) element;
                java.util.List<Element> listItems = elementList.getItems();
                com.lowagie.text.List newElementList = new com.lowagie.text.List();

                for (Element item : listItems) {
                    Element currentItem = processTokenElement(item, tokenAndElement);
                    // List.add accepts only list items and nested lists, so anything else is
                    // wrapped in a ListItem and added again.
                    boolean successfulAdd = newElementList.add(currentItem);
                    if (!successfulAdd) {
                        ListItem newCurrentItem = new ListItem();
                        newCurrentItem.add(currentItem);
                        newCurrentItem.setKeepTogether(false);
                        successfulAdd = newElementList.add(newCurrentItem);
                        if (!successfulAdd) {
                            displayError("Failed to add to list:" + currentItem.toString() + "(Type:" + newCurrentItem.type() + ")");
                        }
                    }
                }
                newElement = newElementList;
                break;

            case Element.LISTITEM:

                ListItem elementListItem = (ListItem) element;
                java.util.List<Element> chunks = elementListItem.getChunks();
                ListItem newListItem = new ListItem();

                for (Element chunk : chunks) {
                    Element currentItem = processTokenElement(chunk, tokenAndElement);
                    boolean successfulAdd = newListItem.add(currentItem);
                    if (!successfulAdd) {
                        displayError("Failed to add to ListItem:" + currentItem.toString() + "(Type:" + currentItem.type() + ")");
                    }
                }
                newElement = newListItem;
                break;

            default:

                // Check if this element is one that we want to process.
                for (String token : tokenAndElement.keySet()) {
                    // The closing bracket stops prefix clashes: "[IMAGETOKEN1]" is not found
                    // inside "[IMAGETOKEN10]". The first matching token in HashMap order wins.
                    if (element.toString().contains(token)) {
                        // Replace this element.
                        newElement = new Chunk((Image) tokenAndElement.get(token), 0, 0, true);
                        return newElement;
                    }
                }

                // For other types of elements, simply return them.
                newElement = element;
        }

        return newElement;
    }


    /**
     * Replaces each base64 img in the current description with a token and returns a map from
     * token text to the decoded image, empty when there are none.
     */
    public Map<String, Element> replaceImagesWithTokens() throws BadElementException, MalformedURLException, IOException, WorkflowException {

        org.jsoup.nodes.Document doc = Jsoup.parse(this.currentTaskDescription);
        // The description is replaced by Jsoup's own serialization so that each element's
        // outerHtml below matches the text exactly when it is searched for.
        this.currentTaskDescription = doc.toString();

        // Select all properly formated image elements, and create a collection of them
        Elements imageElements = doc.select("img[src*=base64]");

        Map<String, Element> imageTokenAndImage = new HashMap<String, Element>();
        int tokenIndex = 0;
        for (org.jsoup.nodes.Element element : imageElements) {

            int startIndexOfPictureData;
            int endIndexOfPictureData;
            String pictureData;

            String imageHtml = element.outerHtml();

            String imageNode = element.attr("src");
            // With no comma, indexOf returns -1, so the start is 0 and the whole src is decoded.
            startIndexOfPictureData = imageNode.indexOf(",") + 1;
            // This keeps everything after the first comma. For example,
            // "data:image/png;base64,QUJD" yields "QUJD".
            endIndexOfPictureData = imageNode.length();
            pictureData = imageNode.substring(startIndexOfPictureData, endIndexOfPictureData);

            // Invalid base64 makes the decoder throw IllegalArgumentException, and the image
            // format is detected from the decoded bytes.
            Image img = Image.getInstance(Base64.getDecoder().decode(pictureData));

            // Shrinks only, keeping the aspect ratio: 600 by 200 becomes 300 by 100, while 250 by
            // 250 stays as it is.
            if (img.getScaledHeight() > 300 || img.getScaledWidth() > 300) {
                img.scaleToFit(300, 300);
            }

            // Create token
            String tokenName = "[IMAGETOKEN" + tokenIndex + "]";
            String newToken = new String("<p>" + tokenName + "</p>");
            tokenIndex++;

            // Store token and image in map
            imageTokenAndImage.put(tokenName, img);

            // Find & replace picture elements with tokens
            if (!this.currentTaskDescription.contains(imageHtml)) {
                // Thrown when the serialized element is not found verbatim in the serialized
                // description, which would leave the image unreplaced.
                throw new WorkflowException("Failed to find html element for replacement.");
            }
            // Only the first occurrence is swapped, so a repeated identical image is found again
            // and given its own token on a later loop pass.
            this.currentTaskDescription = this.currentTaskDescription.replaceFirst(
                    java.util.regex.Pattern.quote(imageHtml), java.util.regex.Matcher.quoteReplacement(newToken));
        }

        return imageTokenAndImage;
    }
}
