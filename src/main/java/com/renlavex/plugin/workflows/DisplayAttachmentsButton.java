/*
 * Adds a task toolbar button that lets the user pick attached files and opens each picked file in
 * an attachment viewer dialog. onTaskToolbar shows the button only when the task options carry the
 * display-attachments tag. run collects attachment records from the notebook experiment, from the
 * task's own attachments, or by a query on the Attachment ActiveTaskId field. It then keys the
 * records by file name for a selection list.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ClientPluginTransferObject;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioclientpluginutils.attachmentviewer.AttachmentViewerData;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.attachmentrecords.DisplayAttachmentsButtonTag;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a button on the toolbar for viewing the attachments associated with a task.
 */
public class DisplayAttachmentsButton extends DefaultGenericPlugin {
	private static final String DESCRIPTION = "Display or download the attached files associated with this task.";

	public DisplayAttachmentsButton() {
		setTaskToolbar(true);
		setDescription(DESCRIPTION);
	}

	@Override
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		try {
			Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
			// Errors while reading the options are logged and hide the button rather than failing
			// the toolbar.
			return TagUtilities.isTaskKeyInTask(DisplayAttachmentsButtonTag.class, taskOptions);
		} catch (RemoteException | InstantiationException | IllegalAccessException e) {
			logError(e);
			return false;
		}
	}

	@Override
	protected PluginResult run() throws Throwable {
		List<DataRecord> attachmentRecords = new ArrayList<>();
		// In an experiment, the experiment record's Attachment children are used. ExemplarSDMSFile
		// children are added when that type exists and has a parent type name containing
		// "ELNExperiment".
		if (notebookExperiment != null) {
			DataRecord experimentRec = notebookExperiment.getExperimentDataRecord(user);
			attachmentRecords.addAll(Arrays.asList(experimentRec.getChildrenOfType("Attachment", user)));
			DataTypeDefinition sdmsFileDef = ((DataTypeManager) this.getManager(DataTypeManager.class)).getDataTypeDefinition("ExemplarSDMSFile");
			if (sdmsFileDef != null) { // we use an if check here since it's possible ExemplarSDMSFile doesn't exist for this system
				boolean isExpValidParent = sdmsFileDef.getParentDataTypeHierarchyList(user).stream().map(p -> p.getParentDataTypeName())
                        .anyMatch(p -> p.contains("ELNExperiment"));
				if (isExpValidParent) {
					attachmentRecords.addAll(Arrays.asList(experimentRec.getChildrenOfType("ExemplarSDMSFile", user)));
				}
			}
		} else {
			// Outside an experiment, the task attachments are used. If there are none and the
			// Attachment type has an ActiveTaskId field, the code queries attachments whose
			// ActiveTaskId equals this active task's id.
			attachmentRecords = activeTask.getAttachedDataRecords("Attachment", user);
			if (attachmentRecords.size() == 0) {
				boolean attachmentContainsActiveTaskId = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Attachment").getDataFieldNameList()
						.contains("ActiveTaskId");
				if (attachmentContainsActiveTaskId) {
					attachmentRecords = dataRecordManager.queryDataRecords("Attachment", "ActiveTaskId", Arrays.asList(new Object[] { activeTask.getActiveTaskId() }),
							user);
				}
			}
		}

		// Get all of the attached records
		List<DataRecordMapPair> attachments = DataRecordMapPair.toDataRecordMapPairList(attachmentRecords, managerContext);

		// Display a dialog of those records
		Map<String, DataRecordMapPair> keyedAttachments = new HashMap<>();
		for (DataRecordMapPair attachment : attachments) {
			// The display key is the file name taken from FilePath, so "/data/run1.csv" gives
			// "run1.csv". A blank path or name falls back to AttachmentId.
			String filePath = (String) attachment.get("FilePath");
			String attachmentName = "";
			if (!StringUtils.isBlank(filePath)) {
				attachmentName = new File(filePath).getName();
			}

			if (StringUtils.isBlank(attachmentName)) {
				attachmentName = (String) attachment.get("AttachmentId");
			}

			// Records with the same key overwrite each other in the map, so only the last of them
			// appears in the list.
			keyedAttachments.put(attachmentName, attachment);
		}

		List<String> keyList = new ArrayList<>(keyedAttachments.keySet());
		// Several names may be picked, and a null result ends the run with a false result.
		List<String> pickedNames = clientCallback.showListDialog("Select a file to display.", keyList, true, user);
		if (pickedNames == null) {
			return new PluginResult(false);
		}

		// Show each of the selected records in the attachment viewer
		for (String pickedName : pickedNames) {
			DataRecordMapPair attachment = keyedAttachments.get(pickedName);
			// One viewer dialog is opened for each picked name, and each dialog is given a single
			// record.
			clientCallback.showClientPluginDialog("com.renlavex.gwt.client.plugins.attachmentviewertask.core.AttachmentViewerDialog",
					new ClientPluginTransferObject((Serializable)new AttachmentViewerData(managerContext, Collections.singletonList(attachment.getDataRecord())).toReturnSet()));
		}

		return new PluginResult(true);
	}
}
