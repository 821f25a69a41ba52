/*
 * Lets a user view and edit comments kept as child records of the "CommentAdd" type, and is
 * extended by subclasses that supply the current workflow name and active task.
 * addCommentsToRecords first maps the selected records to parent records. Protocol-type records
 * map to their Sample parents, records with a SampleId field map to the Sample records holding
 * those ids, and any other records act as their own parents. Experiment types go to a separate
 * single-record path. Both paths first call checkForOrCreateCommentDataType so the comment type
 * exists and may be a child of the parent type. The multi-record path then groups existing
 * comments by text into one editable dialog field each, writes new or changed comment records,
 * copies the text onto a tagged field of the selected type, and commits once. getCommentDefinition
 * fills fieldToCommentMap while the dialog is built, and the input loop reads it back by field
 * name.
 */
package com.renlavex.plugin.workflows.addcomment;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataFormComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayoutComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeTabDefinition;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxLongFieldDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxStringFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class AddCommentBase extends ManagerBase {
	/**
	 * Created at the start of addCommentsToRecords; addCommentToExperiment uses it too, so it is
	 * only ready after that assignment has run.
	 */
	private DataRecordUtilManager drum;
	/**
	 * Maps each generated dialog field name, such as "CommentField_1", to the comment group it
	 * edits; created lazily by getCommentDefinition and never cleared, so entries from earlier
	 * calls on the same instance stay.
	 */
	private Map<String, Comment> fieldToCommentMap;
	private ManagerContext managerContext;

	/**
	 * Field names on the comment data type, used both when the type is created and when its
	 * records are read or written.
	 */
	private static final String TASK_NAME = "TaskName";
	private static final String TASK_ID = "ActiveTaskId";
	private static final String WORKFLOW_NAME = "WorkflowName";
	private static final String COMMENT_FIELD = "CommentField";
	private static final String COMMENT_DATA_TYPE = "CommentAdd";
	private static final String PARENT_ID = "ParentId";

	/**
	 * The exemplar context goes to ManagerBase, and the manager context is kept for the utility
	 * managers built later.
	 */
	public AddCommentBase(ManagerContext managerContext) {
		this.setExemplarContext(managerContext.getExemplarContext()); 
		this.managerContext = managerContext;
	}

	protected abstract String getWorkflowName() throws Throwable;

	/**
	 * May return null; callers then store null task id and task name on new comments.
	 */
	protected abstract ActiveTask getTask() throws Throwable;

	/**
	 * Returns an unsuccessful result on empty input, on any abort from the type check, on a failed
	 * Sample match or when the dialog is cancelled; only a completed save returns the default
	 * result.
	 */
	public PluginResult addCommentsToRecords(List<DataRecord> dataRecords) throws Throwable {		
		drum = new DataRecordUtilManager(managerContext);
		if(dataRecords == null || dataRecords.isEmpty()) {
			return new PluginResult(false);
		}
		// The type of the first record decides the branch for the whole list.
		String dataTypeName = dataRecords.iterator().next().getDataTypeName();
		List<DataRecord> parentRecords = new ArrayList<DataRecord>();
		// For example "Protocol" and "PcrProtocol2" match, while "ProtocolStep" does not, because
		// the name must end in "Protocol" plus optional digits.
		if(java.util.regex.Pattern.matches(".*Protocol\\d*", dataTypeName)) { // is protocol type
			List<List<DataRecord>> sampleRecordListList = dataRecordManager.getParentsOfType(dataRecords, "Sample", user);
			// An empty outer list, or any selected record with a null or empty Sample parent list,
			// aborts before anything is written.
			boolean missingSample = sampleRecordListList.isEmpty();
			for(List<DataRecord> sampleRecordList : sampleRecordListList) {
				if(sampleRecordList == null || sampleRecordList.isEmpty()) {
					missingSample = true;
				}
			}
			if(missingSample) {
				logError("Selected protocol records are missing parents of type Sample or Plate Well.");
				displayError("Selected protocol records are missing parents of type Sample or Plate Well.");
				return new PluginResult(false);
			}
			// Duplicates are kept, so two protocols under one Sample give that Sample twice; the
			// record-id maps built later collapse such repeats.
			parentRecords = ListUtils.flattenListKeepDuplicates(sampleRecordListList);
		} else if (dataTypeName.endsWith("Exp") || dataTypeName.endsWith("Experiment")) { //Experiment
			
			// The selected records are not used further; the experiment comes from
			// drum.getExperiment().
			return addCommentToExperiment();
		} else {
			FieldDefinitions fieldDefs = new FieldDefinitions(dataTypeName, managerContext);
			if(fieldDefs.isFieldExist("SampleId")) { // any other type with sampleId field
				List<Object> sampleIdList = dataRecordManager.getValueList(dataRecords, "SampleId", user);
				List<DataRecord> queriedList = dataRecordManager.queryDataRecords("Sample", "SampleId", sampleIdList, user);
				if(queriedList == null) {
					queriedList = new ArrayList<DataRecord>();
				}
				// For example 3 selected records but only 2 Samples found, or 3 selected but 4
				// found because two Samples share one SampleId, both end here.
				if(queriedList.size() != dataRecords.size()) { // If mismatch in size of query and passed records.
					clientCallback.displayError("Failed to get a one-to-one match for all selected records of type " + dataTypeName + " to Sample records.");
					List<Object> queriedSampleIdList = dataRecordManager.getValueList(queriedList, "SampleId", user);
					List<Object> sampleIdListCopy = new ArrayList<Object>(sampleIdList);
					// removeAll drops every occurrence, leaving only the selected ids that no
					// Sample carries.
					sampleIdListCopy.removeAll(queriedSampleIdList);
					if(!sampleIdListCopy.isEmpty()) {						
						clientCallback.displayMessage("Following " + dataTypeName + " records do not have a corresponding Sample record:\n" + 
						StringUtil.getListWithBullets(sampleIdListCopy));
						clientCallback.displayInfo(StringUtil.getSpaces(1));
					}
					sampleIdListCopy = new ArrayList<Object>(queriedSampleIdList);
					// With queried ids [A, A, B] and selected ids [A, B], one A and one B are
					// removed, leaving [A] to report as a duplicate; removeAll would have left
					// nothing.
					removeAllJustOnce(sampleIdListCopy, sampleIdList); // needed to prevent removing too much if queried list has multiple entries for same sample id value.			
					if(!sampleIdListCopy.isEmpty()) {
						clientCallback.displayMessage("Following Sample records have identical SampleId values:\n" + 
								StringUtil.getListWithBullets(sampleIdListCopy));
						clientCallback.displayInfo(StringUtil.getSpaces(1));
					}
					return new PluginResult(false);
				}
				parentRecords = queriedList;
			} else {
				// A type with no SampleId field receives comments directly on the selected
				// records.
				parentRecords = dataRecords;
			}
		}
		
		dataTypeName = parentRecords.iterator().next().getDataTypeName(); // now setting these based on parentRecords, do not update these
		// Ids are saved before the type check so the same records can be fetched again if the data
		// design changes.
		List<Object> parentRecordIds = new ArrayList<Object>(DataRecordUtilManager.getRecordIds(parentRecords));
		// Tri-state result: null aborts the plugin, true means the design was altered and records
		// must be refetched, and false means nothing changed. Null is also returned when the user
		// declines to create the type.
		Boolean changedDataDesign = checkForOrCreateCommentDataType(dataTypeName);
		if(changedDataDesign == null) {
			return new PluginResult(false);
		}
		if(changedDataDesign) {
			// After a definition change the parent records are fetched again by the saved ids
			// rather than reusing the earlier objects.
			parentRecords = dataRecordManager.queryDataRecords(dataTypeName, "RecordId", parentRecordIds, user);
		}
		
		Map<String, Comment> commentToObject = new HashMap<String, Comment>();
		// Comment children of all parents are flattened without duplicates, and
		// getFieldsForRecords returns one map per record in the same order, which the loop below
		// relies on when it pairs index with index.
		List<List<DataRecord>> commentRecordListList = dataRecordManager.getChildrenOfType(parentRecords, COMMENT_DATA_TYPE, user);
		List<DataRecord> commentRecordList = ListUtils.flattenListRemoveDuplicates(commentRecordListList);
		List<Map<String, Object>> commentMapList = dataRecordManager.getFieldsForRecords(commentRecordList, user);
		Map<Long, DataRecord> recordIdToRecord = getRecordIdToRecordMap(parentRecords);
		// Field values keyed by RecordId; only DataRecordName is read from them, as the label
		// shown in each form title.
		Map<Object, Map<String, Object>> recordIdToMap = drum.getOneValueKeyedToMap("RecordId", parentRecords);
		List<Long> recordListWithComments = new ArrayList<Long>();
		for(int index = 0; index < commentMapList.size(); index++) {
			Map<String, Object> commentMap = commentMapList.get(index);
			// A comment record whose CommentField is null or empty is skipped.
			if(!StringUtils.isEmpty((String) commentMap.get(COMMENT_FIELD))) {
				// The comment is linked to its parent through its stored ParentId value, not
				// through the record relation.
				Long parentRecordId = (Long) commentMap.get(PARENT_ID);
				recordListWithComments.add(parentRecordId);
				String comment = (String) commentMap.get(COMMENT_FIELD);
				// Comments with identical text share one group and so one dialog field; for
				// example samples S1 and S2 both commented "ok" give one form "Comments for: S1,
				// S2", and an edit there updates both comment records.
				if(commentToObject.get(comment) == null) {
					commentToObject.put(comment, new Comment(comment));
				}
				Comment commentObject = commentToObject.get(comment);
				commentObject.commentRecordList.add(commentRecordList.get(index));
				commentObject.parentRecordList.add(recordIdToRecord.get(parentRecordId));
				if(recordIdToMap.get(parentRecordId).containsKey("DataRecordName")) {
					String sampleId = (String) recordIdToMap.get(parentRecordId).get("DataRecordName");
					commentObject.addIdentifier(sampleId);
				}
			}
		}
		
		//Needed for records who have no comments to appear in the union of selected records that may have comments
		Set<Long> recordIdSetWithoutComments = recordIdToRecord.keySet();
		recordIdSetWithoutComments.removeAll(recordListWithComments);
		Comment emptyCommentObject = null;
		if(!recordIdSetWithoutComments.isEmpty()) {
			// Every parent with no comment shares this single group with null text, so it gets one
			// empty field and one new comment record per parent on save.
			emptyCommentObject = new Comment();
			emptyCommentObject.isNew = true;
			for(Long recordId : recordIdSetWithoutComments) {
				emptyCommentObject.parentRecordList.add(recordIdToRecord.get(recordId));
				if(recordIdToMap.get(recordId).containsKey("DataRecordName")) {
					String sampleId = (String) recordIdToMap.get(recordId).get("DataRecordName");
					emptyCommentObject.addIdentifier(sampleId);
				}
			}			
		}

		// The header form takes position 0, and each comment group then gets form "Form_N" with N
		// the next position.
		int formCounter = 0;
		DataFieldDefinitions display = new DataFieldDefinitions("TemporaryComments");
		String formDisplayName = "Task and Workflow Details";
		DataForm headerForm = new DataForm("TaskAndWorkflow", formDisplayName, formCounter++);
		display.addDataForm(headerForm);
		if(emptyCommentObject != null) {
			formDisplayName = "Comments for: " + emptyCommentObject.getIdentifierString();
			DataForm form = new DataForm("Form_"+formCounter, formDisplayName, formCounter++);
			display.addDataForm(form);
			// getCommentDefinition also registers the generated field name in fieldToCommentMap,
			// which the input loop depends on.
			display.set(getCommentDefinition(formDisplayName, emptyCommentObject));
		}
		if(!commentToObject.isEmpty()) {
			for(String comment : commentToObject.keySet()) {
				Comment commentObject = commentToObject.get(comment);
				formDisplayName = "Comments for: " + commentObject.getIdentifierString();
				DataForm form = new DataForm("Form_"+formCounter, formDisplayName, formCounter++);
				display.addDataForm(form);
				display.set(getCommentDefinition(formDisplayName, commentObject));
			}
		}
		
		// A null or empty result is treated as a cancel and nothing is stored.
		Map<String, Object> userInput = clientCallback.showFieldEntryDialog("Comments", null, display);
		if(userInput == null || userInput.isEmpty()) {
			return new PluginResult(false);
		}
		List<DataRecord> parentRecordListWithoutComments = new ArrayList<DataRecord>();
		List<List<Map<String, Object>>> mapsOfNewCommentFields = new ArrayList<List<Map<String,Object>>>();
		List<DataRecord> existingCommentRecords = new ArrayList<DataRecord>();
		List<Object> valuesForExistingComments = new ArrayList<Object>();
		ActiveTask task = getTask();
		String workflowName = getWorkflowName();
		for(String fieldName : userInput.keySet()) {
			// Only the generated comment fields are processed; any other keys in the input are
			// ignored.
			if(fieldName.startsWith(COMMENT_FIELD+"_")) {
				Comment commentObject = fieldToCommentMap.get(fieldName);
				String updatedComment = (String) userInput.get(fieldName);
				// New groups add one parent per entry and, in the same order, one single-map list
				// of fields, because addChildren pairs the two lists by position.
				if(commentObject.isNew) {					
					parentRecordListWithoutComments.addAll(commentObject.parentRecordList);
					int recordListSize = commentObject.parentRecordList.size();					
					for(int index = 0; index < recordListSize; index++) {
						Map<String, Object> mapOfNewComment = new HashMap<String, Object>();
						mapOfNewComment.put(PARENT_ID, commentObject.parentRecordList.get(index).getRecordId());
						mapOfNewComment.put(COMMENT_FIELD, updatedComment);
						mapOfNewComment.put(TASK_ID, task == null ? null : task.getTaskId());
						mapOfNewComment.put(TASK_NAME, task == null ? null : task.getTask().getTaskName());
						mapOfNewComment.put(WORKFLOW_NAME, workflowName);
						mapsOfNewCommentFields.add(Arrays.asList(mapOfNewComment));
					}
				} else {
					// Every comment record in an existing group gets the same edited text, so the
					// values list grows in step with the record list.
					existingCommentRecords.addAll(commentObject.commentRecordList);
					int recordListSize = commentObject.commentRecordList.size();
					for(int index = 0; index < recordListSize; index++) {
						valuesForExistingComments.add(updatedComment);
					}
				}
			}
		}
		
		List<DataRecord> allCommentRecordList = new ArrayList<DataRecord>();
		if(!parentRecordListWithoutComments.isEmpty()) {
			// New comment records come first in allCommentRecordList and existing ones after, and
			// this order carries into the field copy below.
			allCommentRecordList.addAll(ListUtils.flattenListRemoveDuplicates(dataRecordManager.addChildren(COMMENT_DATA_TYPE, parentRecordListWithoutComments , mapsOfNewCommentFields, user)));
		} 
		if(!existingCommentRecords.isEmpty()) {
			drum.setValuesForRecords(existingCommentRecords, COMMENT_FIELD, valuesForExistingComments);
			allCommentRecordList.addAll(existingCommentRecords);
		}
		// Must run before the commit so that the copied values are stored in the same commit as
		// the comments.
		updateCommentFieldOnSelectedRecordIfExists(allCommentRecordList, dataRecords);
		dataRecordManager.storeAndCommit("Added comments to records", clientCallback.getClientCallbackRMI(), user);
		return new PluginResult();
	}
	
	/**
	 * Handles an experiment with at most one comment per task; it reads drum, so it is only
	 * reached from addCommentsToRecords after drum is set.
	 */
	private PluginResult addCommentToExperiment() throws Throwable {
		DataRecord experiment = drum.getExperiment();
		Boolean changedDataDesign = checkForOrCreateCommentDataType(experiment.getDataTypeName());
		if(changedDataDesign == null) {
			return new PluginResult(false);
		}
		if(changedDataDesign) {
			// The experiment is fetched again after the data design was altered.
			experiment = drum.getExperiment();
		}
		ActiveTask task = getTask();
		String workflowName = getWorkflowName();
		String taskName = task == null ? null : task.getTaskName();
		
		List<DataRecord> commentRecordList = new ArrayList<DataRecord>(Arrays.asList(experiment.getChildrenOfType(COMMENT_DATA_TYPE, user)));
		List<Map<String, Object>> commentRecordFields = dataRecordManager.getFieldsForRecords(commentRecordList, user);
		DataRecord existingCommentRecord = null;
		String existingCommment = null;
		if(task != null) {
			// The loop does not stop at a match, so if several comments carry this task id the
			// last one is edited.
			for(int index = 0; index < commentRecordList.size(); index++) { // only allow one comment per task.
				Map<String, Object> commentMap = commentRecordFields.get(index);
				Long thisTaskId = (Long) commentMap.get(TASK_ID);
				if(thisTaskId != null && Long.compare(thisTaskId, task.getTaskId()) == 0) { 
					existingCommentRecord = commentRecordList.get(index);
					existingCommment = (String) commentMap.get(COMMENT_FIELD);
				}
			}			
		} else if(!commentRecordList.isEmpty()) {
			existingCommentRecord = commentRecordList.get(0);
			existingCommment = (String) commentRecordFields.get(0).get(COMMENT_FIELD);
		}
		
		FormBuilder formBuilder = new FormBuilder(managerContext);
		Map<String, FormBuilder.FieldDefinitionValues> fieldMap = new HashMap<String, FormBuilder.FieldDefinitionValues>();
		// An existing comment pre-fills the field; otherwise the field is defined without an entry
		// in fieldMap.
		if(existingCommment != null) {
			fieldMap.put(COMMENT_FIELD, formBuilder.getFieldDefinitionValues(existingCommment, true, false, "String"));
		}
		String formDisplayName = "Comments for "+dataMgmtServer.getDataTypeManager(user).getDisplayName(experiment.getDataTypeName());
		formBuilder.addFieldDefinitions(fieldMap, Arrays.asList(COMMENT_FIELD), formDisplayName, COMMENT_DATA_TYPE);
		Map<String, Object> userInput = clientCallback.showFieldEntryDialog("Comments", 
				"Comments to "+(task == null ? "current task." : "task: " + task.getTask().getTaskName()),
				formBuilder.getDataFieldDefinitions());
		// Only null counts as a cancel here and triggers a rollback; an empty map still goes on to
		// save.
		if(userInput == null) {
			dataRecordManager.rollbackChanges(user);
			return new PluginResult(false);
		}
		if(existingCommment != null) {
			// The dialog values are written onto the existing record; otherwise the same map gets
			// task, workflow and parent id added and becomes the new child's fields.
			existingCommentRecord.setFields(userInput, user);
		} else {
			userInput.put(TASK_ID, task == null ? null : task.getTaskId());
			userInput.put(TASK_NAME, taskName);
			userInput.put(WORKFLOW_NAME, workflowName);
			userInput.put(PARENT_ID, experiment.getRecordId());
			experiment.addChild(COMMENT_DATA_TYPE, userInput, user);
		}
		dataRecordManager.storeAndCommit("Added a comment to the experiment", clientCallback.getClientCallbackRMI(), user);
			
		return new PluginResult(true);
	}

	/**
	 * Copies each saved comment onto the first field of the selected type whose tag contains the
	 * marker, matching selected records to comments through the comments' Sample parents.
	 */
	private void updateCommentFieldOnSelectedRecordIfExists(List<DataRecord> allCommentRecordList, List<DataRecord> dataRecords) throws Throwable {
		// Without DOTALL, ".*" does not cross line breaks, so a tag with a newline around the
		// marker does not match.
		Pattern fieldTagPattern = Pattern.compile(".*<!-- COMMENT FIELD FOR ADDED COMMENT -->.*");
		String commentField = null;
		FieldDefinitions fieldDefs = new FieldDefinitions(dataRecords.get(0).getDataTypeName(), managerContext);
		for(DataFieldDefinition fieldDef : fieldDefs.getDefinitions().getDataFieldDefinitionList()) {
			String tag = fieldDef.tag;
			if(StringUtils.isBlank(tag)) {
				continue;
			}
			Matcher matcher = fieldTagPattern.matcher(tag);
			if(matcher.matches()) {
				commentField = fieldDef.dataFieldName;
				break;
			}
		}
		// Types with no tagged field are left unchanged.
		if(commentField == null) {
			return;
		}
		List<List<DataRecord>> sampleRecListList = dataRecordManager.getParentsOfType(allCommentRecordList, "Sample", user);
		List<DataRecord> relatedSampleOrPlateWells = new ArrayList<DataRecord>();
		// Keeps one entry per comment record in the same order: its first Sample parent, or null
		// when it has none.
		for(int index = 0; index < allCommentRecordList.size(); index++) {
			DataRecord sampleOrPlateWellRec = null;
			if(!ListUtils.removeNullValues(sampleRecListList.get(index)).isEmpty()) {
				sampleOrPlateWellRec = sampleRecListList.get(index).get(0);
			}
			relatedSampleOrPlateWells.add(sampleOrPlateWellRec);
		}
		
		// Reorders the selected records to follow the Sample list, so the i-th record returned
		// receives the i-th comment value below.
		List<DataRecord> selectedRecList = getRecordsInSampleOrder(dataRecords, relatedSampleOrPlateWells);
		List<Object> commentValueList = dataRecordManager.getValueList(allCommentRecordList, COMMENT_FIELD, user);
		new DataRecordUtilManager(managerContext).setValuesForRecords(selectedRecList, commentField, commentValueList);
	}

	/**
	 * A later record with the same id replaces an earlier one, which collapses repeated parents
	 * into one entry.
	 */
	private Map<Long, DataRecord> getRecordIdToRecordMap(List<DataRecord> recordList) {
		Map<Long, DataRecord> recordIdToRecordMap = new HashMap<Long, DataRecord>();
		for(DataRecord record : recordList) {
			recordIdToRecordMap.put(record.getRecordId(), record);
		}
		return recordIdToRecordMap;
	}

	/**
	 * Not reset between calls, so field names keep counting upward on the same instance and never
	 * repeat.
	 */
	private int fieldCounter = 1;
	private DataFieldDefinition getCommentDefinition(String formName, Comment commentObject) {
		if(fieldToCommentMap == null) {
			fieldToCommentMap = new HashMap<String, Comment>();
		}
		// The key uses the counter before the post-increment on the next statement, so key and
		// field name match; for example counter 1 gives "CommentField_1" for both and leaves the
		// counter at 2.
		fieldToCommentMap.put(COMMENT_FIELD+"_"+fieldCounter, commentObject);
		StringFieldDefinition fieldDefinition = new StringFieldDefinition();
		fieldDefinition.dataFieldName = COMMENT_FIELD+"_"+fieldCounter++;
		fieldDefinition.displayName = "Comments";
		fieldDefinition.formName = formName;
		fieldDefinition.editable = true;
		fieldDefinition.required = false;
		// Pre-fills the existing text; a group for records without comments has null text, so its
		// field starts empty.
		fieldDefinition.defaultValue = commentObject.comment;
		fieldDefinition.description = "Comments for selected records may be entered here.";
		fieldDefinition.numLines = 5;
		fieldDefinition.maxLength = 32767;
		return fieldDefinition;
	}
	
	/**
	 * Removes one occurrence per element of listToRemove, because List.remove(Object) drops only
	 * the first equal element; listFrom is changed in place and also returned.
	 */
	private <T> List<T> removeAllJustOnce(List<T> listFrom, List<T> listToRemove) {
		for(T object: listToRemove) {
			if(listFrom.contains(object)) {
				listFrom.remove(object);
			}
		}
		return listFrom;
	}
	
	/**
	 * One group of parent records sharing the same comment text, with their comment records and
	 * the labels used in the form title; isNew marks the group of parents with no comment yet.
	 */
	private class Comment {
		List<DataRecord> parentRecordList = new ArrayList<DataRecord>();
		List<DataRecord> commentRecordList = new ArrayList<DataRecord>();
		String comment;
		boolean isNew = false;
		
		private List<String> listOfIdentifiers = new ArrayList<String>();
		public Comment() {
			this(null);
		}
		
		public Comment(String comment) {
			this.comment = comment;
		}
		
		void addIdentifier(String identifier) {
			listOfIdentifiers.add(identifier);
		}
		
		String getIdentifierString() {
			// For example no labels gives "UNDEFINED", 4 labels are all joined, and 6 labels give
			// the first three plus " ... (3 more)".
			if(listOfIdentifiers.isEmpty()) {
				return "UNDEFINED";
			}
			if(listOfIdentifiers.size() < 5) {
				return StringUtils.join(listOfIdentifiers, ", ");
			}
			
			return StringUtils.join(listOfIdentifiers.subList(0, 3), ", ") + " ... (" + (listOfIdentifiers.size() - 3) + " more)";
		}
	}

	/**
	 * Helper method that captures the correct record order when dealing with selection order versus record list order.
	 *
	 * @param tempRecordList  The list of template records (i.e. protocol, notebook entry, etc.) being mapped to sample records
	 * @param sampleRecordList  The list of current-level sample records the user has selected to map against the incoming template records
	 * @return  A list of template records in the same order as the sample records.  While different from the tempRecordList input value,
	 *            this list may not be unique; specifically, 1 template record can be registered to many child samples.
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws WorkflowException 
	 */
	public List<DataRecord> getRecordsInSampleOrder(final List<DataRecord> tempRecordList, final List<DataRecord> sampleRecordList) throws RemoteException, ServerException, IoError, WorkflowException {
		// For each Sample pair it keeps the first paired template record keyed by SampleId, then
		// walks the Sample list in order, so the result has one entry per Sample and may repeat a
		// template record.
		SampleUtilManager sum = new SampleUtilManager(managerContext);

		Multimap<DataRecordMapPair, DataRecordMapPair> sampleMapPairToProtocolMapPair = sum.getSampleLevelPairsBySamplePairs(sampleRecordList, tempRecordList);

		List<Object> sampleIdList = dataRecordManager.getValueList(sampleRecordList, "SampleId", user);
		Map<String, DataRecordMapPair> sampleIdToProtocolPair = new HashMap<String, DataRecordMapPair>();
		for(DataRecordMapPair sampleMapPair : sampleMapPairToProtocolMapPair.keySet()) {
			// A Sample with no paired template record stops the whole call with a
			// WorkflowException.
			if(! sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().hasNext())
				throw new WorkflowException("Unable to locate a protocol record associated with sample \""+sampleMapPair.get("SampleId")+"\"!");
			// If two Sample pairs share a SampleId, the later pair's template record replaces the
			// earlier one.
			sampleIdToProtocolPair.put((String) sampleMapPair.get("SampleId"), sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().next());
		}
		List<DataRecord> protocolRecordList_x = new ArrayList<DataRecord>();
		for(Object sampleId : sampleIdList) {
			protocolRecordList_x.add(sampleIdToProtocolPair.get((String) sampleId).getDataRecord());
		}
		return protocolRecordList_x;
	}

	/**
	 * @param parentDataType
	 * @return null if no data definition or layouts updated and operation should be aborted. False if no updates made. True if definitions and layouts were altered.
	 * @throws Throwable
	 */
	private Boolean checkForOrCreateCommentDataType(String parentDataType) throws Throwable {
		// Missing type: the user confirms, admin privileges are checked, no other user may be
		// logged in, then the type is created with its fields, layout, relation and group access,
		// and true is returned. Existing type that is already a child returns false. Otherwise
		// privileges are checked before the confirmation, the logged-in check repeats, and only
		// the relation is added.
		DataTypeManager dataTypeMngr = dataMgmtServer.getDataTypeManager(user);
		DataTypeDefinition commentDataTypeDef = dataTypeMngr.getDataTypeDefinition(COMMENT_DATA_TYPE);
		DataTypeDefinition parentDataTypeDef = dataTypeMngr.getDataTypeDefinition(parentDataType);
		UserGroup userGroup;
		if(commentDataTypeDef == null) { // check if type exists.
			if(!Boolean.TRUE.equals(clientCallback.showYesNoDialog("Create 'Comment' Data Type?", 
					"Data type 'Comment' is not defined in your system! Would you like to add it?\n\n" +
					"Note, this action must be performed by an administrative user."))) {
				// Declining returns null, so the caller aborts.
				return null;
			}
			List<String> missingPrivs = checkUserPrivileges(AdminPrivilege.DATA_TYPE_AND_FIELD, AdminPrivilege.USER_AND_GROUP);
			if(!missingPrivs.isEmpty()) {
				displayError("Failed to create data type 'Comment'! User '"+user.getUsername()+
						"' is missing following privileges:\n" + StringUtil.getListWithBullets(missingPrivs));
				return null;
			}
			// Any other logged-in user blocks the change; the message lists names for up to 5
			// users and only the count above that.
			List<String> otherUsers = getOtherLoggedInUsers();
			if(otherUsers != null) {
				displayError("Failed to create a data type of 'Comment'! System contains " +
						(otherUsers.size() > 5 ? Integer.toString(otherUsers.size())+" logged in users besides yourself. " : 
							"following users:\n" + StringUtil.getListWithBullets(otherUsers) + "\n\n") +
						"Data structure cannot be updated while others are logged in.");
				return null;
			}
			
			commentDataTypeDef = dataTypeMngr.createDataTypeDefinition(user, COMMENT_DATA_TYPE);
			commentDataTypeDef.setDisplayName("Comment", user);
			commentDataTypeDef.setPluralDisplayName("Comments", user);
			commentDataTypeDef.setIconName("edit2.gif", user);
			commentDataTypeDef.setShowSubTables(true, user);
			commentDataTypeDef.setAddable(false, user);
			parentDataTypeDef.addChild(commentDataTypeDef, user);

			List<VeloxFieldDefinition<?>> newFields = new ArrayList<VeloxFieldDefinition<?>>();
			List<FieldDefinitionPosition> workflowFormPositions = new ArrayList<FieldDefinitionPosition>();
			// CommentField sits alone on the "Comment" form, WorkflowName, TaskName and
			// ActiveTaskId fill "Workflow Info" in order 0 to 2, and ParentId sits alone on
			// "System".
			VeloxStringFieldDefinition commentField = VeloxFieldDefinition.stringFieldBuilder().dataFieldName(COMMENT_FIELD).displayName("Comment").editable(true).maxLength(Integer.MAX_VALUE - 10).numLines(20).build();
			newFields.add(commentField);
			FieldDefinitionPosition commentFieldPos = commentField.fieldPositionBuilder().formColumn(0).formColumnSpan(4).order(0).build();
			VeloxStringFieldDefinition workflowNameField = VeloxFieldDefinition.stringFieldBuilder().dataFieldName(WORKFLOW_NAME).displayName("Workflow Name").editable(false).maxLength(10000000).numLines(1).build();
			newFields.add(workflowNameField);
			workflowFormPositions.add(workflowNameField.fieldPositionBuilder().formColumn(0).formColumnSpan(4).order(0).build());
			VeloxStringFieldDefinition taskNameField = VeloxFieldDefinition.stringFieldBuilder().dataFieldName(TASK_NAME).displayName("Task Name").editable(false).maxLength(10000000).numLines(1).build();
			newFields.add(taskNameField);
			workflowFormPositions.add(taskNameField.fieldPositionBuilder().formColumn(0).formColumnSpan(4).order(1).build());
			// Task id and parent id are hidden and read-only; they are set by code, not by the
			// user.
			VeloxLongFieldDefinition taskIdField = VeloxFieldDefinition.longFieldBuilder().dataFieldName(TASK_ID).displayName("Task ID").editable(false).visible(false).maxValue(Long.MAX_VALUE - 5).build();
			newFields.add(taskIdField);
			workflowFormPositions.add(taskIdField.fieldPositionBuilder().formColumn(0).formColumnSpan(4).order(2).build());
			VeloxLongFieldDefinition parentIdField = VeloxFieldDefinition.longFieldBuilder().dataFieldName(PARENT_ID).displayName("Parent ID").editable(false).visible(false).maxValue(Long.MAX_VALUE - 5).build();
			FieldDefinitionPosition parentIdPos = parentIdField.fieldPositionBuilder().formColumn(0).formColumnSpan(4).order(3).build();
			newFields.add(parentIdField);
			
			commentDataTypeDef.setVeloxFieldDefinitionList(newFields, user);
			DataFormComponent commentForm = new DataFormComponent("Comment", "Comment");
			commentForm.setFieldDefinitionPosition(commentFieldPos);
			DataFormComponent workflowForm = new DataFormComponent("Workflow Info", "Workflow Info");
			workflowForm.setFieldDefinitionPositionList(workflowFormPositions);
			DataFormComponent systemForm = new DataFormComponent("System", "System");
			systemForm.setFieldDefinitionPosition(parentIdPos);
			DataTypeTabDefinition tab = new DataTypeTabDefinition("Details", "Details");
			tab.setDataTypeLayoutComponentList(Arrays.<DataTypeLayoutComponent>asList(commentForm, workflowForm, systemForm));
			
			DataTypeLayout commentLayout = new DataTypeLayout(COMMENT_DATA_TYPE, "Default Layout", "Default Layout", "");
			commentLayout.setDefaultLayout(true);
			commentDataTypeDef.setDataTypeLayout(commentLayout, user);
			// The parent definition is stored as well because addChild changed it.
			dataTypeMngr.storeDataTypeDefinition(user, commentDataTypeDef);
			dataTypeMngr.storeDataTypeDefinition(user, parentDataTypeDef);
			//Grant privileges on the new type to the current user's group
			userGroup = user.getUserGroup();
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 2);
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 1);
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 3);
			dataMgmtServer.getUserGroupManager(user).commitChanges(userGroup, user);
			return true;
		}
		// The relation already exists, so no change is made and false tells the caller not to
		// refetch.
		for(DataTypeDefinition dataTypeDef : dataTypeMngr.getChildDefinitionList(parentDataType)) {
			if(StringUtils.equals(dataTypeDef.getDataTypeName() , COMMENT_DATA_TYPE)) {
				return false;
			}
		}
		// Once the type exists, admin privileges are required only when the relation has to be
		// added.
		List<String> missingPrivs = checkUserPrivileges(AdminPrivilege.DATA_TYPE_AND_FIELD, AdminPrivilege.USER_AND_GROUP);
		if(!missingPrivs.isEmpty()) {
			displayError("Failed to update data type 'Comment'! User '"+user.getUsername()+
					"' is missing following privileges:\n" + StringUtil.getListWithBullets(missingPrivs));
			return null;
		}
		if(!Boolean.TRUE.equals(clientCallback.showYesNoDialog("Update 'Comment' Data Type?", 
				"Data type '"+parentDataTypeDef.getDisplayName()+"' cannot contain child records of type '"+commentDataTypeDef.getDisplayName()+"'! Would you like to update the data type definition to allow this relationship?\n\n"
				+ "Note, this action must be performed by an administrative user."))) {
			return null;
		}
		List<String> otherUsers = getOtherLoggedInUsers();
		if(otherUsers != null) {
			displayError("Failed to make data type 'Comment' be a child of data type '" + parentDataType + "'! System contains " +
					(otherUsers.size() > 5 ? Integer.toString(otherUsers.size())+" logged in users besides yourself. " : 
						"following logged in users:\n" + StringUtil.getListWithBullets(otherUsers) + "\n\n") +
					"Data structure cannot be updated while others are logged in.");
			return null;
		}
		// Only the parent-child relation is added here; the comment type's own fields are left
		// unchanged.
		parentDataTypeDef.addChild(commentDataTypeDef, user);
		dataTypeMngr.storeDataTypeDefinition(user, parentDataTypeDef);
		return true;
	}
	
	/**
	 * Returns the display names of the privileges the user lacks; an empty list means all are
	 * held.
	 */
	private List<String> checkUserPrivileges(AdminPrivilege ... privsToCheck) throws RemoteException, ServerException {
		List<String> missingPrivs = new ArrayList<String>();
		for(AdminPrivilege priv: privsToCheck) {
			if(!user.hasSystemPrivilege(priv.getId())) {
				missingPrivs.add(priv.getName());
			}
		}
		return missingPrivs;
	}
	
	/**
	 * Returns null rather than an empty list when no other user is logged in, which is what the
	 * callers test for.
	 */
	private List<String> getOtherLoggedInUsers() throws Throwable {
		List<String> loggedInUsers = new ArrayList<String>();
		for(User thisUser : dataMgmtServer.getUserManager().getUserList(user)) {
			if(!StringUtils.equals(thisUser.getUsername(), user.getUsername()) && thisUser.isLoggedIn()) {
				loggedInUsers.add(thisUser.getUsername());
			}
		}
		return loggedInUsers.isEmpty() ? null : loggedInUsers;
	}
	
	/**
	 * Each id is passed to hasSystemPrivilege, and each name appears in the error shown when that
	 * privilege is missing.
	 */
	private enum AdminPrivilege {
		
		DATA_TYPE_AND_FIELD("Data Type and Data Field Administration", 1),
		USER_AND_GROUP("User, Group and System Administration", 0); 
		
		private String displayName;
		private int id;
		AdminPrivilege(String displayName, int id) {
			this.displayName = displayName;
			this.id = id;
		}
		public String getName() {
			return displayName;
		}
		public int getId() {
			return id;
		}
		
	}
}
