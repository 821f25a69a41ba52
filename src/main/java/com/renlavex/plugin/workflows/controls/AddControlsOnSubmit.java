/*
 * Runs at task submit and does one of two things: it creates control records in matching tasks, or
 * it turns the control rows entered in the current task into Sample controls. shouldRun reads the
 * task options and stores in addingControls which branch applies. run then builds the helper
 * managers and hands off to addControls or editControls. addControls reads positive and negative
 * counts from the first attached record and passes them to ControlUtils for every active task
 * whose edit-controls option value matches this task's add-controls value. editControls either
 * copies tagged values onto parent Samples or creates new Sample controls, depending on whether
 * the data type name contains Protocol.
 */
package com.renlavex.plugin.workflows.controls;

import com.renlavex.accessionservice.aliquoting.ControlType;
import com.renlavex.accessionservice.aliquoting.ControlTypeManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.tags.support.TagManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.AddControlsTag;
import com.renlavex.tags.recordcreation.CreateControlsTag;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class AddControlsOnSubmit extends DefaultGenericPlugin {
	/**
	 * Option map of the current task, captured in shouldRun, so run depends on shouldRun having
	 * been called first on the same instance.
	 */
	private Map<String, String> activeTaskOptions;
	private DataRecordUtilManager drum;
	private ControlUtils controlUtils;
	/**
	 * Set by shouldRun to true only for the add-controls option; the edit and create options both
	 * leave it false, so both go to editControls.
	 */
	private boolean addingControls;
	/**
	 * A single matcher reused by every tag-scanning loop in this class; it only holds the state of
	 * the most recently tested field tag.
	 */
	Matcher m;

	public AddControlsOnSubmit() {
		this.setTaskSubmit(true);
		this.setOrder(PluginOrder.EARLY.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		this.activeTaskOptions = activeTask.getTask().getTaskOptions();
		// The keys are checked in this order, so a task carrying both the add and edit keys is
		// treated as adding controls.
		if (TagUtilities.isTaskKeyInTask(AddControlsTag.ADD_CONTROLS, activeTaskOptions)) {
			addingControls = true;
			return true;
		}
		if (TagUtilities.isTaskKeyInTask(AddControlsTag.EDIT_CONTROLS, activeTaskOptions)) {
			addingControls = false;
			return true;
		}
		if (TagUtilities.isTaskKeyInTask(CreateControlsTag.CREATE_CONTROLS, activeTaskOptions)) {
			addingControls = false;
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run()
			throws IOException, ServerException, IoError, WorkflowException,
			NotFound, AlreadyExists, InvalidValue, FilterException, InstantiationException, IllegalAccessException,
			IllegalCollectionException, URISyntaxException {
		// Both managers are rebuilt from the current managerContext on every run, since nothing
		// else in this class assigns these fields.
		drum = new DataRecordUtilManager(managerContext);
		controlUtils = new ControlUtils(managerContext);
		if (addingControls) {
			return addControls();
		}
		return editControls();
	}

	private PluginResult addControls()
			throws IOException, ServerException, FilterException, IoError,
			NotFound, AlreadyExists, InvalidValue, WorkflowException, InstantiationException, IllegalAccessException,
			IllegalCollectionException, URISyntaxException {
		AddControlsTag addControlsTagInstance = (AddControlsTag) TagManager.getTagInstance(AddControlsTag.class);
		// get option tag value saved in the workflow
		String optionValue = TagUtilities.getTaskOptionValue(addControlsTagInstance, activeTask.getTask().getTaskOptions());
		// Without an option value there is nothing to match other tasks against, so the error is
		// only logged and a default result is returned.
		if (optionValue == null || optionValue.isEmpty()) {
			logError("Failed to add controls because the option tag value is empty.");
			return new PluginResult();
		}
		Long numOfNegControls = null;
		Long numOfPosControls = null;
		String negControlAmtField = null;
		String posControlAmtField = null;
		DataRecord taskAttachedRecord;
		Map<String, Object> taskAttachedValues;
		String dataTypeName = activeTask.getTask().getDataTypeName();
		FieldDefinitions definitions = new FieldDefinitions(dataTypeName, managerContext);
		List<DataFieldDefinition> dataFieldDefinitions = definitions.getDefinitions().getDataFieldDefinitionList();
		// Scans the current task's field tags for the two amount fields: group 1 of the control
		// tag regex, trimmed and compared ignoring case, picks Positive or Negative. Once both
		// have been found the remaining fields are skipped.
		for (DataFieldDefinition fieldDef : dataFieldDefinitions) {
			m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
			if (m.matches()) {
				String group1 = m.group(1).trim();
				if ("Positive".equalsIgnoreCase(group1)) {
					posControlAmtField = fieldDef.dataFieldName;
				} else if ("Negative".equalsIgnoreCase(group1)) {
					negControlAmtField = fieldDef.dataFieldName;
				}
			}
			if (negControlAmtField != null && posControlAmtField != null) {
				break;
			}
		}
		// Both amount fields must exist, even when one of the counts will be zero.
		if (negControlAmtField == null || posControlAmtField == null) {
			logError("Failed to add controls. Missing either a field for the amount of negative control or for the positive control.");
			return new PluginResult();
		}

		List<DataRecord> taskAttachedRecordList = activeTask.getAttachedDataRecords(user);
		if (taskAttachedRecordList == null || taskAttachedRecordList.isEmpty()) {
			logError("Failed to add controls. Selected task does not have any records attached.");
			return new PluginResult();
		} else {
			// Only the first attached record supplies the counts; any further attached records are
			// ignored.
			taskAttachedRecord = taskAttachedRecordList.get(0);
			taskAttachedValues = taskAttachedRecord.getFields(user);
			// The amount fields must hold Long values or this cast throws ClassCastException; a
			// missing value is turned into 0 below.
			numOfNegControls = (Long) taskAttachedValues.get(negControlAmtField);
			numOfPosControls = (Long) taskAttachedValues.get(posControlAmtField);
			if (numOfNegControls == null) {
				numOfNegControls = 0L;
			}
			if (numOfPosControls == null) {
				numOfPosControls = 0L;
			}
			// At least one count must be non-zero: negatives 0 and positives 2 passes, while 0 and
			// 0 shows the user an error and returns PluginResult(false) instead of the default
			// result.
			if (numOfNegControls.equals(0L) && numOfPosControls.equals(0L)) {
				displayError("Please enter a value for either a Positive Control or " + "a Negative Control or both!");
				return new PluginResult(false);
			}
			List<ActiveTask> activeTaskList = activeWorkflow.getActiveTaskList();
			List<ActiveTask> correspondingTaskList = new ArrayList<>();
			// search listed tasks to find the one with matching option value
			for (ActiveTask task : activeTaskList) {
				Map<String, String> taskOptions = task.getTask().getTaskOptions();
				if (optionValue.equalsIgnoreCase(TagUtilities.getTaskOptionValue(AddControlsTag.EDIT_CONTROLS,
						taskOptions))) {
					correspondingTaskList.add(task);
				}
			}
			if (correspondingTaskList.isEmpty()) {
				logError("Failed to add controls. Cannot find a task marked as " +
						"\"EDIT CONTROLS\" with the same tag option value.");
				return new PluginResult();
			}
			for (ActiveTask correspondingTask : correspondingTaskList) {
				// Tasks whose type code is not 2 are logged and skipped, and the remaining matches
				// are still processed.
				if (correspondingTask.getType() != 2) {
					logError("Failed to add controls to task " + correspondingTask.getTaskName() +
							" because the task is not a data collection task.");
					continue;
				}
				boolean protocols = false;
				dataTypeName = correspondingTask.getDataTypeName();
				// Only these two spellings are checked, so SampleProtocol takes the protocol path
				// while SAMPLEPROTOCOL does not.
				if (dataTypeName.contains("Protocol") || dataTypeName.contains("protocol")) {
					protocols = true;
				}
				if (protocols) {
					// This branch creates Sample controls plus protocol records; the other branch
					// creates records of the task's own data type that hold only the control type.
					controlUtils.addControlsWithProtocols(correspondingTask, numOfNegControls, numOfPosControls);
				} else {
					controlUtils.addDesignatedDataTypeRecords(correspondingTask, numOfNegControls, numOfPosControls);
				}
			}
		}
		return new PluginResult();
	}

	/**
	 * Chooses the branch from the current task's data type name with the same Protocol substring
	 * test as addControls, and passes the helper's boolean straight into the result.
	 */
	private PluginResult editControls() throws IOException, ServerException, IoError, WorkflowException,NotFound, AlreadyExists, InvalidValue, FilterException, InstantiationException, IllegalAccessException, IllegalCollectionException, URISyntaxException {
		boolean noError = true;
		String dataTypeName = activeTask.getTask().getDataTypeName();
		boolean protocols = false;
		if (dataTypeName.contains("Protocol") || dataTypeName.contains("protocol")) {
			protocols = true;
		}
		if (protocols) {
			noError = editProtocolRecords();
			return new PluginResult(noError);
		}
		noError = editThrowAwayRecords();
		return new PluginResult(noError);
	}

	/**
	 * Copies tagged values from each attached record onto its parent Sample, using each non-type
	 * tag's group 1 as the Sample field name; a tag whose group 1 is SampleId fills both SampleId
	 * and OtherSampleId.
	 */
	private boolean editProtocolRecords() throws RemoteException, ServerException, IllegalCollectionException, InstantiationException, IllegalAccessException {
		String typeField = null;
		Map<String, String> fieldToField = new HashMap<>();
		FieldDefinitions fieldDefinitions = new FieldDefinitions(dataTypeName, managerContext);
		List<DataFieldDefinition> dataFieldDefinitionList = fieldDefinitions.getDefinitions().getDataFieldDefinitionList();
		for (DataFieldDefinition fieldDef : dataFieldDefinitionList) {
			m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
			if (m.matches()) {
				String group1 = m.group(1).trim();
				if (ControlUtils.CONTROL_TYPE.equalsIgnoreCase(group1)) {
					typeField = fieldDef.dataFieldName;
				} else {
					fieldToField.put(group1, fieldDef.dataFieldName);
				}
			}
		}
		// A Control Type tagged field is required even though only the other tagged fields are
		// copied; without it the user sees an error and false is returned.
		if (typeField == null) {
			displayError("Unable to create controls.\n\nFailed to locate Control Type field.");
			return false;
		}
		List<DataRecord> attachedRecordList = activeTask.getAttachedDataRecords(dataTypeName, user);
		List<List<DataRecord>> sampleRecordListList = dataRecordManager.getParentsOfType(attachedRecordList, "Sample",
				user);
		// Duplicates are kept, and the map list below is built in attached-record order, so the
		// two lists line up only when each attached record has exactly one Sample parent.
		List<DataRecord> sampleRecordList = ListUtils.flattenListKeepDuplicates(sampleRecordListList);
		List<Map<String, Object>> sampleMapList = new ArrayList<>();
		if (attachedRecordList == null || attachedRecordList.isEmpty()) {
			logInfo("There are no records of type " + dataTypeName + " attached to task " + activeTask.getTask().getTaskName() + ".");
			return true;
		}
		List<Map<String, Object>> attachedMapList = dataRecordManager.getFieldsForRecords(attachedRecordList, user);
		for (Map<String, Object> attachedMap : attachedMapList) {
			Map<String, Object> sampleMap = new HashMap<>();
			for (String key : fieldToField.keySet()) {
				sampleMap.put(key, attachedMap.get(fieldToField.get(key)));
				if ("SampleId".equals(key)) {
					sampleMap.put("OtherSampleId", attachedMap.get(fieldToField.get(key)));
				}
			}
			sampleMapList.add(sampleMap);
		}
		dataRecordManager.setFieldsForRecords(sampleRecordList, sampleMapList, user);
		return true;
	}

	/**
	 * Builds a new Sample control for every attached row whose control type value is Negative
	 * Control or Positive Control, ignoring case, and uses the row's SampleId-tagged value as the
	 * other control name when it has one. For example, rows typed negative control, Positive
	 * Control and Blank yield two new Samples. The Samples are then made children of the
	 * experiment, attached to this task and given protocols.
	 */
	private boolean editThrowAwayRecords() throws ServerException, IOException, IoError, NotFound, AlreadyExists,
			InvalidValue, FilterException, WorkflowException, URISyntaxException {
		String typeField = null;
		Map<String, String> fieldToField = new HashMap<>();
		FieldDefinitions fieldDefinitions = new FieldDefinitions(dataTypeName, managerContext);
		List<DataFieldDefinition> dataFieldDefinitionList = fieldDefinitions.getDefinitions().getDataFieldDefinitionList();
		for (DataFieldDefinition fieldDef : dataFieldDefinitionList) {
			m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
			if (m.matches()) {
				String group1 = m.group(1).trim();
				if (ControlUtils.CONTROL_TYPE.equalsIgnoreCase(group1)) {
					typeField = fieldDef.dataFieldName;
				} else {
					fieldToField.put(group1, fieldDef.dataFieldName);
				}
			}
		}
		if (typeField == null) {
			displayError("Unable to create controls.\n\nFailed to locate Control Type field.");
			return false;
		}
		List<DataRecord> attachedRecordList = activeTask.getAttachedDataRecords(dataTypeName, user);
		if (attachedRecordList == null || attachedRecordList.isEmpty()) {
			logInfo("There are no records of type " + dataTypeName + " attached to task " + activeTask.getTask().getTaskName() + ".");
			return true;
		}
		List<Map<String, Object>> attachedMapList = dataRecordManager.getFieldsForRecords(attachedRecordList, user);
		List<ControlType> controlTypeList = new ArrayList<>();
		for (Map<String, Object> attachedMap : attachedMapList) {
			String otherSampleId = null;
			for (String key : fieldToField.keySet()) {
				if ("SampleId".equals(key)) {
					otherSampleId = (String) attachedMap.get(fieldToField.get(key));
				}
			}
			if (ControlUtils.CONTROL_TYPE_NEG.equalsIgnoreCase((String) attachedMap.get(typeField))) {
				if (otherSampleId == null) {
					controlTypeList.add(ControlType.NEGATIVE_CONTROL);
				} else {
					controlTypeList.add(ControlType.NEGATIVE_CONTROL.withOtherControlName(otherSampleId));
				}
			} else if (ControlUtils.CONTROL_TYPE_POS.equalsIgnoreCase((String) attachedMap.get(typeField))) {
				if (otherSampleId == null) {
					controlTypeList.add(ControlType.POSITIVE_CONTROL);
				} else {
					controlTypeList.add(ControlType.POSITIVE_CONTROL.withOtherControlName(otherSampleId));
				}
			}
		}
		ControlTypeManager controlTypeMan = (ControlTypeManager) getManager(ControlTypeManager.class);
		List<Map<String, Object>> fieldMapList = controlTypeMan.createControlFieldMapList(controlTypeList, "Sample",
				"Control", null, null);
		List<DataRecord> sampleRecordList = dataRecordManager.addDataRecords("Sample", fieldMapList, user);
		DataRecord experiment = drum.getExperiment();
		if (experiment == null) {
			displayError("Failed to create controls because\n" + "an experiment record was not found.");
			return false;
		}
		// The Samples are parented and attached before protocols are created, so createProtocols
		// receives Samples that already sit under the experiment.
		experiment.addChildren(sampleRecordList, user);
		activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(sampleRecordList));
		drum.createProtocols(experiment, sampleRecordList, true);
		return true;
	}
}
