package com.renlavex.plugin.processdefinitionmanager.core;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.plugin.pdfs.PDFFactory;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.List;

/**
 * Builds the process overview PDF for a process definition name and sends it to the client as a
 * file.
 */
public class DownloadProcessDefPdfSummary extends DefaultGenericPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public PluginResult run() throws Throwable {
		// get name of pdf of interest
		logInfo("Attempting to download pdf summary of process definition...");

		List<Object> inputSet = null;
		{
			inputSet = (List<Object>) userObject; // users must pass input data in list format
			if (inputSet == null) {
				resultList.add("The input data was null.");
				throw new Exception("The input data was null.");
			}
		}
		// The first input element is converted with String.valueOf, so a null element becomes the
		// text "null" rather than failing.
		String processDefinitionName = String.valueOf(inputSet.get(0));

		// Create a PDF factory
		PDFFactory pdfFactory = new PDFFactory(managerContext);

		// Build the process overview report
		byte[] rawData = pdfFactory.createProcessOverviewReport(processDefinitionName);

		// Return file
		clientCallback.writeBytes(rawData, processDefinitionName.trim().replace(" ", "") + "Summary.pdf");
		// The file name drops all spaces, so "My Process" is written as "MyProcessSummary.pdf".
		logInfo("Returning...");
		return new PluginResult(true);
	}
}
