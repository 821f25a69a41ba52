package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.taskview.OrderDisplayedRecordsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The <code>OrderDisplayedRecords</code> class is able to configure a task step to sort the displayed records in the 
 * order based on values configured in the ORDER_DISPLAYED_RECORDS task option.
 *
 */
public class OrderDisplayedRecords extends DefaultGenericPlugin {

	/** The String representation of record sort field. */
	private String recordSortField;

	/**
	 * Instantiates a new <code>OrderDisplayedRecords</code> class.
	 */
	public OrderDisplayedRecords() {
		setTaskEntry(true);
		// Runs last on task entry so the sort values are written after the other entry plugins
		// have run.
		setOrder(PluginOrder.LAST.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		return TagUtilities.isTaskKeyInTask(OrderDisplayedRecordsTag.ORDER_DISPLAYED_RECORDS, activeTask.getTask().getTaskOptions());
	}

	/**
	 * Run the plugin to set the field tagged RECORD_SORT_VALUES on the records attached to the activeTask, ordered by the
	 * fields listed in the ORDER_DISPLAYED_RECORDS task option.
	 * Please see {@link OrderDisplayedRecordsTag} for more information about the ORDER_DISPLAYED_RECORDS task option.
	 *
	 * @return the pluginResult
	 * @throws Throwable the throwable
	 */
	@Override
	protected PluginResult run() throws Throwable {

		logInfo("Running Plugin: OrderDisplayedRecords");

		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		String taskKey = TagUtilities.getTaskOptionKey(OrderDisplayedRecordsTag.ORDER_DISPLAYED_RECORDS, taskOptions);
		String sortFields = (String) activeTask.getTask().getTaskOptions().get(taskKey);
		if (StringUtils.isEmpty(sortFields)) {
			logError("The task option value for task option key \"" + taskKey + "\" is empty!");
			return new PluginResult();
		}

		// Splits on commas and trims the surrounding spaces, e.g. "A , B" gives ["A", "B"]; the
		// list order sets the sort priority.
		List<String> sortFieldList = new ArrayList<String>(Arrays.asList(sortFields.split("\\s*,\\s*")));
		
		//Check if the task key is specific to a data type
		Matcher taskKeyMatcher = OrderDisplayedRecordsTag.ORDER_DISPLAYED_RECORDS.getRegex().matcher(taskKey);
		// The match result is not checked; group 2, when present, names the data type to sort in
		// place of the step's own type.
		taskKeyMatcher.matches();
		String dataType = dataTypeName; //Default to the current step datatype
		if (!StringUtils.isBlank(taskKeyMatcher.group(2))) {
			dataType = taskKeyMatcher.group(2).trim(); //Update dataType to what is specified
			if (!dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains(dataType))
				throw new WorkflowException("Unable to sort records of type '" + dataType + "'! Data type '" + dataType + "' is not defined in the system.");
		}
		
		// Field definitions come from the resolved dataType, which may differ from the step's
		// type.
		FieldDefinitions fieldDefs = new FieldDefinitions(dataType, managerContext);
		String error = checkValidity(sortFieldList, fieldDefs);
		if (error != null) {
			logError(error);
			return new PluginResult();
		}

		List<DataRecord> dataRecords = activeTask.getAttachedDataRecords(dataType, user);
		if (dataRecords.isEmpty()) {
			logInfo("The task does not contain any data records to sort.");
			return new PluginResult();
		}

		//Sort the data records
		List<DataRecordMapPair> dataRecordMapPairList = DataRecordMapPair.toDataRecordMapPairList(dataRecords, managerContext);
		// Controls sort after non-controls; the tagged fields then decide order within each group.
		Collections.sort(dataRecordMapPairList, new RecordMapPairComparator(sortFieldList));

		//Update the field used for sorting the display order
		Long sortValue = 0L;
		// Each record gets its position in the sorted list, 0, 1, 2 and so on, written to the
		// RECORD_SORT_VALUES field.
		List<Object> sortValueList = new ArrayList<Object>();
		for (DataRecordMapPair rec : dataRecordMapPairList) {
			sortValueList.add(sortValue++);
		}
		
		DataRecordUtilManager utilManager = new DataRecordUtilManager(managerContext);
		utilManager.setValuesForRecords(DataRecordMapPair.getDataRecordList(dataRecordMapPairList), recordSortField, sortValueList);

		return new PluginResult(true);
	}

	/**
	 * Check the validity of the sort fields specified in the task option and of the field tagged RECORD_SORT_VALUES.
	 * Then return a string of error message for explanation.
	 *
	 * @param sortFieldList the list of field names for sorting.
	 * @param fieldDefs the instance of {@link FieldDefinitions} class to get the field definitions for the sort field names.
	 * @return an error message string for explanation, or <code>null</code> if everything is valid.
	 * @throws RemoteException the remote exception
	 * @throws ServerException the server exception
	 * @throws NotFound the not found
	 */
	private String checkValidity(List<String> sortFieldList, FieldDefinitions fieldDefs) 
			throws RemoteException, ServerException, NotFound {
		//Checking that the specified sort fields all exist
		if (sortFieldList.isEmpty()) {
			return "The Sort By field is not defined in the \"" + TagUtilities.getTaskOptionKey(OrderDisplayedRecordsTag.ORDER_DISPLAYED_RECORDS, activeTask.getTask().getTaskOptions()) + "\" tag.";
		}
		for (String sortField : sortFieldList) {
			if (!fieldDefs.isFieldExist(sortField)) {
				return "The Sort By field \"" + sortField + "\" does not exist on \"" + dataTypeName + "\" data type.";
			}
			// Boolean fields are rejected because the comparator has no branch for them.
			if (fieldDefs.isBooleanField(sortField)) {
				return "Cannot sort on field \"" + sortField + "\".";
			}
		}

		/* Check the RECORD_SORT_VALUES value */
		for (DataFieldDefinition fieldDef : fieldDefs.getDefinitions().getDataFieldDefinitionList()) {
			if (StringUtils.isNotBlank(fieldDef.tag)) {
				if (OrderDisplayedRecordsTag.RECORD_SORT_VALUES.getRegex().matcher(fieldDef.tag).matches()) {
					// The first field whose tag matches RECORD_SORT_VALUES is used, and later
					// matches are ignored.
					recordSortField = fieldDef.dataFieldName;
					break;
				}
			}
		}
		if (recordSortField == null) {
			return "Data type \"" + dataTypeName + "\" does not contain a field with a tag of: " + OrderDisplayedRecordsTag.RECORD_SORT_VALUES.getPermutations().iterator().next();
		}
		// The sequence is written as Long values, so the target field must be Double or Long.
		if (!fieldDefs.isDoubleField(recordSortField) && !fieldDefs.isLongField(recordSortField)) {
			return "Field \"" + recordSortField + "\" must be either a Double or a Long for record sorting to properly work.";
		}
		
		return null;
	}

	/**
	 * The Class RecordMapPairComparator.
	 */
	private class RecordMapPairComparator implements Comparator<DataRecordMapPair> {

		/** The field name list. */
		private List<String> fieldNameList;

		/**
		 * Instantiates a new record map pair comparator.
		 *
		 * @param fieldNameList the field name list
		 */
		public RecordMapPairComparator(List<String> fieldNameList) {
			this.fieldNameList = fieldNameList;
		}

		@Override
		public int compare(DataRecordMapPair o1, DataRecordMapPair o2) {

			try {
				boolean sample1IsControl = checkForControl(o1);
				boolean sample2IsControl = checkForControl(o2);
				// Controls always come after non-controls, whatever the values of the sort fields.
				if ( !sample1IsControl && sample2IsControl)
					return -1;
				else if (sample1IsControl && !sample2IsControl)
					return 1;
				
				// Field types are taken from o1's data type and are assumed to be the same for o2.
				FieldDefinitions fieldDefs = new FieldDefinitions(o1.getDataRecord().getDataTypeName(), managerContext);
				int comparatorValue = 0;
				for (String fieldName : fieldNameList) {
					if (fieldDefs.isStringField(fieldName)) {
						String val1 = (String) o1.get(fieldName);
						String val2 = (String) o2.get(fieldName);
						comparatorValue = AlphaIntegerStringComparator.ALPHA_INTEGER.compare(val1, val2);
					} else if (fieldDefs.isLongField(fieldName) || fieldDefs.isDateField(fieldName)) {
						Long val1 = (Long) o1.get(fieldName);
						Long val2 = (Long) o2.get(fieldName);
						// Date fields are stored as Long and are compared the same way. In every
						// type an empty value sorts first.
						comparatorValue = ObjectUtils.compare(val1, val2);
					} else if (fieldDefs.isDoubleField(fieldName)) {
						Double val1 = (Double) o1.get(fieldName);
						Double val2 = (Double) o2.get(fieldName);
						comparatorValue = ObjectUtils.compare(val1, val2);
					} else if (fieldDefs.isShortField(fieldName)) {
						Short val1 = (Short) o1.get(fieldName);
						Short val2 = (Short) o2.get(fieldName);
						comparatorValue = ObjectUtils.compare(val1, val2);
					}
	
					// The first field that differs decides; later fields only break ties.
					if (comparatorValue != 0)
						return comparatorValue;
				}
				
				return comparatorValue;
			} catch(Exception e) {
				// Any failure makes the pair count as equal.
				return 0;
			}
		}
		
		/**
		 * Determine whether the record is a control. The IsControl field is used when it has a value; otherwise the
		 * SampleId/ExemplarSampleId is checked against a predefined list of control names, e.g. Pos and Neg.
		 *
		 * @param recPair the rec pair
		 * @return <code>true</code> if the sample is a control, otherwise <code>false</code>.
		 */
		
		private boolean checkForControl(DataRecordMapPair recPair) {
			
			Boolean isControl = null;
			// A non-null IsControl value decides the result on its own, even when it is false.
			if (recPair.get("IsControl") != null)
			{
				isControl = Boolean.TRUE.equals(recPair.get("IsControl"));
			}
			if (isControl != null) return isControl;
			
			String valueToCheck = null;
			if (recPair.getFields().containsKey("SampleId"))
				valueToCheck = (String) recPair.get("SampleId");
			if ((valueToCheck == null) && (recPair.getFields().containsKey("ExemplarSampleId")))
				valueToCheck = (String) recPair.get("ExemplarSampleId");					
			if (valueToCheck == null) return false;
			
			List<String> controlIdentifierList = Arrays.asList("Pos", "Neg", "EC", "CTRL", "Control"); // For now, hard coding this check
			for(String controlIdentifier : controlIdentifierList) {
				// Substring matching, case-sensitive: "Pos1" and "ECX" count as controls, but
				// "pos" does not.
				if (valueToCheck.contains(controlIdentifier)) return true;
			}					

			return false;
		}
	}
}
