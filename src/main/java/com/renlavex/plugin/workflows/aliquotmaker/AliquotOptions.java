package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.gwt.client.csp.data.CspFieldMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aliquot Options class.
 */
public class AliquotOptions extends CspFieldMap {

	/**
	 * Whether to display the task result as a table.
	 */
	private static final String DISPLAY_AS_TABLE__FIELD_NAME = "DisplayAsTable";
	/**
	 * Forms to show for the task.
	 */
	private static final String FORMS_TO_SHOW__FIELD_NAME = "FormsToShow";
	/**
	 * Display name of the task.
	 */
	private static final String TASK_NAME__FIELD_NAME = "TaskName";
	/**
	 * Short description of the task.
	 */
	private static final String SHORT_DESCRIPTION__FIELD_NAME = "ShortDescription";
	/**
	 * Long description of the task.
	 */
	private static final String FULL_DESCRIPTION__FIELD_NAME = "FullDescription";
	/**
	 * String used to look up the corresponding task type.
	 */
	private static final String TASK_TYPE_NAME__FIELD_NAME = "TaskTypeName";
	/**
	 * Any format options to assign to the task type. See task type for supported
	 * options.
	 */
	private static final String TASK_OPTIONS__FIELD_NAME = "TaskOptions";
	/**
	 * Input data type for this task. The task will use this with the input records
	 * from another input task to figure out which input field to use.
	 */
	private static final String INPUT_DATA_TYPE__FIELD_NAME = "InputDataType";
	/**
	 * Output data type for this task.
	 */
	private static final String OUTPUT_DATA_TYPE__FIELD_NAME = "OutputDataType";
	/**
	 * Whether this task needs new attachments.
	 */
	private static final String REQUIRES_NEW_ATTACHMENTS__FIELD_NAME = "RequiresNewAttachments";
	/**
	 * In addition to derived attachments (if any), this is a comma separated list
	 * of file attachments to force into this task.
	 */
	private static final String FORCE_ATTACHMENTS__FIELD_NAME = "ForceAttachments";
	/**
	 * The index list of tasks this task depends upon.
	 */
	private static final String TASK_INDEX_DEPENDENCY_LIST__FIELD_NAME = "TaskIndexDependencyList";
	/**
	 * What plugin will be adding to task options
	 */
	private static final String PLUGIN_PATH__FIELD_NAME = "PluginPath";
	/**
	 * Override of what options to display for this task type.
	 */
	private static final String USER_DEFINED_TASK_OPTIONS_LIST = "UserDefinedTaskOptions";

	/**
	 * The task creation order in the workflow.
	 */
	private int taskNumberWithinWorkflow;

	/**
	 * The output type also sets the input type. New tasks show as a table and require new
	 * attachments.
	 */
	public AliquotOptions(String outputDataType) {
		this(new HashMap<String, Object>());
		setOutputDataType(outputDataType);
		setDisplayAsTable(true);
		setRequiresNewAttachments(true);

	}

	public AliquotOptions(HashMap<String, Object> fieldMap) {
		super(fieldMap);
	}

	@Override
	public String getModelKey() {
		// No model key is supplied for this map.
		return null;
	}

	public Boolean displayAsTable() {
		return getBooleanValue(DISPLAY_AS_TABLE__FIELD_NAME);
	}

	public String getFormsToShow() {
		return getStringValue(FORMS_TO_SHOW__FIELD_NAME);
	}

	/**
	 * Reads the same field as getFormsToShow, but expects a list to be stored. Only one of the two
	 * casts can succeed for a given value.
	 */
	public List<String> getFormsToShowAsList() {
		return (List<String>) getObjectValue(FORMS_TO_SHOW__FIELD_NAME);
	}

	public int getTaskNumberWithinWorkflow() {
		return taskNumberWithinWorkflow;
	}

	public List<Integer> getTaskIndexDependencyList() {
		return (List<Integer>) getObjectValue(TASK_INDEX_DEPENDENCY_LIST__FIELD_NAME);
	}

	public Map<String, String> getTaskOptions() {
		return (Map<String, String>) getObjectValue(TASK_OPTIONS__FIELD_NAME);
	}

	public String getTaskName() {
		return getStringValue(TASK_NAME__FIELD_NAME);
	}

	public String getPluginPath() {
		return getStringValue(PLUGIN_PATH__FIELD_NAME);
	}

	public String getOutputType() {
		return getStringValue(OUTPUT_DATA_TYPE__FIELD_NAME);
	}

	public void setDisplayAsTable(Boolean newVal) {
		setValue(DISPLAY_AS_TABLE__FIELD_NAME, newVal);
	}

	public void setFormsToShow(String newVal) {
		setValue(FORMS_TO_SHOW__FIELD_NAME, newVal);
	}

	public void setOutputDataType(String newVal) {
		setValue(OUTPUT_DATA_TYPE__FIELD_NAME, newVal);
		setInputDataType(newVal);
	}

	public void setInputDataType(String newVal) {
		setValue(INPUT_DATA_TYPE__FIELD_NAME, newVal);
	}

	public AliquotOptions makeCopy() {
		// Copies the field map, then swaps in fresh task-option and dependency collections so the
		// copy can change them without touching this instance. A collection that was never set is
		// left unset.
		AliquotOptions copiedTask = new AliquotOptions(new HashMap<>(this.getFieldMap()));
		// taskNumberWithinWorkflow sits outside the field map, so it has to be copied by hand.
		copiedTask.setTaskNumberWithinWorkflow(this.getTaskNumberWithinWorkflow());
		// Reads from copiedTask, which still holds the original map at this point. The result is
		// the same as copying this instance's options.
		if (copiedTask.getTaskOptions() != null) {
			copiedTask.setTaskOptions(new HashMap<>(copiedTask.getTaskOptions()));
		}
		if (this.getTaskIndexDependencyList() != null) {
			copiedTask.setTaskIndexDependencyList(new ArrayList<>(this.getTaskIndexDependencyList()));
		}

		return copiedTask;
	}

	public Boolean requiresNewAttachments() {
		return getBooleanValue(REQUIRES_NEW_ATTACHMENTS__FIELD_NAME);
	}

	public void setRequiresNewAttachments(Boolean newVal) {
		setValue(REQUIRES_NEW_ATTACHMENTS__FIELD_NAME, newVal);
	}

	public void setTaskOptions(Map<String, String> newVal) {
		setValue(TASK_OPTIONS__FIELD_NAME, newVal);
	}

	public void setTaskNumberWithinWorkflow(int newVal) {
		taskNumberWithinWorkflow = newVal;
	}

	public void setTaskIndexDependencyList(List<Integer> newVal) {
		setValue(TASK_INDEX_DEPENDENCY_LIST__FIELD_NAME, newVal);
	}

	public void setTaskName(String taskName) {
		this.setValue(TASK_NAME__FIELD_NAME, taskName);
	}

	public void setPluginPath(String newVal) {
		setValue(PLUGIN_PATH__FIELD_NAME, newVal);
	}

	@SuppressWarnings("unchecked")
	public Object getObjectValue(String fieldName) {
		// Returns the raw stored value, or null if the field is absent.
		return getFieldMap().get(fieldName);
	}

}
