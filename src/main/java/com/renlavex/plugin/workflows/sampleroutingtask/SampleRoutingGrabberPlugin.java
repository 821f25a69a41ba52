/*
 * Adds a Sample or Plate router entry to a notebook experiment from the grabber toolbar. shouldRun
 * and onGrabberToolbar gate it: it runs only when no current entry is set, and the toolbar button
 * is offered only for an experiment that exists, is modifiable and accepts new entries. run picks
 * the insert position from the target position or the current entry. It then finds an earlier
 * Sample or Plate entry on that tab and stops with a warning if there is none. Otherwise it builds
 * a plugin entry linked to that entry, attaches help text and options, and stores the experiment
 * through the notebook manager.
 */
package com.renlavex.plugin.workflows.sampleroutingtask;

import com.google.common.collect.Sets;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.shared.constants.HelpKeys;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This plugin adds the Sample Routing GUI to a Notebook Experiment.
 */
public class SampleRoutingGrabberPlugin extends DefaultGenericPlugin {

	public SampleRoutingGrabberPlugin () {
		
		setNotebookExperimentGrabber(true);
		setLine1Text("@DATATYPEDISPLAYNAME(Sample) Router");
		setGrabberCategory("@DATATYPEDISPLAYNAME(Sample) & @DATATYPEDISPLAYNAME(Plate) Related");

		// Offset by 5 from the middle order, so this grabber does not share that exact order value
		// with plugins set to the plain middle order.
		setOrder(PluginOrder.MIDDLE.getOrder() + 5);
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
		setIcon("com/renlavex/resources/truck-fast.svg");
	}

	@Override
	public boolean shouldRun () {
		// True only when experimentEntry is null; with a current entry present the plugin does not
		// run.
		return (experimentEntry == null) ? true : false;
	}

	@Override
	public boolean onGrabberToolbar() {
		// The checks run in order: a missing experiment hides the button, then a non-modifiable
		// one does, even if it would otherwise accept entries, and only then is addability
		// consulted.
		try {
			if (notebookExperiment == null) {
				return false;
			}
			else if (!notebookExperiment.isModifiable()) {
				return false;
			}
			else if (notebookExperiment.isEntryAddable()) {
				return true;
			}
			else {
				return false;
			}
		}
		catch(Exception e) {
			logError(e);
		}
		return true;
	}

	
	@Override
	public PluginResult run() throws Throwable {
		
		//Determine where to insert this Entry in the tab  
		int order = 1;
		// Order 1 on tab 1 stays when there is neither a target position nor a current entry.
		Long tabId = 1l;
		// An explicit target position wins over the current entry. For example, a position of
		// order 3 on tab 7 yields order 3 and tab 7 whatever the current entry is.
		if (experimentEntryPosition != null) {
			order = experimentEntryPosition.getOrder();
			tabId = experimentEntryPosition.getNotebookExperimentTabId();
		}
		else if (experimentEntry != null) {
			order = experimentEntry.getOrder();
			tabId = experimentEntry.getNotebookExperimentTabId();
		}

		// Make sure either the Sample or Plate grabber has been added to the Notebook Experiment
		exemplarContext = managerContext.getExemplarContext();
		ElnEntryManager eNtryManager = getManager(ElnEntryManager.class);
		
		// The router must follow an earlier Sample or Plate entry on the same tab before the
		// insert position; the last argument is passed as true to the manager. This call uses the
		// tab and order chosen above, so it also works when the branch above fell back to the
		// current entry.
		ExperimentEntry sampleOrPlateEntry = eNtryManager.getPreviousEntryForDataTypes(
				Sets.newHashSet("Sample", "Plate"),
				tabId,
				order,
				notebookExperiment,
				true);
		// Without an earlier Sample or Plate entry, nothing is created or stored; the user sees
		// the warning and the result reports failure.
		if (sampleOrPlateEntry == null) {
			displayWarning("Please add a Sample or Plate step to the Notebook Experiment.");
			return new EnbPluginResult(false);
		}
		else {
			// The type of the found entry decides whether the new entry is built as a Sample
			// Router or a Plate Router.
			String selectedDataType = sampleOrPlateEntry.getDataTypeName();
			List<ExperimentEntry> refreshEntryList = new ArrayList<>();
			NotebookExperimentManager eNotebookManager = dataMgmtServer.getNotebookExperimentManager(user);
			
			// Create the Sample Routing GUI entry
			ExperimentEntryCriteria.ExperimentEntryCriteriaBuilder criteriaBuilder = ExperimentEntryCriteria.builder()
					.order(order)
					.notebookExperimentTabId(tabId)
					.requiresGrabberPlugin(true)
					.isShownInTemplate(true);
			
			// The lookup asked only for Sample or Plate, so the else branch handles the Plate
			// case.
			if ("Sample".equals(selectedDataType)) {
				criteriaBuilder.dataTypeName("Sample").experimentEntryName("Sample Router");
			}
			else {
				criteriaBuilder.dataTypeName("Plate").experimentEntryName("Plate Router");
			}
			
			ExperimentEntryCriteria criteria = criteriaBuilder
					.build();
			// The entry is created first and then configured. Its only related entry is the Sample
			// or Plate entry found above, and its plugin name is the embedded client plugin class
			// that the entry hosts.
			ExperimentPluginEntry sampleRoutingGUI = notebookExperiment.addExperimentPluginEntry(criteria, user);
			sampleRoutingGUI.setRelatedEntryIdList(Collections.singletonList(sampleOrPlateEntry.getExperimentEntryId()));
			sampleRoutingGUI.setPluginName("com.renlavex.gwt.client.plugins.sampleroutingtask.core.SampleRoutingEmbeddedPlugin");
			// Fixed entry height of 540 for the embedded router view.
			sampleRoutingGUI.setEntryHeight(540);
			/* Set the entry header description */
			sampleRoutingGUI.setDescription(getEntryHelpText());

			// The entry option under "ENTRY DESCRIPTION KEY" holds the Sample Routing help key as
			// a string, alongside the HTML description set just above.
			Map<String,String> entryOptions = new HashMap<String,String>();
			entryOptions.put("ENTRY DESCRIPTION KEY", HelpKeys.SAMPLE_ROUTING_GUI.toString());
			notebookExperiment.addEntryOptions(sampleRoutingGUI, entryOptions, user);
			
			// Writes the configured entry back to the experiment before the whole experiment and
			// its records are stored in one call below.
			notebookExperiment.setExperimentEntry(sampleRoutingGUI, user);

			// Saves with a fixed change description; the client callback is passed only when one
			// exists, otherwise null goes in its place.
			eNotebookManager.storeNotebookExperimentAndRecords(
					notebookExperiment, 
					"Adding Sample Routing to Experiment", 
					(clientCallback == null) ? null : clientCallback.getClientCallbackRMI(), 
					user);

			EnbPluginResult result = new EnbPluginResult(true,refreshEntryList.toArray(new ExperimentEntry[refreshEntryList.size()]));
			return result;
		}
	}
	
	/*
	 * Creates text for the overall entry description
	 */
	private String getEntryHelpText() {
		// Builds the HTML description by concatenation. It has three sections with 18px colored
		// headings (Overview, Next Destination(s), Additional Destination(s)) and a bold closing
		// note on creating a new request.
		String text = "<p style=\"font-size: 18px; color: #3fa4b9;\"><strong>Overview</strong></p><p>As the name suggests, this tool is designed to specifically function for Sample records. "
				+ "The&nbsp;<strong>Sample Routing GUI</strong>&nbsp;is meant for&nbsp;quickly and easily determining the next steps for a Sample. It provides a summary of upcoming destinations as well as allowing for the assignment "
				+ "of additional processes and destinations.</p>";
			
			text += "<p style=\"font-size: 18px; color: #3fa4b9;\"><strong>Next Destination(s)</strong></p>";
			text += "<p>This field provides a list of each process this Sample is currently in-progress for. For each process, the remaining sequence of Workflows or Templates within that process are shown in order. "
					+ "By clicking this field, a dialog will appear with each 'next' destination appearing as a row. This will allow for the following actions for each process:</p>";
			
			text += "<ul><li><strong>Keep Current Destination</strong>: No change will be made to this process for this Sample.</li>"
			+ "<li><strong>Cancel Process:</strong> This will prevent the Sample from continuing within the selected process.</li>"
			+ "<li><strong>All Potential Destinations Listed</strong>: There is the potential for one or more options to be available in this list of New Destinations. This list is all possible new destinations for this Sample "
					+ "based on the Sample's 'Sample Type'. The current process will end and the Sample will continue in the selected process.</li></ul>";
			
			text += "<p style=\"font-size: 18px; color: #3fa4b9;\"><strong>Additional Destination(s)</strong></p>";
			text += "<p>By clicking the Additional Destinations field for a Sample, a dialog will be shown allowing for the selection of any process this Sample is eligible for. The processes shown are "
					+ "evaluated based on the Sample's \"Sample Type\" and only processes that contain a Workflow or Template configured to accept that Sample Type are displayed. "
					+ "A summary of all possible Processes as well as the path the Sample would travel through during processing are given. "
					+ "One or more processes may be selected at once if necessary.</p>";
			
			text += "<p><strong>Create New Request for Additional Destination(s)</strong><br /> If checked, a text box will be provided for the new Request ID to be entered. If not checked, current Request IDs related "
					+ "to the selected Sample will be displayed. The additional destination processes selected will then reference this new or existing Request.</p>";
			
		return text;
	}

}
