/*
 * Lets a user view and edit free-text comments that are stored as child records of the
 * "CommentAdd" data type under chosen parent records, creating that type or linking it to the
 * parent type when needed. addCommentsToRecords sends experiment-type selections to a
 * single-comment dialog. Other selections are mapped to parent records: Sample parents of protocol
 * records, Samples matched by SampleId, or the records themselves. Existing comments are grouped
 * by identical text, and the dialog shows one editable field per group plus one for parents
 * without comments. It then creates or updates comment records, copies the text onto a tagged
 * field of the selected records, and commits once. Subclasses supply the workflow name and active
 * task stamped onto new comments, and can adjust the definition of a newly created comment type.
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
import com.renlavex.tags.recordcreation.AddCommentTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Uses members inherited from ManagerBase (user, dataRecordManager, clientCallback,
 * dataMgmtServer) throughout. Instance fields carry state from one step of a call to the next.
 */
public abstract class CommentManagerBase extends ManagerBase {

	/**
	 * Base64-encoded image bytes, decoded into an ImageIcon by getAddCommentIcon.
	 */
	private static final String ICON_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAABmJLR0QAAAAAAAD5Q7t/AAAACXBIWXMAAASwAAAEsACQKxcwAAAAB3RJTUUH3wQKDBE6KU5BOAAAC49JREFUaN7Nl2uMXdV1x/9773POfT9m/JoZ2+AXdtyKQiBt4waa0KaVCqIViZpXKU2jNKA2Sk1b11SBhpQ0RShRlQRCSAhJ1FaCEkqBOKWJgA/h1UJSzCPmMcZj49jzuDP33nPOPvu9dz/cGWIkTOzxGLOlrXs+nfX7r/Vf665DcArPD9Ow8HgugH9MCFrLIhBjXZYLPZkV8vm5VDw5kxZP9bJiulpOws4Ltr7mHeQtIKAF4FsEuKTNgAgBuTLghUSayzCbinwuLV5Kc3FXzuW3kzg6JJTGzX98PgAgOsXwBMDlAC6u0gFMoS2E1MiFRo8rknLZKKQ+R0rzdin1e2fnso8zSl9eeA89hfAA8G4AV8YEUYUAyjoIZcCFRp8r9LlCLjSKwSWFMBdIaf5638QUu/Bzd506AfNnBMBnKTBSo4D1HoU2KKRGv1iAVwvwKKSGkBpCqD9IErZFSg0AYKco+xGAqwF8ZGCdAKEtuFDocYVeLpFxCV4ocDG4RaEghIIUsqGV2e19+MnKcy98cytwhHUuBvCJhAAxAYSxKKRGyjV6XCIrFLh81ToQQkPKVy+RQp1VrlegpX7zmvgI+E0APsOAVpkAZt73aaHRKxSyQoOL14dX81dLvWZiz/4oSiL7Zk+hCoBPE+CsEgW89yiUQVZo9LhCVigUR/heSA2hBr9SaiiloZWBVrpsnWVehzdHwBHZvxTAh2ICsHnfz49LpIUCX8j+QsNKDSnmM69ezT600sJo7aI4Pvk9sD8EgAIswjmE4u8iinJCAGUcMnkEvNDzvjcQR7OO0jBad5yxD1brdWutO7k98IEP7MA0gKfu+cGK088581pK2fpSKYarVqBcQL8YjMzXeF7+3DILthlYR0tr7Pe891+01j4h8gKH7r3m5KwSl112DYaGmhBCjUQR/cOkFH+wVK/8OiOIoiRG3KyjsvY0RKNrUJiALBfIcgnOJXIuUXCJopCQhYAoJJRUzxtlrrdaf5dSymUhceieqwGchF3oox/9DOI4gvf+7HK5dGOtXt1WKcc0iQPimCEplUEJARcCKavAr98CwUrguQDnAxFFISG4gBRSaqnvMNp+fsWa0Rcn9x3A+L9e+Zp4S24hyhIsW9ZAt8svq1XwrpHafrSifYhDD7AUJqyGrZyFZGgUNalxYM9u8JFNEIiOsI6C1mbCWvd55/2/RUlUPHzd+18/3lILuGDdrcjCuVg//Azf3Po+NtT/G2Ptg1g5JDFUnUVD/QiVqVuB2cdAKLCqBGDiRQguFgQ4o+0u5/z7X9rzwjeiOCqeu+WKo8Zb0lXiuzcsAyN5vKlx96Vjy9Lto2Mj7daKjYirbYBQOGtglYAtZkGyvTDRahg2DNXromMZisB6RtsvOGuviuL45UajjmdvvvwNYy6JhW75C2DV5hXwzjRLteEd9fbG7c3lW+uEUmjRh1M5jOpB5lNQMkPwAdAp4u6jyIfXgIaAUn/yQL+9drsw9N5yHLvHr//wMcU+YQF3/fMIknKAd3Z1tT7yT+2VZ3+4PrQxck7AiB6cy2FNBsGnoFU+gCcMLC6BFAfB2hyEMLT53B1D/rfurtpr8eWv3XvM8U9IwD1fGUNcDfDWbak1xr6ybHTb71Sba2F0Cu9yOJ/D2QxKdGBUihA8AIooroHEVWhdAE6DkLKnNHmO2e8dF/wJCbjvptVI6gHe+TNrrbFblq95z7ZKfRTW9BECRwg5nB1YR4suvPNAYGBRFYw2QUMZgVgYx+ADJgihjyxmqi9qCt3/7dNQaQOE+l+pNke+uWrdb2+rt9fOgw+usxzWZFCiC2c1ECgoqyBOGoiTJozgEK4GrmPnnf/m17/+9+OEHD/OcUu+79bTUG96eOe3JOXhby1f/d5tteY6WNuDNX1Y3YcWfYi8i6I/C96dgRYOwVZA0ASjLXhN0dn3LKaT82Sn/JvfMVrvJIT0b7rpqpNfgeYQQIgfK1UbX16+5vxtjeGNCMgBcAAcwXNYm8HqDFqmcM6DkCpY1EQUNxHHTaisD2vUdAjyY3Nm7K8ALAoeOM4eePjedfBO1+JS5bqhle/83dbyX0ZwOQjhAAoEz+FsBqsG8FYrEJTBWAMUDVDaBA0ViGwOIGbXaOMHd67MH7RXfM0sCv64KvDY99dj4qUJJOX4z1rLz7y0vfIdoESCED4vIId3OYzOoFUKIzkQIjDWAIsag+wnLXjjoEXKCQu3m07JhsgvGv6YK/DYrg2Ik4DNZ655Z7W+/m+GR85LWOR+nv3A4W0OqzMYmUEXOazxoLQNkCYomqC0iThqIc0Ow1n5RFwPjwfvccWN7oQEHFMFyrWAEPr1an3V3w6tOm91UiqDEQ5KBQgp4P1g4miZQhUpjFIgqIPS5nwFmojjFhgrg3cnEYK9W3bilCQnlv1jqsAzj2xCFDfgXemixvC5v1etj4GgBx9+huCm4YyGVQpaDOCVEPA2BmPDIGiCkiYi1kQctyHTHkQ6vR803B/VHC6/0Z58AYwR7N/zf3Tz28+/uN7cWGY0RTrzMIr+T1FuRNCaQnACyT0UL2CUB2XLwFh7fmw2EUVNxKUGJg//GEZm99c2uHE1szSL8C98S7VOcfpmxOVqbThOPIrekxj/34e6B5+duEHm6j+NslCFgOQSSjqQ0EAUrwClDURRA1HcQlIeguIpOq881w/wt/N9JR+tXvzkOS4BpRJBc3jNaLlSf1sSpRC9Z6C4uG3sl9Z/2iPuKuFgVIQQWojYKJLSWjDaBmNNRFELcakFFlVwaM+jkNnsg6zE/odEAZ/47JLwv7GFZia2gtEYIbR+o1Rqro3oflRrCsNjjYKV2HbB7fuUZLC2iuAH4xKhCUoaA+vELZTKbXT2P4eZiadTENxiCyKSoRObPMcsgFHAmANJpbr1kiiikRJ70Z3haKxo7TDKxUpQZnUV3jUQfAMEDRA6WBfiuIWk1IZRAvuf+iGsFneyEn0o+IA//8aJN+/CeWMLESCOl59NaPs91hzG5MRBKAkEGpcFJ8zoKpytI/g6yPw/bRS1ECdtJOUhREkVB3Y/gKzzyh4Q+kWnof/yDr1k8G8oYHJ8K57fvYd4X/+gc2T53ORezB4uwKpViIJAqwX4xmDasBYoqcEbQGUpRK+DQ3sexeEXHu+GEK4JFnsWsWz+wnNUC3kfcPoZZ2xxvvw+mU7h0Pg0knoVWjFoWYEzNQTXAEIdRjjw7l4Usx0v+tmM4fKgs95aJVc4rb5EWXR3oB7b71za7B9VwMu7t2D0jLNw4KdP/5Fzct3k+CQcIniUoEUZztbhbB26MMg6L6LoTksj+GNWmX83hfuR5v5nRsBTFrUopdPBe3/lfyw9PHCU74EXf7wZAN5GKdnVm+Qb0k6B+ooWnKnAmgaMZODdLnh32nsjnqCwX2Kx35XPRumGX5V490dOCuuxVeCZRzZhdkaT1nD8MTGnNnReydFY1YTRFThdhcwL5HMzsDKfiZn5alyxN6dz8dTaMzTedfXSTZdFVeDJBzYiigkIIe8w0t4zNd4bq7QqSCpNGJWgSHPItBuClY8zaq6p1+1DWhN/0faw2PhLWwHvAiwhJW/cpzr7sjHCIrCkBsmBot+ByjMJq79DqfmcteygyIDf33nq4F8j4NFdG2CEB43CRd2D/BJVeDRHWpC5Q9HrQWV8KlhzHYG9zREiPnTt0uwySybAKI8oYWvmDvCd+ayuN8fqkLkFn8uh0uKp4OwO59wDlNLwJzec+B6/pAIeunM9qsvKyeSzvR3ppPy1xqoyNDfIpguvMnUfgt9JCX1BW+DyE/yCWnIB9311DJWhmBx+uven/UPi4+V2DJVbpJMFN8LcDBKuBzBrbcAnb31rwQNAxDsaVqa17kRxIY1JiXc0ilm51zv3D2C4HSD6k7e9Nfz+eodtnROIakGnh/RPnA3joqunnAlXhQr9L1/Afepf3rrwAPD/ROIky4zk4dwAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTUtMDQtMTBUMTI6MTc6NTgtMDQ6MDCjC8pjAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDE1LTA0LTEwVDEyOjE3OjU4LTA0OjAw0lZy3wAAAG10RVh0c3ZnOmJhc2UtdXJpAGZpbGU6Ly8vQzovdG1wL2FsbDIvU1ZHL0lTX2RpYW1vbmRfZ3JhcGhpY3NfdmVjdG9yXzc3NjkwNzM3MTE3NTcyMDEyMTMwNzAwMi9TV0YvZHJhd19wZW4uc3dmLnN2ZyRG41kAAAAASUVORK5CYII=";
	/**
	 * The value is written into WorkflowName on every comment record this class creates.
	 */
	protected abstract String getWorkflow() throws Throwable;
	
	/**
	 * May return null. In that case new comments get null TaskId and TaskName, and the experiment
	 * path reuses the first existing comment instead of the one matching the task.
	 */
	protected abstract ActiveTask getTask() throws Throwable;
	
	/**
	 * Created at the start of addCommentsToRecords. Both getMappingFromSelectedToParentRecords and
	 * addCommentToExperiment use it, so they rely on that call having run first.
	 */
	private DataRecordUtilManager 	drum;
	/**
	 * Maps generated dialog field names such as "CommentField_3" to the Comment group they edit.
	 * getCommentDefinition fills it while the dialog is built, and it is read when the dialog
	 * result is processed.
	 */
	private Map<String, Comment> 	fieldToCommentMap;
	private ManagerContext		managerContext;

	/**
	 * Field names on the comment data type; the same constants name the fields when the type is
	 * created.
	 */
	private static final String TASK_NAME		= "TaskName";
	private static final String TASK_ID			= "ActiveTaskId";
	private static final String WORKFLOW_NAME	= "WorkflowName";
	private static final String COMMENT_FIELD	= "CommentField";
	/**
	 * Data type name of the comment records, both when querying children and when creating the
	 * type.
	 */
	private static final String COMMENT_DATA_TYPE = "CommentAdd";
	/**
	 * Holds the RecordId of the parent record; addCommentsToRecords uses it to attach each
	 * existing comment to its parent.
	 */
	private static final String PARENT_ID = "ParentId";

	/**
	 * The exemplar context is set first so the inherited server, user and callback members are
	 * ready before any method runs.
	 */
	public CommentManagerBase(ManagerContext managerContext) {
		setExemplarContext(managerContext.getExemplarContext());
		this.managerContext = managerContext;
	}
	
	/**
	 * Builds a new icon from the decoded bytes on every call.
	 */
	public static Icon getAddCommentIcon() {
		return new ImageIcon(Base64.getDecoder().decode(ICON_BASE64));
	}

	/**
	 * Returns PluginResult(false) for null or empty input, a refused or failed data-type change, a
	 * failed SampleId match, or a cancelled dialog. Only a completed commit returns a default
	 * PluginResult.
	 */
	public PluginResult addCommentsToRecords(List<DataRecord> dataRecords) throws Throwable {
		// Must come before the experiment branch and the parent mapping, since both use drum.
		drum = new DataRecordUtilManager(managerContext);
		if (dataRecords == null || dataRecords.isEmpty()) {
			return new PluginResult(false);
		}
		// Only the first record's type is checked. A name ending in "Exp" or "Experiment" sends
		// the whole call to the experiment path, which ignores the given list.
		String dataTypeName = dataRecords.iterator().next().getDataTypeName();
		if (dataTypeName.endsWith("Exp") || dataTypeName.endsWith("Experiment")) {
			return addCommentToExperiment();
		}
		// Null means the SampleId match failed and the user has already seen the errors.
		Collection<Pair<DataRecord, Collection<DataRecord>>> selectedToParentMapping = getMappingFromSelectedToParentRecords(dataRecords);
		if (selectedToParentMapping == null) {
			return new PluginResult(false);
		}
		//getMappingFromSelectedToParentRecords guarantees that all parents are of the same data type
		List<DataRecord> parentRecords = new ArrayList<>();
		for (Pair<DataRecord, Collection<DataRecord>> mapPair : selectedToParentMapping) {
			parentRecords.addAll(mapPair.getRight());
		}
		// Every mapping branch yields parents of a single type (Sample, or the selected type
		// itself), so the first parent's type names them all.
		dataTypeName = parentRecords.iterator().next().getDataTypeName();
		// The IDs are kept so the parents can be re-queried if the data design changes.
		List<Object> parentRecordIds = new ArrayList<>(DataRecordUtilManager.getRecordIds(parentRecords));

		// checkForOrCreateCommentDataType returns null if the user refused or the change is not
		// allowed, true if the design was changed, and false if Comment is already a child of this
		// type.
		Boolean changedDataDesign = checkForOrCreateCommentDataType(dataTypeName);
		if (changedDataDesign == null) {
			return new PluginResult(false);
		} else if (changedDataDesign == true) {
			// Re-query records if data design was changed.
			parentRecords = dataRecordManager.queryDataRecords(dataTypeName, "RecordId", parentRecordIds, user);
		}

		// Keyed by comment text, so parents whose comments read the same share one Comment and one
		// dialog field. For example, three samples each commented "rerun" produce one field, and
		// editing it updates all three comment records.
		Map<String, Comment> commentToObject = new HashMap<>();

		// Returns one list per parent. Flattening with duplicates removed means a comment record
		// reached from two parents is handled once.
		List<List<DataRecord>> commentRecordListList = dataRecordManager.getChildrenOfType(parentRecords, COMMENT_DATA_TYPE, user);
		List<DataRecord> commentRecordList = ListUtils.flattenListRemoveDuplicates(commentRecordListList);
		// The field maps come back in the same order as commentRecordList, so index i below pairs
		// a map with its record.
		List<Map<String, Object>> commentMapList = dataRecordManager.getFieldsForRecords(commentRecordList, user);//same order as commentRecordList, matched by index below
		
		Map<Long, DataRecord> recordIdToRecord = getRecordIdToRecordMap(parentRecords);
		// Parent field maps keyed by RecordId; they are only used to read DataRecordName for the
		// dialog labels.
		Map<Object, Map<String, Object>> recordIdToMap = drum.getOneValueKeyedToMap("RecordId", parentRecords);
		List<Long> recordListWithComments = new ArrayList<>();
		for (int index = 0; index < commentMapList.size(); index++) {
			Map<String, Object> commentMap = commentMapList.get(index);
			// Comment records with empty text are skipped, so their parents count as having no
			// comment and get a new comment record instead.
			if (!StringUtils.isEmpty((String)commentMap.get(COMMENT_FIELD))) {
				// The parent is found through the comment's own ParentId field, not through the
				// child link.
				Long parentRecordId = (Long) commentMap.get(PARENT_ID);
				recordListWithComments.add(parentRecordId);
				String comment = (String)commentMap.get(COMMENT_FIELD);
				if (commentToObject.get(comment) == null) {
					commentToObject.put(comment, new Comment(comment));
				}
				Comment commentObject = commentToObject.get(comment);
				commentObject.commentRecordList.add(commentRecordList.get(index));
				commentObject.parentRecordList.add(recordIdToRecord.get(parentRecordId));
				// A parent name is added to the label only when its field map contains
				// DataRecordName.
				if (recordIdToMap.get(parentRecordId).containsKey("DataRecordName")) {
					String sampleId = (String) recordIdToMap.get(parentRecordId).get("DataRecordName");
					commentObject.addIdentifier(sampleId);
				}
			}
		}
		
		// keySet is a live view, so removeAll also drops those entries from recordIdToRecord. What
		// remains are exactly the parents without a non-empty comment, and only those are looked
		// up afterwards.
		Set<Long> recordIdSetWithoutComments = recordIdToRecord.keySet();
		recordIdSetWithoutComments.removeAll(recordListWithComments);
		// Stays null when every parent already has a comment. Otherwise it gathers all uncommented
		// parents under one field, marked isNew so that saving creates child records.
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
		
		// Gives each form its position. The header form takes 0, the group without comments takes
		// 1 when present, and the text groups follow.
		int formCounter = 0; 
		DataFieldDefinitions display = new DataFieldDefinitions("TemporaryComments");
		String formDisplayName = "Task and Workflow Details";
		DataForm headerForm = new DataForm("TaskAndWorkflow", formDisplayName, formCounter++);
		display.addDataForm(headerForm);
		if (emptyCommentObject != null) {
			formDisplayName = "Comments for: " + emptyCommentObject.getIdentifierString();
			// Forms are numbered from formCounter before it is incremented, so the first "Form_"
			// form gets name suffix 1 and position 1.
			DataForm form = new DataForm("Form_" + formCounter, formDisplayName, formCounter++);
			display.addDataForm(form);
			// getCommentDefinition also records which Comment this field edits, for use after the
			// dialog returns.
			display.set(getCommentDefinition(formDisplayName, emptyCommentObject));
		}
		if (!commentToObject.isEmpty()) {
			// HashMap iteration order decides the order of the group forms, so it is not fixed
			// from run to run.
			for (String comment : commentToObject.keySet()) {
				Comment commentObject = commentToObject.get(comment);
				formDisplayName = "Comments for: " + commentObject.getIdentifierString();
				DataForm form = new DataForm("Form_" + formCounter, formDisplayName, formCounter++);
				display.addDataForm(form);
				display.set(getCommentDefinition(formDisplayName, commentObject));
			}
		}

		// A null or empty result is treated as a cancel, and nothing is written.
		Map<String, Object> userInput = clientCallback.showFieldEntryDialog("Comments", null, display);
		if (userInput == null || userInput.isEmpty()) {
			return new PluginResult(false);
		}
		List<DataRecord> parentRecordListWithoutComments = new ArrayList<>();
		List<List<Map<String, Object>>> mapsOfNewCommentFields = new ArrayList<>();
		List<DataRecord> existingCommentRecords = new ArrayList<>();
		List<Object> valuesForExistingComments = new ArrayList<>();
		// The task and workflow are fetched once and copied onto every new comment in this call.
		ActiveTask task = getTask();
		String workflowName = getWorkflow();
		for (String fieldName : userInput.keySet()) {
			// Only the generated comment fields are processed; any other keys in the dialog result
			// are ignored.
			if (fieldName.startsWith("CommentField_")) {
				Comment commentObject = fieldToCommentMap.get(fieldName);
				String updatedComment = (String) userInput.get(fieldName);
				// The edited text is stored back on the group so
				// updateCommentFieldOnSelectedRecordIfExists can copy it onto the selected
				// records.
				commentObject.comment = updatedComment;
				// A new group adds one field map per parent, each wrapped in a one-element list,
				// because addChildren takes a list of maps per parent. Both lists grow together,
				// so index i of mapsOfNewCommentFields belongs to parent i.
				if (commentObject.isNew) {
					parentRecordListWithoutComments.addAll(commentObject.parentRecordList);
					int recordListSize = commentObject.parentRecordList.size();
					for (int index = 0; index < recordListSize; index++) {
						Map<String, Object> mapOfNewComment = new HashMap<>();
						mapOfNewComment.put(PARENT_ID, commentObject.parentRecordList.get(index).getRecordId());
						mapOfNewComment.put(COMMENT_FIELD, updatedComment);
						mapOfNewComment.put(TASK_ID, (task == null ? null : task.getTaskId()));
						mapOfNewComment.put(TASK_NAME, (task == null ? null : task.getTask().getTaskName()));
						mapOfNewComment.put(WORKFLOW_NAME, workflowName);
						mapsOfNewCommentFields.add(Arrays.asList(mapOfNewComment));
					}
				} else {
					// An existing group gives the same text to each of its comment records. The
					// values list grows one entry per record, so record i gets value i.
					existingCommentRecords.addAll(commentObject.commentRecordList);
					int recordListSize = commentObject.commentRecordList.size();
					for (int index = 0; index < recordListSize; index++) {
						valuesForExistingComments.add(updatedComment);
					}
				}
			}
		}
		List<DataRecord> allCommentRecordList = new ArrayList<>(); 
		if (!parentRecordListWithoutComments.isEmpty()) {
			// Creates the new comment children under each uncommented parent.
			allCommentRecordList.addAll(ListUtils.flattenListRemoveDuplicates(dataRecordManager.addChildren(COMMENT_DATA_TYPE, parentRecordListWithoutComments, mapsOfNewCommentFields, user)));
		}
		if (!existingCommentRecords.isEmpty()) {
			// Values are applied by position, relying on the lists built in the loop above.
			drum.setValuesForRecords(existingCommentRecords, COMMENT_FIELD, valuesForExistingComments);
			allCommentRecordList.addAll(existingCommentRecords);
		}
		// Runs after the comment records are written, so it copies the final edited text of every
		// group shown in the dialog.
		updateCommentFieldOnSelectedRecordIfExists(fieldToCommentMap.values(), selectedToParentMapping);
		// One commit covers new children, updated comments and the copied field values.
		dataRecordManager.storeAndCommit("Added comments to records", clientCallback.getClientCallbackRMI(), user);
		return new PluginResult();
	}

	/**
	 * @param selectedRecords the records selected by the user
	 * @return a collection of pairs relating selected records to the parent records that receive the comments, or null
	 * if records with a SampleId field cannot be matched one-to-one to Sample records. If no parents are found, each
	 * selected record is paired with itself.
	 */
	protected Collection<Pair<DataRecord, Collection<DataRecord>>> getMappingFromSelectedToParentRecords(Collection<DataRecord> selectedRecords) throws Throwable {
		// The first record's type chooses the strategy for the whole selection.
		String dataTypeName = selectedRecords.iterator().next().getDataTypeName();
		Collection<Pair<DataRecord, Collection<DataRecord>>> result = new ArrayList<>();
		if (!"Sample".equals(dataTypeName)) {
			// Pattern.matches must match the whole name, so "PrepProtocol" and "PrepProtocol2"
			// qualify but "ProtocolStep" does not.
			if (Pattern.matches(".*Protocol\\d*", dataTypeName)) {
				List<DataRecord> dataRecords = new ArrayList<>(selectedRecords);
				// Returns one list per input record in input order. Records with no Sample parent
				// are left out, and if none has one, the fallback below pairs each record with
				// itself.
				List<List<DataRecord>> sampleRecordListList = dataRecordManager.getParentsOfType(dataRecords, "Sample", user);
				for (int index = 0; index < selectedRecords.size(); index++) {
					if (!sampleRecordListList.get(index).isEmpty()) {
						result.add(Pair.of(dataRecords.get(index), sampleRecordListList.get(index)));
					}
				}
			} else if (new FieldDefinitions(dataTypeName, managerContext).isFieldExist("SampleId")) {
				List<DataRecord> dataRecords = new ArrayList<>(selectedRecords);
				List<Object> sampleIdList = dataRecordManager.getValueList(dataRecords, "SampleId", user);
				// All Samples are fetched in a single query by their SampleId values.
				List<DataRecord> queriedList = dataRecordManager.queryDataRecords("Sample", "SampleId", sampleIdList, user);
				if (queriedList == null) {
					queriedList = new ArrayList<>();
				}
				// A size mismatch means some IDs have no Sample, or some IDs match more than one.
				// With selected IDs A,B,C and Samples A,B,B,C, the query returns four records
				// against three, so this branch runs.
				if (queriedList.size() != dataRecords.size()) {
					clientCallback.displayError("Failed to get a one-to-one match for all selected records of type " + dataTypeName + " to Sample records.");
					List<Object> queriedSampleIdList = dataRecordManager.getValueList(queriedList, "SampleId", user);
					List<Object> sampleIdListCopy = new ArrayList<>(sampleIdList);
					// removeAll drops every occurrence, leaving only selected IDs with no Sample
					// at all; in the A,B,C example the list is empty and no message appears.
					sampleIdListCopy.removeAll(queriedSampleIdList);
					if (!sampleIdListCopy.isEmpty()) {
						clientCallback.displayMessage("Following " + dataTypeName + 
								" records do not have a corresponding Sample record:\n" + StringUtil.getListWithBullets(sampleIdListCopy));
						clientCallback.displayInfo(com.renlavex.sapioutils.shared.utilities.StringUtil.getSpaces(1));
					}
					sampleIdListCopy = new ArrayList<>(queriedSampleIdList);
					// Removing each selected ID once from the queried IDs leaves the extras. In
					// the example, A,B,B,C minus A,B,C leaves B, which is reported as a duplicate.
					removeAllJustOnce(sampleIdListCopy, sampleIdList);
					if (!sampleIdListCopy.isEmpty()) {
						clientCallback.displayMessage("Following Sample records have identical SampleId values:\n" + StringUtil.getListWithBullets(sampleIdListCopy));
						clientCallback.displayInfo(com.renlavex.sapioutils.shared.utilities.StringUtil.getSpaces(1));
					}
					// Null tells addCommentsToRecords to stop without writing anything.
					return null;
				}
				// Each selected record is paired with the Sample whose SampleId equals its own, in
				// a mutable one-element list.
				Map<Object, DataRecord> sampleIdToRecord = drum.mapValueToRecord("SampleId", queriedList);
				for (int index = 0; index < dataRecords.size(); index++) {
					result.add(Pair.of(dataRecords.get(index), new ArrayList<>(Arrays.asList(sampleIdToRecord.get(sampleIdList.get(index))))));
				}
			}
		}
		// Also reached for Sample selections and for types with neither a protocol name nor a
		// SampleId field.
		if (result.isEmpty()) {// selected records and parent record have 1--1 relationship
			for (DataRecord record : selectedRecords) {
				result.add(Pair.of(record, new ArrayList<>(Arrays.asList(record))));
			}
		}
		return result;
	}
	/**
	 * Edits one comment on the current experiment from drum, ignoring which records were selected.
	 * The comment is tied to the active task when one exists.
	 */
	private PluginResult addCommentToExperiment() throws Throwable {
		DataRecord experiment = drum.getExperiment();
		// Same tri-state result as in addCommentsToRecords. On true the experiment is fetched
		// again so the record reflects the changed design.
		Boolean changedDataDesign = checkForOrCreateCommentDataType(experiment.getDataTypeName());
		if (changedDataDesign == null) {
			return new PluginResult(false);
		} else if (changedDataDesign == true) {
			// Re-get experiment if data design was changed.
			experiment = drum.getExperiment();
		}
		ActiveTask task = getTask();
		String workflowName = getWorkflow();
		String taskName = (task == null ? null : task.getTaskName());
		// Copied into a mutable list so it can be indexed alongside the field maps from
		// getFieldsForRecords.
		List<DataRecord> commentRecordList = new ArrayList<>(Arrays.asList(experiment.getChildrenOfType(COMMENT_DATA_TYPE, user)));
		List<Map<String, Object>> commentRecordFields = dataRecordManager.getFieldsForRecords(commentRecordList, user);
		DataRecord existingCommentRecord = null;
		String existingCommment = null;
		// With a task, the loop does not break, so the last comment whose TaskId equals the task's
		// ID wins. Without a task, the first comment child is edited.
		if (task != null) {
			for (int index = 0; index < commentRecordList.size(); index++) {
				Map<String, Object> commentMap = commentRecordFields.get(index);
				Long thisTaskId = (Long) commentMap.get(TASK_ID);
				if (thisTaskId != null && Long.compare(thisTaskId, task.getTaskId()) == 0) {
					existingCommentRecord = commentRecordList.get(index);
					existingCommment = (String) commentMap.get(COMMENT_FIELD);
				}
			}
		} else if (!commentRecordList.isEmpty()) {
			existingCommentRecord = commentRecordList.get(0);
			existingCommment = (String) commentRecordFields.get(0).get(COMMENT_FIELD);
		}

		FormBuilder formBuilder = new FormBuilder(managerContext);
		Map<String, FormBuilder.FieldDefinitionValues> fieldMap = new HashMap<String, FormBuilder.FieldDefinitionValues>();
		// Existing text is passed in as the field's values. When there is none, no entry is added
		// for CommentField.
		if (existingCommment != null) {
			fieldMap.put(COMMENT_FIELD, formBuilder.getFieldDefinitionValues(existingCommment, true, false, "String"));
		}
		String formDisplayName = "Comments for " + dataMgmtServer.getDataTypeManager(user).getDisplayName(experiment.getDataTypeName());
		formBuilder.addFieldDefinitions(fieldMap, Arrays.asList(COMMENT_FIELD), formDisplayName, COMMENT_DATA_TYPE);
		Map<String, Object> userInput = clientCallback.showFieldEntryDialog(
				"Comments", 
				"Comments to " + (task == null ? "current task." : "task: " + task.getTask().getTaskName()),
						formBuilder.getDataFieldDefinitions());
		// A cancel rolls back pending changes, including a re-fetched experiment, before returning
		// false.
		if (userInput == null) {
			dataRecordManager.rollbackChanges(user);
			return new PluginResult(false);
		}
		// An existing comment is overwritten with the dialog's field map. Otherwise a new child is
		// built from that map plus task, workflow and parent IDs.
		if (existingCommment != null) {
			existingCommentRecord.setFields(userInput, user);
		} else {
			userInput.put(TASK_ID, (task == null ? null : task.getTaskId()));
			userInput.put(TASK_NAME, taskName);
			userInput.put(WORKFLOW_NAME, workflowName);
			userInput.put("ParentId", experiment.getRecordId());
			experiment.addChild(COMMENT_DATA_TYPE, userInput, user);
		}
		dataRecordManager.storeAndCommit("Added a comment to the experiment", clientCallback.getClientCallbackRMI(), user);
		return new PluginResult(true);
	}
	/**
	 * Copies comment text onto the selected records, but only when their type has a field tagged
	 * with AddCommentTag; if several are tagged, the first one is used.
	 */
	private void updateCommentFieldOnSelectedRecordIfExists(Collection<Comment> allCommentRecordList, Collection<Pair<DataRecord, Collection<DataRecord>>> selectedToParent) throws Throwable {
		String commentField = null;
		// The tagged field is looked up on the type of the first selected record only.
		FieldDefinitions fieldDefs = new FieldDefinitions(selectedToParent.iterator().next().getLeft().getDataTypeName(), managerContext);
		List<DataFieldDefinition> fieldsWithCommentTag = fieldDefs.getFieldsWithTag(AddCommentTag.COMMENT_FIELD_FOR_ADDED_COMMENT);
		if (fieldsWithCommentTag.isEmpty()) {
			return;
		} else {
			commentField = fieldsWithCommentTag.get(0).dataFieldName;
		}
		List<Object> commentsToSet = new ArrayList<>();
		List<DataRecord> selectedRecordsToUpdate = new ArrayList<>();
		
		// Each selected record gets one entry for every group that holds any of its parents. The
		// break stops after the first matching parent within a group, so a record whose parents
		// fall in two groups is listed twice.
		for (Pair<DataRecord, Collection<DataRecord>> recPair : selectedToParent) {
			for (Comment comment : allCommentRecordList) {
				for (DataRecord parent : recPair.getRight()) {
					if (comment.parentRecordList.contains(parent)) {
						commentsToSet.add(comment.comment);
						selectedRecordsToUpdate.add(recPair.getLeft());
						break;
					}
				}
			}
		}
		if (!commentsToSet.isEmpty()) {
			// Records and values go in by position, matched one-to-one as collected above.
			drum.setValuesForRecords(selectedRecordsToUpdate, commentField, commentsToSet);
		}
	}
	

	/**
	 * If two records share a RecordId, the later one replaces the earlier.
	 */
	private Map<Long, DataRecord> getRecordIdToRecordMap(List<DataRecord> recordList) {
		Map<Long, DataRecord> recordIdToRecordMap = new HashMap<>();
		for (DataRecord record : recordList) {
			recordIdToRecordMap.put(record.getRecordId(), record);
		}
		return recordIdToRecordMap;
	}

	/**
	 * A group of comment records with the same text and the parents they belong to. For the isNew
	 * group, commentRecordList stays empty and parentRecordList holds the parents without
	 * comments.
	 */
	private class Comment {
		List<DataRecord> parentRecordList = new ArrayList<>();
		List<DataRecord> commentRecordList = new ArrayList<>();
		String comment;
		boolean isNew = false;
		private List<String> listOfIdentifiers = new ArrayList<>();

		public Comment() { this(null); }
		public Comment(String comment) {
			this.comment = comment;
		}
		
		void addIdentifier(String identifier) {
			listOfIdentifiers.add(identifier);
		}
		
		/**
		 * Builds the form label. It starts with the first parent's type display name in
		 * parentheses, which is left empty if the lookup throws. Up to four identifiers are joined
		 * with commas. With seven identifiers A to G, it shows "A, B, C ... (3 more)", using the
		 * first three and size minus 4.
		 */
		String getIdentifierString() {
			String identifier = "";
			try {
				identifier = parentRecordList.isEmpty() ? 
						"" : "(" + dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(parentRecordList.iterator().next().getDataTypeName()).getDisplayName() + ") ";
			} catch (RemoteException | ServerException e) {
			}
			if (listOfIdentifiers.size() >= 5) {
				identifier += StringUtils.join(listOfIdentifiers.subList(0, 3), ", ") + " ... (" + (listOfIdentifiers.size() - 4) + " more)";
			} else {
				identifier += StringUtils.join(listOfIdentifiers, ", ");
			}
			return identifier;
		}
	}//class Comment
	

	/**
	 * Keeps counting across calls on the same instance, so field names stay unique for as long as
	 * the instance lives.
	 */
	private int fieldCounter = 1;
	/**
	 * Registers the group under the current counter value, then uses the same value for the field
	 * name before incrementing. A counter of 3 gives key and field "CommentField_3" and leaves the
	 * counter at 4.
	 */
	private DataFieldDefinition getCommentDefinition(String formName, Comment commentObject) {
		if (fieldToCommentMap == null) {
			fieldToCommentMap = new HashMap<>();
		}
		fieldToCommentMap.put("CommentField_" + fieldCounter, commentObject);
		StringFieldDefinition fieldDefinition = new StringFieldDefinition();
		fieldDefinition.dataFieldName = "CommentField_" + fieldCounter++;
		fieldDefinition.displayName = "Comments";
		fieldDefinition.formName = formName;
		fieldDefinition.editable = true;
		fieldDefinition.required = false;
		// Pre-fills the field with the group's current text, which is null for the group without
		// comments.
		fieldDefinition.defaultValue = commentObject.comment;
		fieldDefinition.description = "Comments for selected records may be entered here.";
		fieldDefinition.numLines = 5;
		fieldDefinition.maxLength = 32767;
		return fieldDefinition;
	}
	//removes each element of listToRemove from listFrom at most once, unlike removeAll which removes every occurrence
	private <T> List<T> removeAllJustOnce(List<T> listFrom, List<T> listToRemove) {
		// List.remove(Object) removes only the first equal element. For example, [B,B] minus [B]
		// leaves [B].
		for (T object : listToRemove) {
			if (listFrom.contains(object)) {
				listFrom.remove(object);
			}
		}
		return listFrom;
	}
	
	// returns the records of tempRecordList related to each sample, in the order of sampleRecordList
	public List<DataRecord> getRecordsInSampleOrder (List<DataRecord> tempRecordList, List<DataRecord> sampleRecordList) throws RemoteException, ServerException, IoError, WorkflowException {

		// Filled below so that index i holds the record matched to sampleRecordList index i.
		List<DataRecord> protocolRecordList_x;
		SampleUtilManager sum = new SampleUtilManager(managerContext);

		Multimap<DataRecordMapPair, DataRecordMapPair> 
		sampleMapPairToProtocolMapPair = sum. getSampleLevelPairsBySamplePairs(sampleRecordList, tempRecordList);

		//need the sampleId's in the order of sampleRecordList 
		List<Object> sampleIdList = dataRecordManager.getValueList(sampleRecordList, "SampleId", user);//Sample must have SampleId
		//now match the samples to protocol records
		Map<String, DataRecordMapPair> sampleIdToProtocolPair = new HashMap<>();
		// Each sample must map to at least one related record, or a WorkflowException names its
		// SampleId. When there are several, the first one is taken.
		for (DataRecordMapPair sampleMapPair        : sampleMapPairToProtocolMapPair.keySet()) {
			if (!sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().hasNext()) {
				throw new WorkflowException("Unable to locate a protocol record associated with sample \"" + sampleMapPair.get("SampleId") + "\"!");
			}
			// Keyed by SampleId cast to String, so the lookup below depends on SampleId values
			// being strings.
			sampleIdToProtocolPair.put((String)sampleMapPair.get("SampleId"), sampleMapPairToProtocolMapPair.get(sampleMapPair).iterator().next());
		}
		//order the protocol records to match the order of sampleIdList
		protocolRecordList_x = new ArrayList<>();
		// Walks the SampleIds in sampleRecordList order, which fixes the order of the result.
		for (Object sampleId : sampleIdList) {
			protocolRecordList_x.add(sampleIdToProtocolPair.get((String)sampleId).getDataRecord());
		}
		return protocolRecordList_x;
	}
	//Modify the DataDefinition commentDataTypeDef object to set its properties
	protected void setNewCommentDataTypeDefinitions(DataTypeDefinition commentDataTypeDef) throws Throwable {
		commentDataTypeDef.setDisplayName("Comment", user);
		commentDataTypeDef.setPluralDisplayName("Comments", user);
		commentDataTypeDef.setIconName("edit2.gif", user);
		commentDataTypeDef.setShowSubTables(true, user);
		// With addable set to false, comments are created through this code rather than added
		// directly.
		commentDataTypeDef.setAddable(false, user);
	}
	//Modify the DataFieldDefinitions commentDefinitions object to add fields to it
	protected void setNewCommentDataFieldDefinitions(DataFieldDefinitions commentDefinitions) throws Throwable {/* no-op */}

	//type of the parent table contains the comment records
	private Boolean checkForOrCreateCommentDataType(String parentDataType) throws Throwable {
		DataTypeManager dataTypeMngr = dataMgmtServer.getDataTypeManager(user);
		DataTypeDefinition commentDataTypeDef = dataTypeMngr.getDataTypeDefinition(COMMENT_DATA_TYPE);
		DataTypeDefinition parentDataTypeDef = dataTypeMngr.getDataTypeDefinition(parentDataType);
		UserGroup userGroup = null;
		// Creating the type needs, in order: user confirmation, both admin privileges, and no
		// other logged-in users. Each failing check returns null before anything changes.
		if (commentDataTypeDef == null) {
			if (!Boolean.TRUE.equals(clientCallback.showYesNoDialog(
					"Create 'Comment' Data Type?", 
					"Data type 'Comment' is not defined in your system! Would you like to add it?" + 
							"\n\nNote, this action must be performed by an administrative user."))) {
				return null;
			}
			List<String> missingPrivs = checkUserPrivileges(AdminPrivilege.DATA_TYPE_AND_FIELD, AdminPrivilege.USER_AND_GROUP);
			if (!missingPrivs.isEmpty()) {
				displayError("Failed to create data type 'Comment'! User '" + user.getUsername() + "' is missing following privileges:\n" + StringUtil.getListWithBullets(missingPrivs));
				return null;
			}
			List<String> otherUsers = getOtherLoggedInUsers();
			if (otherUsers != null) {
				// With more than five other users only a count is shown; five or fewer are listed
				// by name.
				displayError("Failed to create a data type of 'Comment'! System contains " + (otherUsers.size() > 5 ? 
						Integer.toString(otherUsers.size()) + " logged in users besides yourself. " : "following users:\n" + 
								StringUtil.getListWithBullets(otherUsers) + "\n\n") + "Data structure cannot be updated while others are logged in.");
				return null;
			}
			// The type is created, then the subclass hook runs, then it is linked as a child of
			// the parent type before its layout and fields are set.
			commentDataTypeDef = dataTypeMngr.createDataTypeDefinition(user, COMMENT_DATA_TYPE);
			this.setNewCommentDataTypeDefinitions(commentDataTypeDef);
			parentDataTypeDef.addChild(commentDataTypeDef, user);
			
			DataTypeLayout defaultLayout = commentDataTypeDef.getDefaultDataTypeLayout(user);
			// Fields are placed on the first tab of the default layout.
			DataTypeTabDefinition defaultTab = defaultLayout.getDataTypeTabDefinitionList().get(0);
			
			List<VeloxFieldDefinition<?>> veloxFieldDefs = new ArrayList<>();
			
			// Set Comments form 
			DataFormComponent commentForm = new DataFormComponent("Comment", "Comment");
			commentForm.setOrder(0);
			
			DataFormComponent workflowForm = new DataFormComponent("Workflow Info", "Workflow Info");
			workflowForm.setOrder(1);
			
			// Reuses the layout's existing "System Fields" form, ordered after the two new forms.
			DataFormComponent systemForm = (DataFormComponent) defaultLayout.getDataTypeLayoutComponent("System Fields");
			systemForm.setOrder(2);

			// Setting of the 'CommentField' data field for the Comments form
			VeloxStringFieldDefinition commentField = VeloxFieldDefinition.stringFieldBuilder()
					.dataFieldName("CommentField")
					.displayName("Comment")
					.editable(true)
					.maxLength(Integer.MAX_VALUE - 10)
					.numLines(20)
					.build();
			veloxFieldDefs.add(commentField);

			FieldDefinitionPosition commentFieldPos = commentField.fieldPositionBuilder()
					.formColumn(0)
					.formColumnSpan(4)
					.order(0)
					.build();
			commentForm.setFieldDefinitionPosition(commentFieldPos);
			
			
			// Setting of the 'WorkflowName' data field for the Workflow Info form
			VeloxStringFieldDefinition workflowNameField = VeloxFieldDefinition.stringFieldBuilder()
					.dataFieldName(WORKFLOW_NAME)
					.displayName("Workflow Name")
					.editable(false)
					.maxLength(10000000)
					.numLines(1)
					.build();
			veloxFieldDefs.add(workflowNameField);
			
			FieldDefinitionPosition workflowNameFieldPos = workflowNameField.fieldPositionBuilder()
					.formColumn(0)
					.formColumnSpan(4)
					.order(0)
					.build();
			workflowForm.setFieldDefinitionPosition(workflowNameFieldPos);
			
			// Setting of the 'TaskName' data field for the Workflow Info form
			VeloxStringFieldDefinition taskNameField = VeloxFieldDefinition.stringFieldBuilder()
					.dataFieldName(TASK_NAME)
					.displayName("Task Name")
					.editable(false)
					.maxLength(10000000)
					.numLines(1)
					.build();
			veloxFieldDefs.add(taskNameField);
			
			FieldDefinitionPosition taskNameFieldPos = taskNameField.fieldPositionBuilder()
					.formColumn(0)
					.formColumnSpan(4)
					.order(1)
					.build();
			workflowForm.setFieldDefinitionPosition(taskNameFieldPos);
			
			// Setting of the 'TaskId' data field for the Workflow Info form
			VeloxLongFieldDefinition taskIdField = VeloxFieldDefinition.longFieldBuilder()
					.dataFieldName(TASK_ID)
					.displayName("Task ID")
					.editable(false)
					.visible(false)
					.maxValue(Long.MAX_VALUE - 5)
					.build();
			veloxFieldDefs.add(taskIdField);
			
			FieldDefinitionPosition taskIdFieldPos = taskIdField.fieldPositionBuilder()
					.formColumn(0)
					.formColumnSpan(4)
					.order(2)
					.build();
			workflowForm.setFieldDefinitionPosition(taskIdFieldPos);

			// Setting of the 'ParentId' data field for the System Fields form
			VeloxLongFieldDefinition parentIdField = VeloxFieldDefinition.longFieldBuilder()
					.dataFieldName("ParentId")
					.displayName("Parent ID")
					.editable(false)
					.visible(false)
					.maxValue(Long.MAX_VALUE - 5)
					.build();
			veloxFieldDefs.add(parentIdField);
			
			// Builds the position for the ParentId field shown on the System Fields form.
			FieldDefinitionPosition parentIdFieldPos = taskIdField.fieldPositionBuilder()
					.formColumn(0)
					.formColumnSpan(4)
					.order(3)
					.build();
			systemForm.setFieldDefinitionPosition(parentIdFieldPos);
			
			defaultTab.setDataTypeLayoutComponent(commentForm);
			defaultTab.setDataTypeLayoutComponent(workflowForm);
			defaultTab.setDataTypeLayoutComponent(systemForm);
			defaultLayout.setDataTypeTabDefinition(defaultTab);
			
			
			userGroup = user.getUserGroup();
			// Grants the user's group access to the new type with three values; the grants only
			// take effect when the group is committed further down.
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 2);
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 1);
			userGroup.grantDataTypeAccess(user, COMMENT_DATA_TYPE, 3);

			// Fields and layout are attached to the definition, and then all type definitions are
			// stored. The group changes are committed separately just after.
			commentDataTypeDef.setVeloxFieldDefinitionList(veloxFieldDefs, user);
			commentDataTypeDef.setDataTypeLayout(defaultLayout, user);
			dataTypeMngr.storeDataTypeDefinitions(user);
			dataMgmtServer.getUserGroupManager(user).commitChanges(userGroup, user);
			return true;
		}
		//commentDataTypeDef exists, check if it is added as a child type of parentDataType
		for (DataTypeDefinition dataTypeDef : dataTypeMngr.getChildDefinitionList(parentDataType)) {
			if (StringUtils.equals(dataTypeDef.getDataTypeName(), COMMENT_DATA_TYPE)) {
				return false;
			}
		}
		if (!Boolean.TRUE.equals(clientCallback.showYesNoDialog(
				"Update 'Comment' Data Type?", 
				"Data type '" + parentDataTypeDef.getDisplayName() + "' cannot contain child records of type '" + commentDataTypeDef.getDisplayName() + "'! " +
						"Would you like to update the data type definition to allow this relationship?" + 
						"\n\nNote, this action must be performed by an administrative user."))) {
			return null;
		}
		// Linking an existing type goes through the same confirmation, privilege and logged-in
		// checks as creating one.
		List<String> missingPrivs = checkUserPrivileges(AdminPrivilege.DATA_TYPE_AND_FIELD, AdminPrivilege.USER_AND_GROUP);
		if (!missingPrivs.isEmpty()) {
			displayError("Failed to update data type 'Comment'! User '" + user.getUsername() + "' is missing following privileges:\n" + StringUtil.getListWithBullets(missingPrivs));
			return null;
		}
		List<String> otherUsers = getOtherLoggedInUsers();
		if (otherUsers != null) {
			displayError("Failed to make data type 'Comment' be a child of data type '" + parentDataType + "'! System contains " + (otherUsers.size() > 5 ? 
					Integer.toString(otherUsers.size()) + " logged in users besides yourself. " : "following logged in users:\n" + 
							StringUtil.getListWithBullets(otherUsers) + "\n\n") + 
					"Data structure cannot be updated while others are logged in.");
			return null;
		}
		// Only the parent definition is stored, since the link is recorded on the parent type.
		parentDataTypeDef.addChild(commentDataTypeDef, user);
		dataTypeMngr.storeDataTypeDefinition(user, parentDataTypeDef);
		return true;
	}
		
	/**
	 * Returns the display names of the privileges the user lacks; an empty list means all of them
	 * are present.
	 */
	private List<String> checkUserPrivileges(AdminPrivilege... privsToCheck) throws RemoteException, ServerException {
		List<String> missingPrivs = new ArrayList<>();
		for (AdminPrivilege priv : privsToCheck) {
			if (!user.hasSystemPrivilege(priv.getId())) {
				missingPrivs.add(priv.getName());
			}
		}
		return missingPrivs;
	}
	/**
	 * Lists logged-in users other than the current one, compared by username. Returns null rather
	 * than an empty list when there are none.
	 */
	private List<String> getOtherLoggedInUsers() throws Throwable {
		List<String> loggedInUsers = new ArrayList<>();
		for (User thisUser : dataMgmtServer.getUserManager().getUserList(user)) {
			if (!StringUtils.equals(thisUser.getUsername(), user.getUsername()) && thisUser.isLoggedIn()) {
				loggedInUsers.add(thisUser.getUsername());
			}
		}
		return (loggedInUsers.isEmpty() ? null : loggedInUsers);
	}
	

	/**
	 * Each constant pairs a display name used in error messages with the ID passed to
	 * hasSystemPrivilege.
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
			return this.displayName;
		}
		public int getId() {
			return this.id;
		}
	}
}
