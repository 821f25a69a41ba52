package com.renlavex.plugin.workflows;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.AddCommentTag;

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

/**
 * This plugin will handle both experiment records and protocols. First it will scan for parents of type
 * "Sample" if the records are protocol records. If there is a one-to-one match with Sample records, then any
 * available CommentAdd records will be located from there. If a match is not found, then the user is notified.
 * The plugin can only handle child records of type "CommentAdd" because it relies on matching records by their
 * ParentId.
 */
public class AddCommentTaskButton extends DefaultGenericPlugin {

    private static final String DESCRIPTION = "Add comment(s) to the selected records. If no records are selected, "
                                              + "then the comment will be added to the experiment record "
                                              + "corresponding to this workflow.";

    private DataRecordUtilManager drum;

    private Long activeTaskId;
    private String taskName;
    private Long activeWorkflowId;
    private String workflowName;
    private Map<String, Comment> fieldToCommentMap;

    public AddCommentTaskButton() {
        setTaskFormToolbar(true);
        setTaskTableToolbar(true);
        setLine1Text("Add");
        setLine2Text("Comment(s)");
        setDescription(DESCRIPTION);
        setIcon("com/renlavex/resources/comment_write_24.gif");

    }

    @Override
    protected PluginResult run() throws Throwable {
        drum = new DataRecordUtilManager(managerContext);

        activeTaskId = activeTask.getActiveTaskId();
        taskName = activeTask.getTask().getTaskName();
        activeWorkflowId = activeWorkflow.getActiveWorkflowId();
        workflowName = activeWorkflow.getWorkflow().getWorkflowName();

        if (dataRecordList.isEmpty()) {
            // If there are no records selected, assume that the comment should be added to
            // the experiment.
            addCommentToExperiment();
        } else {
        	addCommentsToRecords();
        }

        return new PluginResult();
    }


    private void addCommentToExperiment() throws RemoteException, ServerException, NotFound, IoError {

        DataRecord experiment = drum.getExperiment();

        // The experiment comment is found by the active workflow and task ids and by the
        // experiment as parent. Only the first match is used, so a later save updates that one record.
        StringBuilder whereClause = new StringBuilder().append(WORKFLOW_ID)
                                                       .append(" = ")
                                                       .append(activeWorkflowId)
                                                       .append(" AND ")
                                                       .append(TASK_ID)
                                                       .append(" = ")
                                                       .append(activeTaskId);
        List<DataRecord> commentRecordList = new ArrayList<DataRecord>();
        for (DataRecord commentRecord : dataRecordManager.queryDataRecords(COMMENT_DATA_TYPE,
                                                                           whereClause.toString(),
                                                                           user)) {
            if (experiment.getRecordId().equals(commentRecord.getDataField(PARENT_ID, user))) {
                commentRecordList.add(commentRecord);
            }
        }
        String existingCommment = null;
        if (!commentRecordList.isEmpty()) {
            Map<String, Object> commentMap = commentRecordList.get(0).getFields(user);
            existingCommment = (String) commentMap.get(COMMENT_FIELD);
        }

        FormBuilder formBuilder = new FormBuilder(managerContext);

        Map<String, FormBuilder.FieldDefinitionValues> fieldMap = new HashMap<String, FormBuilder.FieldDefinitionValues>();
        fieldMap.put(TASK_NAME, formBuilder.getFieldDefinitionValues(taskName, false, false, "String"));
        fieldMap.put(WORKFLOW_NAME, formBuilder.getFieldDefinitionValues(workflowName, false, false, "String"));
        // Without an existing comment, COMMENT_FIELD gets no definition in fieldMap, even though
        // it is still listed in the field order passed below.
        if (existingCommment != null) {
            // Note that if there is an existing comment then it will not be displayed as
            // a disabled text field because users will be expecting to see it and be able
            // to edit it if they need to.
            fieldMap.put(COMMENT_FIELD, formBuilder.getFieldDefinitionValues(existingCommment, true, false, "String"));
        }

        String formDisplayName = new StringBuilder().append("Comments for ")
                                                    .append(dataMgmtServer.getDataTypeManager(user)
                                                                          .getDisplayName(experiment.getDataTypeName()))
                                                    .toString();
        formBuilder.addFieldDefinitions(fieldMap,
                                        Arrays.asList(TASK_NAME, WORKFLOW_NAME, COMMENT_FIELD),
                                        formDisplayName,
                                        COMMENT_DATA_TYPE);

        Map<String, Object> userInput = clientCallback.showFieldEntryDialog("Comments",
                                                                            "Comments to current task.",
                                                                            formBuilder.getDataFieldDefinitions());

        // A null result means the dialog was cancelled, and nothing is written.
        if (userInput == null) {
            // This is the user cancelling the operation.
            return;
        }

        // An update writes back the user's whole input map, including the task and workflow name
        // fields.
        if (existingCommment != null) {
            // Just update the existing comment.
            commentRecordList.get(0).setFields(userInput, user);
        } else {
            // Add a new comment.
            userInput.put(TASK_ID, activeTaskId);
            userInput.put(WORKFLOW_ID, activeWorkflowId);
            userInput.put(PARENT_ID, experiment.getRecordId());
            experiment.addChild(COMMENT_DATA_TYPE, userInput, user);
        }

        // All done!
        dataRecordManager.storeAndCommit(null, user);
    }


	private void addCommentsToRecords() throws Throwable {
    	
    	List<DataRecord> recordList = new ArrayList<DataRecord>();
    	
    	// Protocol selections are resolved to their parent Sample records, and comments hang under
    	// those Samples. Experiment selections use the single experiment comment. Sample
    	// selections are used as they are. Any other type is matched to Samples through its
    	// SampleId field.
    	if (dataTypeName.endsWith("Protocol")) {
    		
    		// Get sample records for the selected records.
    		List<List<DataRecord>> sampleRecordListList = dataRecordManager.getParentsOfType(dataRecordList, 
    				"Sample", user);
    		
    		// Every protocol's parent list is checked. If any protocol has no Sample, the user is
    		// notified and nothing is changed.
    		boolean missingSample = sampleRecordListList.isEmpty();
    		for (List<DataRecord> sampleRecordList : sampleRecordListList) {
    			if (sampleRecordList == null || sampleRecordList.isEmpty()) {
    				missingSample = true;
    			}
    		}
    		if (missingSample) {
    			logError("Selected protocol records are missing parents of type Sample or Plate Well.");
    			clientCallback.displayError("Selected protocol records are missing parents of type Sample or Plate Well.");
    			return;
    		}
			
    		recordList = ListUtils.flattenListKeepDuplicates(sampleRecordListList);
    		
		} else if (dataTypeName.endsWith("Exp") || dataTypeName.endsWith("Experiment")) {
			// For experiment records, this forwards to the Experiment comments.
			addCommentToExperiment();
			return;
		} else if (dataTypeName.equals("Sample")) {
			recordList = dataRecordList;
		} else {
						
			// If the user has selected records that are not protocols nor samples, then they must
			// have a 'SampleId' field defined, which will be used to match up each record to a
			// corresponding Sample record.
			FieldDefinitions fieldDefs = new FieldDefinitions(dataTypeName, managerContext);
			if (!fieldDefs.isFieldExist("SampleId")) {
				throw new WorkflowException("Data type " + dataTypeName + " does not have a 'SampleId' "
						+ "field, which is required in matching sample records with corresponding "
						+ "comment records!");
			}
			
			// Get SampleId for each record and try to query for matching Sample records.
			List<Object> sampleIdList = dataRecordManager.getValueList(dataRecordList, "SampleId", user);
			List<DataRecord> queriedList = dataRecordManager.queryDataRecords("Sample", "SampleId", 
					sampleIdList, user);
			if (queriedList == null) {
				queriedList = new ArrayList<DataRecord>();
			}
			
			// Each selected record must map to exactly one Sample. A missing Sample or a duplicate
			// SampleId stops the run after both cases are reported.
			if (queriedList.size() != dataRecordList.size()) {
				// Found an unexpected number of sample records. Could be duplicates or records 
				// missing in one of the lists. User must be notified.

				clientCallback.displayError("Failed to get a one-to-one match for all selected "
						+ "records of type " + dataTypeName + " to Sample records.");

				// Find missing records.
				List<Object> queriedSampleIdList = dataRecordManager.getValueList(queriedList, "SampleId", user);
				List<Object> sampleIdListCopy = new ArrayList<Object>(sampleIdList);
				sampleIdListCopy.removeAll(queriedSampleIdList);

				String tab = StringUtil.getSpaces(4);
				if (!sampleIdListCopy.isEmpty()) {
					// Here sampleIdListCopy holds selected SampleIds for which no Sample was
					// returned; standard removeAll drops every occurrence, so a repeated selected
					// id is listed only if no Sample matched it at all.
					clientCallback.displayMessage("Following " + dataTypeName + " records do not have a corresponding "
							+ "Sample record:");
					clientCallback.displayInfo(StringUtil.getSpaces(1));
					for (Object sampleId : sampleIdListCopy) {
						clientCallback.displayInfo(tab + '\u2022' + StringUtil.getSpaces(1) + sampleId);
					}
					clientCallback.displayInfo(StringUtil.getSpaces(1));
				}

				// Removing each selected SampleId only once leaves the surplus ids. For example,
				// queried [A, A, B] minus selected [A, B] leaves [A], which shows the Sample id
				// that matched more than once.
				sampleIdListCopy = new ArrayList<Object>(queriedSampleIdList);
				removeAllJustOnce(sampleIdListCopy, sampleIdList);
				if (!sampleIdListCopy.isEmpty()) {
					clientCallback.displayMessage("Following Sample records have identical SampleId values.");
					for (Object sampleId : sampleIdListCopy) {
						clientCallback.displayInfo(tab + '\u2022' + StringUtil.getSpaces(1) + sampleId);
					}
					clientCallback.displayInfo(StringUtil.getSpaces(1));
				}

				return;
			}
			
			recordList = queriedList;
		}	
    	
    	// We have all child records of type CommentAdd
    	Map<String, Comment> commentToObject = new HashMap<String, Comment>();
    	List<List<DataRecord>> commentRecordListList = dataRecordManager.getChildrenOfType(recordList, 
    				COMMENT_DATA_TYPE, user);
    	List<DataRecord> commentRecordList = ListUtils.flattenListRemoveDuplicates(commentRecordListList);
    	List<Map<String, Object>> commentMapList = dataRecordManager.getFieldsForRecords(commentRecordList, user);
    	Map<Long, DataRecord> recordIdToRecord = getRecordIdToRecordMap(recordList);
    	
    	Map<Object, Map<String, Object>> recordIdToMap = drum.getOneValueKeyedToMap("RecordId", recordList);
    	
    	List<Long> recordListWithComments = new ArrayList<Long>();
    	// The commentMapList and commentRecordList lists are read by the same index, so field maps
    	// must come back in the order of the flattened records.
    	for (int index = 0; index < commentMapList.size(); index++) {
    		Map<String, Object> commentMap = commentMapList.get(index);
    		
    		// A comment counts only when it belongs to this active task and workflow, hangs under
    		// one of the records in recordList, and is not empty; a null CommentField counts as empty.
    		if (activeTaskId.equals((Long) commentMap.get(TASK_ID)) && 
    				activeWorkflowId.equals((Long) commentMap.get(WORKFLOW_ID)) &&
    				recordIdToRecord.containsKey((Long) commentMap.get(PARENT_ID)) &&
    				!StringUtils.isEmpty((String) commentMap.get(COMMENT_FIELD))) {
    			Long parentRecordId = (Long) commentMap.get(PARENT_ID);
    			recordListWithComments.add(parentRecordId);
    			
				String comment = (String) commentMap.get(COMMENT_FIELD);
				// Records whose comment text is the same are grouped into one Comment, so a single
				// form edits all of them together.
				if (commentToObject.get(comment) == null) {
					commentToObject.put(comment, new Comment(comment));
				}
				 
				// Collect the comment record (for future update), parent record (for display on GUI),
				// and also sample identifier (for display on GUI).
				Comment commentObject = commentToObject.get(comment);
				commentObject.commentRecordList.add(commentRecordList.get(index));
				commentObject.parentRecordList.add(recordIdToRecord.get(parentRecordId));
				// The DataRecordName is optional. A parent without it is still grouped, but it
				// adds nothing to the form title.
				if (recordIdToMap.get(parentRecordId).containsKey("DataRecordName")) {
					String sampleId = (String) recordIdToMap.get(parentRecordId).get("DataRecordName");
					commentObject.addIdentifier(sampleId);
				}
    		}
    	}
    	
    	// keySet is a live view of recordIdToRecord, so removing from it also removes the entries
    	// from that map, which is not used for lookups after this point.
    	Set<Long> recordIdSetWithoutComments = recordIdToRecord.keySet();
    	recordIdSetWithoutComments.removeAll(recordListWithComments);
    	
    	// Every record that has no qualifying comment shares one form, marked isNew, so that a new
    	// comment record is created under each of them on submit.
    	Comment emptyCommentObject = null;
    	if (!recordIdSetWithoutComments.isEmpty()) {
    		
    		emptyCommentObject = new Comment();			
    		emptyCommentObject.isNew = true;
    		for (Long recordId : recordIdSetWithoutComments) {
    			emptyCommentObject.parentRecordList.add(recordIdToRecord.get(recordId));
    			if (recordIdToMap.get(recordId).containsKey("DataRecordName")) {
    				String sampleId = (String) recordIdToMap.get(recordId).get("DataRecordName");
    				emptyCommentObject.addIdentifier(sampleId);
    			}
    		}
    	}
    	
    	int formCounter = 0;	
    	DataFieldDefinitions display = new DataFieldDefinitions("TemporaryComments");

    	// Adding task and workflow detail header
    	String formDisplayName = "Task and Workflow Details";
		DataForm headerForm = new DataForm("TaskAndWorkflow", formDisplayName, formCounter++);
		display.addDataForm(headerForm);
		
		// Both header fields share the one header form; the task name goes in column 0 and the
		// workflow name in column 2, each spanning 2 columns.
		DataFieldDefinition taskNameDef = getHeader(formDisplayName, "Task Name", taskName, 0);
		DataFieldDefinition workflowNameDef = getHeader(formDisplayName, "Workflow Name", workflowName, 2);
		display.set(taskNameDef);
		display.set(workflowNameDef);
		
    	// Starting with empty comment objects, only if necessary.
    	if (emptyCommentObject != null) {
    		formDisplayName = "Comments for: " + emptyCommentObject.getIdentifierString();
    		// formCounter both numbers the form names and sets the form order. The header is 0,
    		// the form for records without comments is next, and the existing comment groups
    		// follow in HashMap iteration order.
    		DataForm form = new DataForm("Form_" + formCounter, formDisplayName, formCounter++);
    		display.addDataForm(form);
    		display.set(getCommentDefinition(formDisplayName, emptyCommentObject));
    	}

    	// Next display the existing comments. There will be one form per comment definition.
    	if (!commentToObject.isEmpty()) {
    		for (String comment : commentToObject.keySet()) {
    			Comment commentObject = commentToObject.get(comment);
    			
        		formDisplayName = "Comments for: " + commentObject.getIdentifierString();
        		DataForm form = new DataForm("Form_" + formCounter, formDisplayName, formCounter++);
        		display.addDataForm(form);
        		display.set(getCommentDefinition(formDisplayName, commentObject));
    		}
    	}		
    	
		// All comment forms are stored. Now present them to the user.
		Map<String, Object> userInput = clientCallback.showFieldEntryDialog("Comments", 
				"Additional comments may be entered here.", display);	
		
		// An empty map is treated the same as a cancel, and nothing is stored.
		if (userInput == null || userInput.isEmpty()) {
			// User hit cancel or there are no updates.
			return;
		}

		// Collect parent records of all new comments. Need to update parents to add comments.
		List<DataRecord> parentRecordListWithoutComments = new ArrayList<DataRecord>();

		// Collect the maps for all new comments, which correspond to all parent records
		// without comments.
		List<List<Map<String, Object>>> mapsOfNewCommentFields = new ArrayList<List<Map<String, Object>>>();  

		// Collect all existing comment records.
		List<DataRecord> existingCommentRecords = new ArrayList<DataRecord>();  

		// Collect the updated comment for each existing comment record.
		List<Object> valuesForExistingComments = new ArrayList<Object>();
		
		for (String fieldName : userInput.keySet()) {
			
			// Only the generated comment fields are handled; the read-only HeaderField_ entries
			// are skipped. The field name is the key used by fieldToCommentMap to find the Comment
			// group that getCommentDefinition registered.
			if (fieldName.startsWith(COMMENT_FIELD + "_")) {
				
				Comment commentObject = fieldToCommentMap.get(fieldName);
				String updatedComment = (String) userInput.get(fieldName);
				
				if (commentObject.isNew) {
					// The parent records and their field maps are appended in step, one
					// single-element list per parent, so addChildren can pair parent i with
					// mapsOfNewCommentFields i.
					parentRecordListWithoutComments.addAll(commentObject.parentRecordList);
					
					int recordListSize = commentObject.parentRecordList.size();
					
					for (int index = 0; index < recordListSize; index++) {
						
						// For each parent record, generate the parent ID, task and workflow ID, and comment.
						Map<String, Object> mapOfNewComment = new HashMap<String, Object>();
						
						mapOfNewComment.put(TASK_ID, activeTaskId);
						mapOfNewComment.put(TASK_NAME, taskName);
						mapOfNewComment.put(WORKFLOW_ID, activeWorkflowId);
						mapOfNewComment.put(WORKFLOW_NAME, workflowName);
						mapOfNewComment.put(PARENT_ID, commentObject.parentRecordList.get(index).getRecordId());
						mapOfNewComment.put(COMMENT_FIELD, updatedComment);
						
						mapsOfNewCommentFields.add(Arrays.asList(mapOfNewComment));
					}
					
				} else {
					existingCommentRecords.addAll(commentObject.commentRecordList);
					
					int recordListSize = commentObject.commentRecordList.size();
					
					// populate the comments to be added to the existing comment objects
					for (int index = 0; index < recordListSize; index++) {
						// One copy of the edited text is added per comment record, so this list
						// lines up index for index with existingCommentRecords.
						valuesForExistingComments.add(updatedComment);
					}
				}
			}
		}
		
		// Prepare to commit all new or update comments.
		List<DataRecord> allCommentRecordList = new ArrayList<DataRecord>();
		
		if (!parentRecordListWithoutComments.isEmpty()) {
			// New comment records come first, and existing ones are appended after them. The order
			// of this list sets the order of the comment values written back to the selected
			// records.
			allCommentRecordList.addAll(ListUtils.flattenListRemoveDuplicates(
					dataRecordManager.addChildren(COMMENT_DATA_TYPE, parentRecordListWithoutComments, 
							mapsOfNewCommentFields, user)));
		}
		
		if (!existingCommentRecords.isEmpty()) {
			drum.setValuesForRecords(existingCommentRecords, COMMENT_FIELD, valuesForExistingComments);
			allCommentRecordList.addAll(existingCommentRecords);
		}
		
		updateCommentFieldOnSelectedRecordIfExists(allCommentRecordList);
		
		dataRecordManager.storeAndCommit(null, user);
	}

	private void updateCommentFieldOnSelectedRecordIfExists(List<DataRecord> allCommentRecordList) throws Throwable {
		
		// The comment field to update is the first field on the selected type whose tag contains
		// this marker. If none has it, the selected records are left unchanged.
		Pattern fieldTagPattern = Pattern.compile(".*<!-- COMMENT FIELD FOR ADDED COMMENT -->.*");
		String commentField = null;
		
		FieldDefinitions fieldDefs =  new FieldDefinitions(dataTypeName, managerContext);
		
		for (DataFieldDefinition fieldDef : fieldDefs.getDefinitions().getDataFieldDefinitionList()) {
			
			String tag = fieldDef.tag;
			if (StringUtils.isBlank(tag)) {
				continue;
			}

			Matcher matcher = fieldTagPattern.matcher(tag);
			if (matcher.matches()) {
				commentField = fieldDef.dataFieldName;
				break;
			}
		}
		
		if (commentField == null) {
			// Record does not have the updateable comment field.
			return;
		}
		
		// Find the parent Sample of each comment record.
		List<List<DataRecord>> sampleRecListList = dataRecordManager.getParentsOfType(allCommentRecordList, 
				"Sample", user);
		List<DataRecord> relatedSampleOrPlateWells = new ArrayList<DataRecord>();
		
		// For each comment record, this takes its first non-null Sample parent, or null if it has
		// none, keeping one entry per comment record so the lists stay aligned by index.
		for (int index = 0; index < allCommentRecordList.size(); index++) {
			DataRecord sampleOrPlateWellRec = null;
			if (!ListUtils.removeNullValues(sampleRecListList.get(index)).isEmpty()) {
				sampleOrPlateWellRec =  sampleRecListList.get(index).get(0);
			} 
			relatedSampleOrPlateWells.add(sampleOrPlateWellRec);
		}
		// Selected records are reordered to follow the comment records' Samples, so each one
		// receives the value of its own comment in the setValuesForRecords call below.
		List<DataRecord> selectedRecList = getRecordsInSampleOrder(dataRecordList, relatedSampleOrPlateWells);
		
		// Get all new comment field values from the comment records.
		List<Object> commentValueList = dataRecordManager.getValueList(allCommentRecordList, COMMENT_FIELD, user);
		
		// Update all records with new comments.
		new DataRecordUtilManager(managerContext).setValuesForRecords(selectedRecList, commentField, 
				commentValueList);
	}

	private Map<Long, DataRecord> getRecordIdToRecordMap(List<DataRecord> recordList) {
		Map<Long, DataRecord> recordIdToRecordMap = new HashMap<Long, DataRecord>();
		
		for (DataRecord record : recordList) {
			recordIdToRecordMap.put(record.getRecordId(), record);
		}
		
		return recordIdToRecordMap;
	}

	private int fieldCounter = 1;
	private static final String TASK_NAME = "TaskName";
	private static final String TASK_ID = "ActiveTaskId";
	private static final String WORKFLOW_NAME = "WorkflowName";
	private static final String WORKFLOW_ID = "ActiveWorkflowId";
	private static final String COMMENT_FIELD = "CommentField";
	private static final String COMMENT_DATA_TYPE = "CommentAdd";
	private static final String PARENT_ID = "ParentId";

	private DataFieldDefinition getCommentDefinition(String formName, Comment commentObject) {

		// The map is created lazily and kept for the whole plugin instance. Keys come from
		// fieldCounter, so each form field name is unique within a run.
		if (fieldToCommentMap == null) {
			fieldToCommentMap = new HashMap<String, Comment>();
		}
		
		// Update map between field name and comment object.
		fieldToCommentMap.put(COMMENT_FIELD + "_" + fieldCounter, commentObject);
		
		StringFieldDefinition fieldDefinition = new StringFieldDefinition();
		
		fieldDefinition.dataFieldName = COMMENT_FIELD + "_" + fieldCounter++;
		fieldDefinition.displayName = "Comments";		
		fieldDefinition.formName = formName;
		fieldDefinition.editable = true;
		fieldDefinition.required = false;
		fieldDefinition.defaultValue = commentObject.comment;
		fieldDefinition.description = "Comments for selected records may be entered here.";		
		fieldDefinition.numLines = 5;
		// 32767 is the largest value a signed 16-bit number can hold.
		fieldDefinition.maxLength = 32767;
		
		return fieldDefinition;
	}

	private DataFieldDefinition getHeader(String formName, String displayName, String defaultValue,
			int formCol) {

		StringFieldDefinition fieldDefinition = new StringFieldDefinition();	
		fieldDefinition.dataFieldName = "HeaderField_" + fieldCounter++;
		fieldDefinition.displayName = displayName;		
		fieldDefinition.formName = formName;
		fieldDefinition.editable = false;
		fieldDefinition.required = false;
		fieldDefinition.defaultValue = defaultValue;
		fieldDefinition.formCol = formCol;
		fieldDefinition.formColSpan = 2;
		fieldDefinition.numLines = 1;
		fieldDefinition.maxLength = 50;
		
		return fieldDefinition;
	}
	
	@Override
	public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
        try {
            // The button appears only on tasks whose options include the add-comment tag key. A
            // remote failure hides it.
            if (!TagUtilities.isTaskKeyInTask(AddCommentTag.ADD_COMMENT, activeTask.getTask().getTaskOptions())) {
                return false;
            }
        } catch (RemoteException e) {
            logError(e);
            return false;
        }
        return true;
	}

    @Override
    public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
    		return this.onTaskFormToolbar(activeWorkflow, activeTask);
    }

	/**
	 * Comment groups the comment records and parent records that share one comment text, together
	 * with the display identifiers of those parents. When isNew is true, the group holds parents
	 * that have no comment yet.
	 */
	private class Comment {
		
		List<DataRecord> parentRecordList = new ArrayList<DataRecord>();
		List<DataRecord> commentRecordList = new ArrayList<DataRecord>();
		String comment;
		boolean isNew;
		private String listOfIdentifiers = "";
		
		public Comment() {
			this(null);
		}
		public Comment(String comment) {
			this.comment = comment;
			isNew = false;
		}
		
		void addIdentifier(String identifier) {
			// The identifiers are joined with ", ", for example "S1" then "S2" gives "S1, S2".
			if (listOfIdentifiers.isEmpty()) {
				listOfIdentifiers = identifier;
			} else {
				listOfIdentifiers += ", " + identifier;
			}
		}
		
		String getIdentifierString() {
			return listOfIdentifiers;
		}
		
		boolean isIdentifierListExist() {
			return !listOfIdentifiers.isEmpty();
		}
	}
    /**
     * Each listToRemove element removes at most one matching occurrence from listFrom, unlike
     * removeAll, and listFrom is changed in place.
     */
    private <T> List<T> removeAllJustOnce(List<T> listFrom, List<T> listToRemove) {

    	for (T object : listToRemove) {
    		if (listFrom.contains(object)) {
    			listFrom.remove(object);
    		}
    	}

    	return listFrom;
    }
    
	
	/**
	 * Returns the record from tempRecordList associated with each record of sampleRecordList, in the
	 * SampleId order of sampleRecordList.
	 */
	public List<DataRecord> getRecordsInSampleOrder(List<DataRecord> tempRecordList,
			List<DataRecord> sampleRecordList) throws RemoteException, ServerException, IoError, WorkflowException {

		SampleUtilManager sum = new SampleUtilManager(managerContext);
		Multimap<DataRecordMapPair, DataRecordMapPair> sampleMapPairToProtocolMapPair = sum
				.getSampleLevelPairsBySamplePairs(sampleRecordList, tempRecordList);

		// map available protocol pairs to sample pairs so that we can use it for further processing
        List<Object> sampleIdList = dataRecordManager.getValueList(sampleRecordList, "SampleId", user);
		Map<String, DataRecordMapPair> sampleIdToProtocolPair = new HashMap<String, DataRecordMapPair>();
		for (DataRecordMapPair sampleMapPair : sampleMapPairToProtocolMapPair.keySet()) {
			// Every Sample must have at least one associated protocol pair; only the first one
			// found is used.
			if (!sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().hasNext()) {
				throw new WorkflowException("Unable to locate a protocol record associated with sample \""
						+ sampleMapPair.get("SampleId") + "\"!");
			}
			
			sampleIdToProtocolPair.put((String) sampleMapPair.get("SampleId"), 
					sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().next());
		}

		// reorder protocol records based on the sample id
		List<DataRecord> protocolRecordList_x = new ArrayList<DataRecord>();
		for (Object sampleId : sampleIdList) {
			// Records are ordered by the SampleId order of sampleRecordList. A null Sample entry
			// or an unmapped id would fail at this point.
			protocolRecordList_x.add(sampleIdToProtocolPair.get((String) sampleId).getDataRecord());
		}

		return protocolRecordList_x;
	}


}
