package com.renlavex.plugin.pdfs;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.plugin.pdfs.esignrecordreport.EsignRecordReportBody;
import com.renlavex.plugin.pdfs.esignrecordreport.EsignRecordReportFooter;
import com.renlavex.plugin.pdfs.esignrecordreport.EsignRecordReportHeader;
import com.renlavex.plugin.pdfs.processoverview.ProcessOverviewFooter;
import com.renlavex.plugin.pdfs.processoverview.ProcessOverviewHeader;
import com.renlavex.plugin.pdfs.processoverview.ProcessOverviewProcessBody;
import com.renlavex.plugin.pdfs.processoverview.WorkflowBody;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Factory class for making the various types of PDF reports.
 */
public class PDFFactory extends ManagerBase {
	WorkflowManager workflowManager;

	// ------------------------------------------------------------

	public PDFFactory(ManagerContext managerContext) {
		setManagerContext(managerContext);
	}

	// ------------------------------------------------------------
	// Public Methods
	// ---------------

	public byte[] createEsignRecordReport(ESignAuthentication authInfo, String signerComment,
			List<DataRecord> records) throws DocumentException, MalformedURLException, IOException, ServerException {
		// Each record is turned into a map pair before any PDF work starts, so a lookup failure
		// throws before the writer exists.
		List<DataRecordMapPair> pairs = DataRecordMapPair.toDataRecordMapPairList(records, managerContext);

		Document pdfDocument = new Document();
		// The second Document replaces the first: US Letter with left 9, right 9, top 18 and
		// bottom 22+22 = 44 points. The larger bottom margin leaves room for the footer table.
		pdfDocument = new Document(PageSize.LETTER, 9, 9, 18f, 22f + 22);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, outputStream);
		// Strict image sequence keeps images in the order they were added, so form tables and
		// images are not reordered when an image does not fit.
		pdfWriter.setStrictImageSequence(true);

		// The records list must hold at least one entry; with an empty list this next() throws
		// NoSuchElementException before any output is made.
		Iterator<DataRecordMapPair> pairItr = pairs.iterator();// get ready to
																// iterate
																// through the
																// list, set the
																// variable to
																// get info from
		DataRecordMapPair firstPair = pairItr.next();
		// The first iterator has already consumed the first pair, so a fresh one is needed for the
		// loop to cover every record.
		pairItr = pairs.iterator();// create a new iterator for the whole list

		// The header and footer start with the first record's name and are updated per record
		// inside the loop.
		EsignRecordReportHeader header = new EsignRecordReportHeader(
				(String) firstPair.getDataRecord().getName(user) + " Report", "", pdfWriter, pdfDocument,
				managerContext, null);
		EsignRecordReportFooter footer = new EsignRecordReportFooter((String) firstPair.getDataRecord().getName(user),
				pdfWriter, pdfDocument);
		// The footer shows the signer's full name only when authentication info was given.
		if (authInfo != null) {
			footer.signature = authInfo.getUserInfo().getFirstName() + " " + authInfo.getUserInfo().getLastName();
		} else {
			footer.signature = " ";// make sure it's blank, if there was no signature that will cause errors
		}
		EsignRecordReportBody body = new EsignRecordReportBody(pdfWriter, managerContext);

		// Page events must be registered before open(); otherwise the first page gets no header or
		// footer.
		pdfWriter.setPageEvent(header);
		pdfWriter.setPageEvent(footer);

		pdfDocument.open();

		// The header and footer titles are set before the body is added. The page events then
		// label each page with the record whose content it holds.
		while (pairItr.hasNext()) {// if there is a record present, iterate through it and print them all off 1 by 1
			DataRecordMapPair pair = pairItr.next();
			header.title = (String) pair.getDataRecord().getName(user) + " Report";
			header.subTitle = "";
			footer.title = (String) pair.getDataRecord().getName(user);

			// Every record after the first starts on a new page, so the first record does not
			// leave a blank leading page. This relies on the first pair being equal only to
			// itself.
			if (!pair.equals(firstPair)) {
				pdfDocument.newPage();
			}

			body.createBody(authInfo, pdfDocument, pair);
		}

		// close() flushes the remaining content into the byte stream; toByteArray() before this
		// would give an incomplete PDF.
		pdfDocument.close();

		// fill in the pdf byte array, this is the return package
		byte[] pdfData = null;
		if (outputStream != null) {
			pdfData = outputStream.toByteArray();
		}
		return pdfData;
	}

	/**
	 * Creates a detailed report for a single workflow.
	 */
	public byte[] createWorkflowReport(final Workflow workflow)
			throws DocumentException, MalformedURLException, IOException, ServerException, WorkflowException {

		Document pdfDocument = new Document();
		pdfDocument = new Document(PageSize.LETTER, 9, 9, 18f, 22f + 22);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, outputStream);
		pdfWriter.setStrictImageSequence(true);

		ProcessOverviewHeader header = null;
		// The header is built with a fixed title; the fuller title is assigned after open() and
		// takes effect from the page events onward.
		header = new ProcessOverviewHeader("Detailed Workflow Report", workflow.getWorkflowName(), pdfWriter,
				pdfDocument, managerContext, null);

		WorkflowBody workflowBody = new WorkflowBody(pdfWriter, managerContext);
		ProcessOverviewFooter footer = new ProcessOverviewFooter("", pdfWriter, pdfDocument);
		pdfWriter.setPageEvent(header);
		pdfWriter.setPageEvent(footer);

		pdfDocument.open();
		// This is set after open() but before the body is written, so every page of the body
		// carries this title.
		header.title = "Detailed Workflow Report for " + workflow.getWorkflowName();
		header.subTitle = "";
		footer.title = workflow.getWorkflowName();
		workflowBody.createWorkflowBody(pdfDocument, workflow);

		pdfDocument.close();

		// fill in the pdf byte array, this is the return package
		byte[] pdfData = null;
		if (outputStream != null) {
			pdfData = outputStream.toByteArray();
		}
		return pdfData;
	}

	/**
	 * Builds one PDF covering each named workflow in list order, using the highest version of each
	 * name.
	 */
	public byte[] createWorkflowReport(final List<String> workflowNames)
			throws ServerException, DocumentException, MalformedURLException, IOException, WorkflowException {

		Document pdfDocument = new Document();
		pdfDocument = new Document(PageSize.LETTER, 9, 9, 18f, 22f + 22);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, outputStream);
		pdfWriter.setStrictImageSequence(true);

		ProcessOverviewHeader header = null;
		// The subtitle shows the workflow name only when there is exactly one; with several, the
		// per-workflow name goes into the title inside the loop.
		if (workflowNames.size() == 1) {
			header = new ProcessOverviewHeader("Detailed Workflow Report", workflowNames.get(0), pdfWriter, pdfDocument,
					managerContext, null);
		} else {
			header = new ProcessOverviewHeader("Detailed Workflow Report", "", pdfWriter, pdfDocument, managerContext,
					null);
		}

		// Iterate through the workflows.
		WorkflowBody workflowBody = new WorkflowBody(pdfWriter, managerContext);
		ProcessOverviewFooter footer = new ProcessOverviewFooter("", pdfWriter, pdfDocument);
		pdfWriter.setPageEvent(header);
		pdfWriter.setPageEvent(footer);

		pdfDocument.open();
		for (String workflowName : workflowNames) {
			header.title = "Detailed Workflow Report for " + workflowName;
			header.subTitle = "";
			footer.title = workflowName;

			// A name with no matching workflow gives null here, which is passed straight on to the
			// body writer.
			Workflow workflow = getMostRecentWorkflowVersionByName(workflowName);
			workflowBody.createWorkflowBody(pdfDocument, workflow);
		}

		pdfDocument.close();

		// fill in the pdf byte array, this is the return package
		byte[] pdfData = null;
		if (outputStream != null) {
			pdfData = outputStream.toByteArray();
		}
		return pdfData;
	}

	/**
	 * The Process overview is a compilation of multiple workflow reports with
	 * additional information.
	 * 
	 * 
	 * @param processName
	 * @return the PDF data
	 * @throws IllegalCollectionException
	 * @throws NotFound
	 * @throws IoError
	 * @throws ServerException
	 * @throws WorkflowException Could not find all workflows referenced by the
	 *         process.
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws DocumentException
	 */
	public byte[] createProcessOverviewReport(final String processName)
			throws IllegalCollectionException, NotFound, IoError, ServerException, WorkflowException,
			MalformedURLException, IOException, DocumentException {
		// quotes are doubled so the name cannot break out of the query literal
		String escapedProcessName = processName == null ? null : processName.replace("'", "''");
		DataRecord process;
		// getOne with true expects exactly one Process with this name.
		process = (DataRecord) ListUtils.getOne(dataRecordManager.queryDataRecords("Process",
				"PROCESS.PROCESSNAME = '" + escapedProcessName + "'", user), true);
		List<DataRecord> processWorkflows = Arrays.asList(process.getChildrenOfType("ProcessWorkflow", user));

		// A process with no ProcessWorkflow children cannot produce a sequence, so the report
		// stops here.
		if (processWorkflows.isEmpty()) {
			throw new WorkflowException("No ProcessWorkflows found.");
		}

		// Children are keyed by ProcessStepNumber, and the loop below reads them in ascending step
		// order.
		Map<Long, DataRecordMapPair> processWorkflowsInOrder = DataRecordMapPair
				.toMapFieldAndPair("ProcessStepNumber", processWorkflows, managerContext);
		ArrayList<Workflow> workflowsInOrder = new ArrayList<Workflow>();
		ArrayList<DataRecordMapPair> processWorkflowsOrderedList = new ArrayList<DataRecordMapPair>();

		// For example, steps numbered 1, 3 and 4 are read in that order.
		for (Long order : new TreeSet<>(processWorkflowsInOrder.keySet())) {
			DataRecordMapPair processWorkflow = processWorkflowsInOrder.get(order);
			processWorkflowsOrderedList.add(processWorkflow);
			Workflow workflow = getMostRecentWorkflowVersionByName((String) processWorkflow.get("WorkflowName"));
			if (workflow == null) {
				// The message reports the ProcessName field of the step, not the workflow name
				// that was looked up.
				throw new WorkflowException("Failed to find workflow: " + processWorkflow.get("ProcessName"));
			}
			workflowsInOrder.add(workflow);
		}

		Document pdfDocument = new Document();
		pdfDocument = new Document(PageSize.LETTER, 9, 9, 18f, 22f + 22);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, outputStream);
		pdfWriter.setStrictImageSequence(true);

		// The header gets the ordered workflow list so it can show the whole sequence.
		ProcessOverviewHeader header = new ProcessOverviewHeader(
				"Detailed Process Report for Process:" + processName, "Process Workflow Sequence for " + processName,
				pdfWriter, pdfDocument, managerContext, workflowsInOrder);

		// Iterate through the workflows.
		ProcessOverviewProcessBody processBody = new ProcessOverviewProcessBody(pdfWriter, managerContext);
		WorkflowBody workflowBody = new WorkflowBody(pdfWriter, managerContext);
		ProcessOverviewFooter footer = new ProcessOverviewFooter(processName, pdfWriter, pdfDocument);
		pdfWriter.setPageEvent(header);
		pdfWriter.setPageEvent(footer);

		pdfDocument.open();
		// The process summary is written first, before any per-workflow detail.
		processBody.createWorkflowBody(pdfDocument, workflowsInOrder, processWorkflowsOrderedList);

		List<String> workflowNameList = new ArrayList<String>();
		int i = 1;
		// A workflow used by several steps is printed only once, at its first step. The step
		// counter advances only for printed workflows, so subtitles count distinct workflows.
		for (Workflow workflow : workflowsInOrder) {
			header.title = "Process Workflow Sequence for " + processName;
			// The header is updated before the duplicate check, so a skipped step still changes
			// the header text.
			header.subTitle = "Process Step " + i + ": " + workflow.getWorkflowName();

			if (workflowNameList.contains(workflow.getWorkflowName())) {
				continue;
			}
			workflowNameList.add(workflow.getWorkflowName());

			workflowBody.createWorkflowBody(pdfDocument, workflow);
			i++;
		}

		pdfDocument.close();

		// fill in the pdf byte array, this is the return package
		byte[] pdfData = null;
		if (outputStream != null) {
			pdfData = outputStream.toByteArray();
		}
		return pdfData;
	}

	/**
	 * Gets the most recent workflow by version.
	 * 
	 * @param workflowName Name of the workflow
	 * @return Could return null if the workflow is not found.
	 * @throws RemoteException
	 * @throws ServerException
	 */
	public Workflow getMostRecentWorkflowVersionByName(final String workflowName)
			throws RemoteException, ServerException {
		// The workflow manager is fetched once, on first use, and reused on later calls.
		if (workflowManager == null) {
			workflowManager = dataMgmtServer.getWorkflowManager(user);
		}

		List<Workflow> workflowList = workflowManager.getWorkflowList(user);
		// Starting at 0 means only versions above 0 are counted. Among same-named workflows, the
		// one with the highest version wins.
		Long highestVersion = 0L;
		Long idNumber = 0L;

		for (Workflow workflow : workflowList) {
			if (workflow.getWorkflowName().equals(workflowName) && workflow.getVersion() > highestVersion) {
				idNumber = workflow.getWorkflowId();
				highestVersion = workflow.getVersion();
			}
		}

		// Zero in either value means no match was found.
		if (highestVersion == 0 || idNumber == 0) {
			return null;// if the workflow name is not found in the workflow
						// manager send back null
		} else {
			return workflowManager.getWorkflow(user, idNumber);
		}
	}
}
