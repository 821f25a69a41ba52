/*
 * Adds a Fail Samples button to tasks whose options carry the fail-samples tag and, when it is
 * pressed, runs the shared reprocessing helper on the plugin's records, committing the changes if
 * it passes. onTaskToolbar decides visibility through containFailButtonTag, and run does the work.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.tags.processtracking.FailSamplesButtonTag;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * <b>Plugin:</b> FailSamplesToolbar<br>
 * <b>Tag:</b> Fail Sample(s) button<br>
 * <b>Options:</b> None<br>
 * <b>Run on:</b> Task Toolbar Plugin<br>
 * <b>Description: </b> A button to be placed on a task of a workflow.
 * This button is used to handle manual failure of samples and reprocessing/returning samples to reprocess.
 * 
 */
public class FailSamplesToolbar extends DefaultGenericPlugin{
	
	/**
	 * Registers as a task toolbar button only; its labels, description and icon are fixed here.
	 */
	public FailSamplesToolbar()
	{
		setTaskToolbar(true);
		setLine1Text("Fail");
		setLine2Text("@DATATYPEPLURALDISPLAYNAME(Sample)");
		setDescription("Fail Sample(s) button allows users to manually select failure statuses for individual samples (or all)."+
						"Users will be prompted with a table view of all samples and have a selection list to select from for reprocessing or not."+
						"The options will be \"No Action\", \"Failed\", and \"Failed - Reprocess\".");
		setIcon("com/renlavex/resources/allergy_vials_reload_24.gif");
		setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}
	
	@SuppressWarnings("unchecked")
	private boolean containFailButtonTag(ActiveTask activeTask) throws RemoteException{
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		
		// Any option key matching the tag's regex is enough; the option value is not read.
		for(String key: taskOptions.keySet()){
			Matcher matcher = FailSamplesButtonTag.FAIL_SAMPLES_BUTTON.getRegex().matcher(key);
			if (matcher.matches()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		// A remote failure while reading the options hides the button instead of propagating.
		try{
			return containFailButtonTag(activeTask);
		}catch(RemoteException e){
			e.printStackTrace();
			return false;
		}
	}



	@Override
	protected PluginResult run() throws Throwable {
		
		// Proceeds when the plugin knows its data type or runs in ELN; otherwise it throws, since
		// no record type is known for reprocessing.
		if ((dataTypeName != null && !dataTypeName.isEmpty()) || isElnExecution) {
			HandleReprocessingUtils hru = new HandleReprocessingUtils(managerContext);
			PluginResult pluginResult = hru.handleReprocessingWithoutFieldTag(this);
			// Commits only when the helper passes; a failed result is returned without this
			// commit.
			if (pluginResult.isPassed()) {
				dataRecordManager.storeAndCommit("Forced Reprocessing on samples.", this.user);
			}
			return pluginResult;

		} else {
			throw new WorkflowException("Could not identify the data type name for this reprocessing run.");
		}
	}

}
