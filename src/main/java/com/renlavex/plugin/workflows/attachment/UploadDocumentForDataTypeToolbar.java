/*
 * Adds a task toolbar button that uploads one or more files as attachment children of records of a
 * data type named in a task option. The button shows only when the task options contain the upload
 * tag's key, and the first group of the tag's pattern in that key supplies the data type. run
 * loads the record-model managers into fields, then addAttachments resolves the target records,
 * asks for files and a description, and builds one attachment model per file and record. The model
 * changes are stored and committed only when it returns a list. The option key and the plural word
 * used in messages are protected hooks a subclass can replace.
 */
package com.renlavex.plugin.workflows.attachment;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.attachment.AttachmentData;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.generic.recordmodels.AttachmentModel;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.attachmentrecords.UploadDocumentsforDataTypeTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class UploadDocumentForDataTypeToolbar extends DefaultGenericPlugin {
	/**
	 * Set by run on every call before addAttachments, which relies on instanceMan being ready.
	 */
	protected RecordModelManager recModelMan;
	protected RecordModelInstanceManager instanceMan;
	protected RecordModelTransactionManager transacMan;
	protected RecordModelRelationshipManager relationMan;
	protected RecordModelExemplarAncestorManager ancestorMan;
	/**
	 * Set by addAttachments from the task option key, and used by run in its commit and popup
	 * messages.
	 */
	protected String uploadToDataType;
	
	public UploadDocumentForDataTypeToolbar() {
		setTaskToolbar(true);
		setLine1Text("Upload");
		setLine2Text("Document(s)");
		setDescription("Upload one or more documents.");
		setIcon("com/renlavex/resources/attach_add_24.gif");
	}
	
	protected TaskKey getTaskOptionKey() {
		return UploadDocumentsforDataTypeTag.UPLOAD_DOCUMENTS_FOR_DATA_TYPE;
	}

	protected String getPluralName() {
		return "documents";
	}

	/**
	 * Any exception while reading the task options hides the button instead of failing.
	 */
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		boolean validDataTypeFound = false;
		try {
			Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
			validDataTypeFound = TagUtilities.isTaskKeyInTask(getTaskOptionKey(), taskOptions);
		} catch (Exception e) {
			return false;
		}
		return validDataTypeFound;
	}
	
	@Override
	protected PluginResult run() throws Throwable {
		recModelMan = (RecordModelManager) getManager(RecordModelManager.class);
		instanceMan = recModelMan.getInstanceManager();
		transacMan = recModelMan.getTransactionManager();
		relationMan = recModelMan.getRelationshipManager();
		ancestorMan = (RecordModelExemplarAncestorManager) recModelMan.getModelManager(
				RecordModelExemplarAncestorManager.class);
		
		/* 1. Show file picker dialog for user to select one or more file
		 * 2. Show field entry dialog for attachment description
		 * 3. Read bytes from location of file
		 * 4. Create an AttachmentModel for each record
		 * 5. Add the attachment models as children of the records
		 */
		if (addAttachments() == null) {
			// A null from addAttachments means the user cancelled a dialog or no target records
			// were found; nothing is stored or committed then.
			return new PluginResult();
		}

		/* 6. Commit models to the glims DB/trigger UI update */
		transacMan.storeChanges();
		dataRecordManager.storeAndCommit("Added documents to the '" + uploadToDataType + "' record(s).",
				clientCallback.getClientCallbackRMI(), user);
		clientCallback.displayPopupInfo("Successfully added documents to the '" + uploadToDataType + "' record(s).");
		return new PluginResult(true);
	}

	protected List<List<AttachmentModel>> addAttachments() throws Throwable {
		List<DataRecord> attachedDataRecords = null;
		/* 0. Collect the data records the attachments are added to */
		if (activeTask != null) {
			// The option key that matched the tag is run through the tag's pattern again; its
			// first capture group, trimmed, is the data type name, which must exist in the system
			// or a WorkflowException stops the upload.
			String taskKey = TagUtilities.getTaskOptionKey(getTaskOptionKey(), activeTask.getTask().getTaskOptions());
			Matcher matcher = getTaskOptionKey().getRegex().matcher(taskKey);
			matcher.matches();
			uploadToDataType = matcher.group(1).trim();
			Set<String> dataTypesInSystem = new HashSet<>(dataMgmtServer.getDataTypeManager(user).getDataTypeNameList());
			if (!dataTypesInSystem.contains(uploadToDataType)) {
				throw new WorkflowException("Data type '" + uploadToDataType + "' is not defined in the system!");
			}
			// With no selection, or when the first selected record is not of the target type
			// (ignoring case), the task's attached records of that type are used; otherwise the
			// selection is used. Only the first selected record's type is checked.
			if (dataRecordList.isEmpty()) {
				attachedDataRecords = activeTask.getAttachedDataRecords(uploadToDataType, user);
			} else if (uploadToDataType.equalsIgnoreCase(dataRecordList.get(0).getDataTypeName())) {
				attachedDataRecords = dataRecordList;
			} else {
				attachedDataRecords = activeTask.getAttachedDataRecords(uploadToDataType, user);
			}
			if (attachedDataRecords.isEmpty()) {
				displayError("Failed to attach " + getPluralName() + " to '" + uploadToDataType + "' records! Unable to find records of type '" + uploadToDataType + "' associated with this task.");
				return null;
			}
		} else {
			// Outside a task, the current selection is the only source of target records.
			if (dataRecordList.isEmpty()) {
				displayInfo("Please select one or more records to continue!");
				return null;
			}
			attachedDataRecords = dataRecordList;
		}
		/* 1. Show file picker dialog for user to select one or more file */
		List<String> filePathList = clientCallback.showMultiFileDialog("Document Upload", null);
		// Cancelling the file picker or choosing no file ends the upload with nothing created.
		if (filePathList == null || filePathList.isEmpty()) {
			return null;
		}
		// Convert attachedDataRecords to models
		List<RecordModel> attachedModels = instanceMan.addExistingRecords(attachedDataRecords);
		/* 2. Show field entry dialog for attachment description */
		Map<String, Object> enteredValues = clientCallback.showFieldEntryDialog("Description", null,
				getFileCommentDefs());
		// The entered values are keyed by the form's field names and are later copied onto each
		// attachment.
		if (enteredValues == null || enteredValues.isEmpty()) {
			return null;
		}
		List<List<AttachmentModel>> addedAttachments = new ArrayList<>(filePathList.size());
		/* 3. Read bytes from location of each file */
		for (String filePath : filePathList) {
			byte[] fileBytes = StreamingUtil.readBytesFromUser(filePath, getExemplarContext());
			/* 4. Create an AttachmentModel for each record */
			List<AttachmentModel> attachments = instanceMan.addNewRecords(AttachmentModel.class, attachedModels.size());
			for (AttachmentModel attachment : attachments) {
				attachment.setFields(enteredValues);
				attachment.setFilePath(filePath);
				// The file path serves as both the path and the attachment id.
				attachment.setAttachmentId(filePath);
				attachment.set(AttachmentData.bytes(fileBytes));
			}
			/* 5. Add the attachment model record as a child to each record */
			int index = 0;
			// Attachments are paired with records by position, so the i-th new attachment becomes
			// a child of the i-th record; both lists have the same size because the batch was
			// sized from attachedModels.
			for (RecordModel record : attachedModels) {
				record.add(Child.ref((RecordModel) attachments.get(index)));
				index++;
			}
			addedAttachments.add(attachments);
		}
		return addedAttachments;
	}

	/**
	 * Builds a single-form layout holding one multi-line text field, stored under the key Comments
	 * and labelled File Description, five lines tall and spanning three columns.
	 */
	protected DataFieldDefinitions getFileCommentDefs() throws RemoteException, ServerException {
		FormBuilder formBuilder = new FormBuilder(managerContext);
		Map<String, FormBuilder.FieldDefinitionValues> fields = new HashMap<>();
		String commentsSection = "Description";
		int fieldIndx = 0;
		FormBuilder.FieldDefinitionValues comments = formBuilder.new FieldDefinitionValues("File Description");
		comments.setFieldType("String");
		comments.setFormCol(0);
		comments.setFormColSpan(3);
		comments.setDescription("Description for the uploaded file(s).");
		comments.setNumOfLines(5);
		comments.setFormOrder(fieldIndx++);
		fields.put("Comments", comments);
		formBuilder.addFieldDefinitions(fields, commentsSection);
		DataFieldDefinitions fieldDefs = formBuilder.getDataFieldDefinitions();
		DataForm form = fieldDefs.getDataForm(commentsSection);
		form.setColumnSpan(3);
		// The form list is replaced with just this form, widened to three columns to match the
		// field's span.
		fieldDefs.setDataFormList(Arrays.asList(form));
		List<DataFieldDefinition> fieldsToUpdate = new ArrayList<DataFieldDefinition>();
		for (DataFieldDefinition field : fieldsToUpdate) {
			fieldDefs.set(field);
		}
		return fieldDefs;
	}

}
