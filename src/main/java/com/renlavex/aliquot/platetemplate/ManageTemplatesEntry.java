package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;

import java.util.List;

/**
 * Task Entry Manage Templates plugin for the plate mapping template workflow. User will be able to add a new template or open existing template.
 **/
@SuppressWarnings("FieldCanBeLocal")
public class ManageTemplatesEntry extends ManageTemplatesAddOrEditBase {

	/**
	 * Constructor Sets Task Entry and order
	 */
	public ManageTemplatesEntry() {
		//Configure as Task Entry Plugin
		setTaskEntry(true);

		//Set order to middle
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	/**
	 * Determines if the plugin code should run
	 *
	 * @return True if the active task is a manage templates task
	 */
	@Override
	protected boolean shouldRun() throws Throwable {
		//Should Run for the Plate Mapping Template Setup/Manage Templates Task
		return this.isCorrectTask("Plate Mapping Template Setup", "Manage Templates");
	}

	/**
	 * Run method of plugin, where we do the work
	 * @return the plugin result
	 * @throws Throwable Any server side exception
	 */
	@Override
	protected PluginResult execute() throws Throwable {
		// Passing null as the condition returns every PlateMappingTemplateExp record.
		List<DataRecord> plateMappingTemplateExpRecs = dataRecordManager.queryDataRecords("PlateMappingTemplateExp", null, user);

		if (plateMappingTemplateExpRecs.isEmpty()) {
			String[] options = new String[]{"Create New Template", "Import Template", "Abort"};

			// The last argument makes "Abort" (index 2) the default choice.
			int selection = clientCallback.showOptionDialog("Import Template?",
					"There are currently no templates in the system. What do you want to do?", options, 2);

			// Any selection other than 0 or 1, including a closed dialog, falls to the default and
			// fails the plugin.
			switch (selection) {
				case 0:
					return performAddTemplate();
				case 1: {
					ManageTemplateImportTemplateBase importMan = (ManageTemplateImportTemplateBase) getManager(ManageTemplateImportTemplateBase.class);

					importMan.importTemplate();

					// After an import the task is restarted, so this plugin runs again and, with
					// templates now present, attaches them below.
					return importMan.restartTask();
				}
				default:
					return new PluginResult(false);
			}
		}

		//attach all existing templates to the task
		TaskUtilManager.attachRecordsToTask(activeTask, plateMappingTemplateExpRecs);
		// Templates are attached only when some already exist; the empty case always returns
		// inside the switch.
		return new PluginResult(true);
	}

}
