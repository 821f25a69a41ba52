/*
 * Adds a toolbar button to tasks whose options carry an index-samples key, and on click lets the
 * user pick one barcode for the selected records. run reads that key's value as a pipe-separated
 * list of pick-list names and merges their entries into one list, optionally headed by an entry
 * for typing a new id and tag. The chosen entry, or the typed pair, is split into IndexId and
 * IndexTag and written to every selected record.
 */
package com.renlavex.plugin.indexing;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.servermanager.PickListManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.tags.multiplexing.IndexSamplesTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class BarcodePlacer extends DefaultGenericPlugin {

	public BarcodePlacer() {
		setLine1Text("Change Barcode");
		setLine2Text("Assignment");
		setDescription("Select an index(es) to place barcode.");
		setTaskTableToolbar(true);
		setTaskFormToolbar(true);
		setIcon("com/renlavex/resources/barcode_add_24.gif");
	}

	@Override
	public boolean onTaskFormToolbar(ActiveWorkflow workflow,
			ActiveTask activeTask) {
		// The form toolbar follows the same rule as the table toolbar, so the button shows in both
		// places or in neither.
		return onTaskTableToolbar(workflow, activeTask);
	}

	@Override
	public boolean onTaskTableToolbar(ActiveWorkflow workflow,
			ActiveTask activeTask) {
		try {
			Map<String, String> taskOptions = activeTask.getTask()
					.getTaskOptions();
			for (Map.Entry<String, String> task : taskOptions.entrySet()) {
				String key = task.getKey();
				Matcher matcher = IndexSamplesTag.INDEX_SAMPLES.getRegex().matcher(key);
				// One matching option key is enough to show the button; a RemoteException while
				// reading the options is logged and hides it.
				if (key != null && matcher.matches()) {

					return true;
				}
			}
			return false;
		} catch (RemoteException ex) {
			logError(ex);
			return false;
		}
	}
	protected PluginResult run() throws Exception {
		if(dataRecordList.isEmpty()){
			throw new WorkflowException("No samples selected. Please select one or more samples to change barcodes for.");
		}
		Map<String, String> taskOptions = activeTask.getTask()
				.getTaskOptions();
		String actualKey = "";
		for (Map.Entry<String, String> task : taskOptions.entrySet()) {
			String key = task.getKey();
			Matcher matcher = IndexSamplesTag.INDEX_SAMPLES.getRegex().matcher(key);
			if (key != null && matcher.matches()) {
				actualKey = key;
				break;
			}
		}
		PickListManager pickListManager = dataMgmtServer.getPickListManager(user);
		String taskOption = (String) activeTask.getTask().getTaskOptions().get(actualKey);
		String[] splitOptions = taskOption.split("\\|");
		ArrayList<String> entryList = new ArrayList<>();
		// The entry for typing a new pair is offered only when the option text names the Custom
		// Index Tags list, and it goes first in the dialog.
		if(taskOption.contains("Custom Index Tags")) {
			entryList.add("<New Custom Id and Tag>");
		}
		for(String option: splitOptions) {
			if(option.isEmpty() || option.length()==0) {
				continue;
			}
			// Names are trimmed before lookup, and names with no pick list are skipped, so the
			// dialog lists only entries of lists that exist.
			PickListConfig pickList = pickListManager.getPickListConfig(option.trim());
			if(pickList != null) {
				entryList.addAll(pickList.getEntryList());
			}
		}
		Boolean validSelection = true;
		List<String> selectedIndexValues = null;
		do {
			selectedIndexValues = clientCallback.showListDialog("Select a Barcode", entryList, false, user);
			validSelection = true;
			for(String optionName: splitOptions) {
				// A cancelled dialog gives null, which ends the plugin unsuccessfully; split
				// yields at least one name, so this check is always reached.
				if(selectedIndexValues == null) {
					return new PluginResult(false);
				}
				// Choosing an entry written as a list name in angle brackets, or choosing nothing,
				// marks the choice invalid and the dialog is shown again.
				if(selectedIndexValues.contains("<" + optionName + ">")) {
					validSelection = false;
				}
				if(selectedIndexValues.size() == 0) {
					validSelection = false;
				}
			}
		} while(!validSelection);
		DataFieldDefinitions defs = createForm();
		if(selectedIndexValues == null || selectedIndexValues.size() == 0) {
			return new PluginResult(true);
		}
		// Only the first chosen entry is used.
		String selectedIndexVal = selectedIndexValues.get(0);
		String id = "";
		String tag = "";
		if(selectedIndexVal.equals("<New Custom Id and Tag>")) {
			Map<String, Object> prompt = clientCallback.showFieldEntryDialog("Enter Id/Tag", "Please enter in a new Id and Tag", defs);
			if(prompt == null) {
				return new PluginResult(false);
			}
			id = (String) prompt.get("IndexId");
			tag = (String) prompt.get("IndexTag");
			// The typed pair is added to the Custom Index Tags pick list in id:tag form, the same
			// form the else branch splits.
			pickListManager.getPickListConfig("Custom Index Tags").addEntry(id + ":" + tag);
		} else {
			// Entries are split on colons, so "AG001:ATCACG" gives id AG001 and tag ATCACG.
			String[] selectedIndexValParts= selectedIndexVal.split(":");
			id = selectedIndexValParts[0];
			tag = selectedIndexValParts[1];
		}
		// Every selected record gets the same id and tag.
		for(DataRecord rec: dataRecordList) {
			rec.setDataField("IndexId", id, user);
			rec.setDataField("IndexTag", tag, user);
		}
		return new PluginResult();
	}

	/**
	 * Builds a one-form prompt with two required text fields side by side in columns 0 and 1; the
	 * field names IndexId and IndexTag are the keys run reads from the dialog result.
	 */
	private DataFieldDefinitions createForm() {
		DataFieldDefinitions dataFieldDefinitions = new DataFieldDefinitions("Prompt");
		dataFieldDefinitions.addDataForm(new DataForm("Prompt", "New Index Id and Tag", 0));
		StringFieldDefinition indexId = new StringFieldDefinition();
		indexId.dataFieldName = "IndexId";
		indexId.displayName = "Index Id";
		indexId.defaultValue = "";
		indexId.required = true;
		indexId.formName = "New Index Id and Tag";
		indexId.order = 0;
		indexId.formColSpan = 1;
		indexId.formCol = 0;
		dataFieldDefinitions.set(indexId);
		StringFieldDefinition indexTag = new StringFieldDefinition();
		indexTag.dataFieldName = "IndexTag";
		indexTag.displayName = "IndexTag";
		indexTag.defaultValue = "";
		indexTag.required = true;
		indexTag.formName = "New Index Id and Tag";
		indexTag.order = 1;
		indexTag.formColSpan = 1;
		indexTag.formCol = 1;
		dataFieldDefinitions.set(indexTag);
		return dataFieldDefinitions;
	}
}
