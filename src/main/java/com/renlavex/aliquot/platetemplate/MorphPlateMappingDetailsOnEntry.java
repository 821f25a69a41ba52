/*
 * On entry to the next-edit task of the Plate Mapping Template Setup workflow, replaces the task's
 * data forms. The first form is chosen from the record's SamplesHaveSourcePosition value, and
 * Destination Plate Layout Details always follows it.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.rmi.RemoteException;

public class MorphPlateMappingDetailsOnEntry extends DefaultGenericPlugin {

	DataRecordUtilManager drum = null;
	boolean pluginResult = true;

	public MorphPlateMappingDetailsOnEntry() {
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		boolean isCorrectTask = isCorrectTask("Plate Mapping Template Setup",
			ManageTemplatesAddOrEditBase.NEXT_EDIT_TASK_NAME);

		// Because isRepeatable is fixed to false, the plugin runs only while the task's status is
		// not 2, the value the template plugins set when finishing a task.
		boolean isTaskComplete = activeTask.getStatus() == 2;

		boolean isRepeatable = false;
		if (isCorrectTask && (!isTaskComplete || isRepeatable)) {
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Throwable {

		// Decide which of two input layouts to invoke based on
		// whether samples have source position.
		Boolean haveSourcePosition = (Boolean) dataRecord.getValue("SamplesHaveSourcePosition", user);
		// A null value counts as false and selects the tubes-without-source form.
		if (Boolean.TRUE.equals(haveSourcePosition)) {
			morphTask("Source Plate Layout Details", // source
				"Destination Plate Layout Details" // destination
			);
		} else {
			morphTask("Mapping Details for Tubes Without a Defined Source Position", // source
				"Destination Plate Layout Details" // destination
			);
		}
		return new PluginResult(pluginResult);
	}

	private void morphTask(String... formNames) throws RemoteException, ServerException {
		// Existing forms are cleared first so forms don't pile up; each name is added at its
		// argument position starting at 0, and the task is committed once.
		activeTask.getTask().removeAllTaskDataForms();
		int count = 0;
		for (String formName : formNames) {
			activeTask.getTask().addTaskDataForm(dataTypeName, formName, count++);
		}
		activeTask.getTask().commitChanges(user);
	}
}
