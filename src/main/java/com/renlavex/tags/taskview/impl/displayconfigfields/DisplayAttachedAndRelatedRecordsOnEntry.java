package com.renlavex.tags.taskview.impl.displayconfigfields;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.DependentDataFields;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.taskview.DisplayAttachedAndRelatedRecordsTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class DisplayAttachedAndRelatedRecordsOnEntry extends DisplayAttachedAndRelatedRecordsBase {

	private static final Pattern TASK_VALUE_PATTERN = Pattern
			.compile("((?:->)|(?:<-)|(?:=>)|(?:<=))?\\s*([A-Za-z0-9_-]+)\\s*\\(([^\\(\\)]*)\\)");

	public static final String HIDDEN_IDENTIFIER = "_HIDDEN_";

	public DisplayAttachedAndRelatedRecordsOnEntry() {
		super();
		setTemporaryDataTypeTaskEntry(true);
	}

	private String sourceDataType;

	private List<RecordModel> sourceList;

	private List<TemporaryTableColumnDefinition> columns;

	@Override
	protected PluginResult execute() throws Throwable {
		// Fetch task option
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

		// Fetch task option key
		String taskKey = TagUtilities.getTaskOptionKey(DisplayAttachedAndRelatedRecordsTag.DISPLAY_DATATYPE_AND_RELATED_RECORDS,
				taskOptions);

		if (StringUtils.isBlank(taskKey)) {
			throw new WorkflowException("This task is missing an expected task option key of "
					+ "'DISPLAY CONFIGURED [DataType] AND RELATED RECORDS FIELDS'!");
		}

		Matcher taskKeyMatcher = DisplayAttachedAndRelatedRecordsTag.DISPLAY_DATATYPE_AND_RELATED_RECORDS.getRegex()
				.matcher(taskKey);
		// group() below throws IllegalStateException when the key does not fully match the tag's
		// pattern.
		taskKeyMatcher.matches();

		// Get current selected data type
		sourceDataType = taskKeyMatcher.group(1);
		if (StringUtils.isBlank(sourceDataType)) {
			throw new WorkflowException(
					"The task option key '" + taskKey + "' is missing a data type definition for the data type "
							+ "that should be used as a source point for populating table values!");
		}

		Set<String> availableDataTypes = new HashSet<String>(
				dataMgmtServer.getDataTypeManager(user).getDataTypeNameList());
		if (!availableDataTypes.contains(sourceDataType)) {
			throw new WorkflowException("The data type '" + sourceDataType
					+ "' defined in the provided task option key '" + taskKey + "' does not exist in this system!");
		}

		// Get selected data type records
		List<DataRecord> sourceRecList = activeTask.getAttachedDataRecords(sourceDataType, user);
		if (sourceRecList.isEmpty()) {
			throw new WorkflowException("This task does not contain any attached records of type '" + sourceDataType
					+ "'!");
		}

		String taskValue = taskOptions.get(taskKey);
		if (StringUtils.isBlank(taskValue)) {
			throw new WorkflowException("Task option key '" + taskKey
					+ "' does not have an expected task option value for defining table columns.");
		}

		sourceList = instanceMan.addExistingRecordsOfType(sourceRecList, sourceDataType);
		// Generate columns
		columns = new ArrayList<TemporaryTableColumnDefinition>();
		List<ColumnsAndHierarchy> columnsAndHierarchies = new ArrayList<ColumnsAndHierarchy>();
		// Loop through each '|' separated entry of the task option value
		for (String dataTypeColumns : taskValue.split("\\s*\\|\\s*")) {
			// Fetch out individual data type columns
			Matcher taskValueMatcher = TASK_VALUE_PATTERN.matcher(dataTypeColumns);
			// Fetch out individual columns, for each data type, from the task
			// option value.
			List<TemporaryTableColumnDefinition> currentColumns = null;
			// List we pull from
			List<RecordModel> lastList = sourceList;
			// Track the data types and pointers of the task value entry
			ColumnsAndHierarchy columnsAndHierarchy = new ColumnsAndHierarchy();
			columnsAndHierarchies.add(columnsAndHierarchy);
			// The segments of one entry form a chain. Each pointer leads from the records of the
			// previous segment to the records of this one.
			while (taskValueMatcher.find()) {
				// "this" matches in any case and stands for the source data type.
				String thisDataType = StringUtils.equalsIgnoreCase("this", taskValueMatcher.group(2)) ? sourceDataType
						: taskValueMatcher.group(2).trim();
				columnsAndHierarchy.dataTypes.add(thisDataType);
				if (!availableDataTypes.contains(thisDataType)) {
					throw new WorkflowException("Data type '" + thisDataType
							+ "' specified in the task option value '" + taskValue + "' for task option key '"
							+ taskKey + "' does not exist in the system!");
				}

				HierarchyPointer pointer = null;
				if (StringUtils.isNotBlank(taskValueMatcher.group(1))) {
					// The pattern only accepts these four arrows, so the lookup always finds a
					// pointer here.
					pointer = HierarchyPointer.getHierarchyPointer(taskValueMatcher.group(1).trim());
				} else if (!StringUtils.equals(thisDataType, sourceDataType)) {
					// Initial data type should always be the set source data
					// type
					columnsAndHierarchy.dataTypes.add(0, sourceDataType);
					pointer = HierarchyPointer.ANCESTOR;
				}

				if (pointer != null) {
					// We have an association pointer between the last item and
					// this data type.
					// Use the pointer to determine how to find linked records
					lastList = getRelationshipList(thisDataType, lastList, pointer);
					columnsAndHierarchy.pointers.add(pointer);
				}

				// Now that the records have been identified, we can get the
				// specified columns
				if (StringUtils.isNotBlank(taskValueMatcher.group(3))) {
					// Each segment that lists fields replaces the earlier ones, so only the last
					// such segment of an entry provides columns.
					currentColumns = getColumns(thisDataType, taskValueMatcher.group(3));
				}
			}

			// Collect the columns
			if (currentColumns != null && !currentColumns.isEmpty()) {
				columns.addAll(currentColumns);
				columnsAndHierarchy.columns.addAll(currentColumns);
			}
		}

		// Create row list
		List<Map<String, Object>> fieldMapList = new ArrayList<Map<String, Object>>();
		// Sort to ensure we start with items that don't require a map list, e.g.
		// direct descendants or ancestors
		Collections.sort(columnsAndHierarchies, new Comparator<ColumnsAndHierarchy>() {
			@Override
			public int compare(ColumnsAndHierarchy o1, ColumnsAndHierarchy o2) {
				// Shorter chains sort first so the rows they fill exist before longer chains
				// search those rows for RecordId values. The sort is stable, so entries of equal
				// length keep their configured order.
				return Integer.compare(o1.dataTypes.size(), o2.dataTypes.size());
			}
		});
		// We have to now fill in the map list
		for (RecordModel source : sourceList) {
			// Each source record starts with one empty row, so it yields at least one row even
			// when no related records are found.
			List<Map<String, Object>> sourceFieldMapList = new ArrayList<Map<String, Object>>(
					Arrays.asList(new HashMap<String, Object>()));

			for (ColumnsAndHierarchy columnsAndHierarchy : columnsAndHierarchies) {
				Iterator<String> dataTypeItr = columnsAndHierarchy.dataTypes.iterator();
				Iterator<HierarchyPointer> hierarchyItr = columnsAndHierarchy.pointers.iterator();

				String startDataType = dataTypeItr.next();
				List<RecordModel> lastRecords = new ArrayList<RecordModel>(Arrays.asList(source));
				List<Map<String, Object>> relatedFieldMaps = new ArrayList<Map<String, Object>>(sourceFieldMapList);
				while (hierarchyItr.hasNext()) {
					List<Map<String, Object>> fieldMapsWithCurrentRelation = new ArrayList<Map<String, Object>>();
					Set<Long> currentRelationRecIds = new HashSet<Long>(RecordModelUtil.getValueList(lastRecords, "RecordId"));

					boolean relationFound = false;
					for (Map<String, Object> fieldMap : relatedFieldMaps) {
						for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
							// A row belongs to the current step when any key that starts with the
							// step's data type and contains "RecordId" holds the id of one of the
							// current records. The hidden RecordId column added in getColumns
							// keeps such a key available.
							if (entry.getKey().startsWith(startDataType) && (entry.getKey().contains("RecordId"))) {
								Long recordId = (Long) entry.getValue();
								if (currentRelationRecIds.contains(recordId)) {
									// We have a field of the current relation
									// data type, we can add this set of maps to
									// consideration!
									fieldMapsWithCurrentRelation.add(fieldMap);
									relationFound = true;
									break;
								}
							}
						}
					}

					// When no row matched, relatedFieldMaps keeps its earlier contents, so the
					// records found next are merged into the wider set of rows.
					if (relationFound) {
						// This set has some data items for the current
						// relationship, track this set so we can use it for
						// linking to the next data
						relatedFieldMaps = fieldMapsWithCurrentRelation;
					}

					HierarchyPointer pointer = hierarchyItr.next();
					String nextDataType = dataTypeItr.next();
					lastRecords = getRelationshipList(nextDataType, lastRecords, pointer);
					startDataType = nextDataType;
				}

				// Now we can populate the field map list
				List<Map<String, Object>> mapsToCopy = null;
				// With no related records nothing is merged here, and the loop below fills this
				// entry's columns with null.
				for (RecordModel record : lastRecords) {
					Map<String, Object> recordMap = new HashMap<String, Object>();

					for (TemporaryTableColumnDefinition column : columnsAndHierarchy.columns) {
						Object value = record.getField(column.dataField);

						DataFieldDefinition fieldDef = getDefinitions(column.dataType).getDefinition(column.dataField);
						// Enum fields are stored as indexes into the value list
						if (2 == fieldDef.dataFieldType) {
							String[] enumValues = ((EnumFieldDefinition) fieldDef).values;
							// The stored Short is used as the index into the definition's value
							// list, and the cell receives the label.
							value = (value != null) ? enumValues[(Short) value] : null;
						}

						recordMap.put(column.getCompoundedFieldName(), value);
					}

					// The first record is merged straight into the existing rows. Each later
					// record adds copies of those rows, and those copies already carry the first
					// record's values before this record's values overwrite them. For example, 2
					// rows and 3 related records give 6 rows: 2 updated in place and 4 added.
					if (mapsToCopy == null) {
						// Add the first entry, we always track the source field
						// map list
						mapsToCopy = new ArrayList<Map<String, Object>>(relatedFieldMaps);
						for (Map<String, Object> relatedMap : relatedFieldMaps) {
							relatedMap.putAll(recordMap);
						}
					} else {
						// Now we must create a new assignment of the list of
						// maps for each subsequent record.
						List<Map<String, Object>> copiedMaps = new ArrayList<Map<String, Object>>();
						for (Map<String, Object> mapToCopy : mapsToCopy) {
							// Create a copy of each map previously copied
							Map<String, Object> copiedMap = new HashMap<String, Object>(mapToCopy);
							copiedMaps.add(copiedMap);
						}

						// Now update each of these maps with this items'
						// results.
						for (Map<String, Object> copiedMap : copiedMaps) {
							copiedMap.putAll(recordMap);
						}

						// Add the newly created maps to the source list
						sourceFieldMapList.addAll(copiedMaps);
					}
				}
			}

			// Add null values for any columns not included here to ensure
			// consistency across
			for (Map<String, Object> fieldMap : sourceFieldMapList) {
				for (TemporaryTableColumnDefinition column : columns) {
					if (!fieldMap.containsKey(column.getCompoundedFieldName())) {
						fieldMap.put(column.getCompoundedFieldName(), null);
					}
				}
			}

			// Add the results to the current field map list
			fieldMapList.addAll(sourceFieldMapList);
		}

		List<DataFieldDefinition> tempFields = new ArrayList<DataFieldDefinition>();
		int counter = 0;
		Set<String> sortByFieldNames = new HashSet<String>();
		// <dataTypeName, <dataFieldName, compondedFieldName>>
		Map<String, Map<String, String>> dataTypeToFieldSet = new HashMap<String, Map<String, String>>();

		for (TemporaryTableColumnDefinition column : columns) {
			DataFieldDefinition fieldDef = getDefinitions(column.dataType).getDefinition(column.dataField);
			// The definition is cloned so that the layout and name changes below never alter the
			// definition returned by getDefinitions.
			DataFieldDefinition field = (DataFieldDefinition) SerializationUtils.clone(fieldDef);
			field.formCol = 0;
			field.formColSpan = 4;
			field.order = counter++;
			if (StringUtils.isNotBlank(column.displayName)) {
				field.displayName = column.displayName;
			}
			field.required = column.required;
			field.visible = column.visible;
			field.editable = column.editable;
			if (column.sortBy) {
				sortByFieldNames.add(column.getCompoundedFieldName());
			}
			field.dataFieldName = column.getCompoundedFieldName();
			field.formName = "Temporary Fields";
			tempFields.add(field);

			if (!dataTypeToFieldSet.containsKey(fieldDef.dataTypeName)) {
				dataTypeToFieldSet.put(fieldDef.dataTypeName, new HashMap<String, String>());
			}
			dataTypeToFieldSet.get(fieldDef.dataTypeName).put(fieldDef.dataFieldName, field.dataFieldName);

			// Create the hidden field, which contains the original value used
			// for tracking
			DataFieldDefinition hiddenField = (DataFieldDefinition) SerializationUtils.clone(fieldDef);
			hiddenField.editable = false;
			hiddenField.visible = false;
			hiddenField.dataFieldName = column.getCompoundedFieldName() + HIDDEN_IDENTIFIER;
			hiddenField.formName = "Temporary Fields";
			tempFields.add(hiddenField);
		}

		// Create custom data fields definitions
		DataFieldDefinitions fieldDefs = new DataFieldDefinitions("TemporaryDataType52345436546");
		fieldDefs.addDataForm(new DataForm(fieldDefs.getDataTypeName(), "Temporary Fields", 0));
		for (DataFieldDefinition field : tempFields) {
			// Boolean field
			if (field.dataFieldType == 0) {
				BooleanFieldDefinition boolField = (BooleanFieldDefinition) field;
				DependentDataFields[] dependentFields_Updated = null;
				if (boolField.dependentDataFields != null && boolField.dependentDataFields.length > 0) {
					dependentFields_Updated = new DependentDataFields[boolField.dependentDataFields.length];
					int depFieldArrayIndx = 0;
					for (DependentDataFields dependentFields : boolField.dependentDataFields) {
						List<String> fieldNameList = new ArrayList<String>();
						for (String fieldName : dependentFields.dataFieldNameList) {
							// Dependent field names are mapped to compounded column names, and
							// fields that are not columns are dropped. The inner map always exists
							// because every column's data type was added above.
							if (dataTypeToFieldSet.get(boolField.dataTypeName).containsKey(fieldName)) {
								fieldNameList.add(dataTypeToFieldSet.get(boolField.dataTypeName).get(fieldName));
							}
						}
						String[] fieldNameArray = new String[fieldNameList.size()];
						for (int index = 0; index < fieldNameList.size(); index++) {
							fieldNameArray[index] = fieldNameList.get(index);
						}

						dependentFields_Updated[depFieldArrayIndx++] = new DependentDataFields(fieldNameArray);
					}
				}

				if (dependentFields_Updated != null) {
					boolField.dependentDataFields = dependentFields_Updated;
				}
			// Pick list field
			} else if (field.dataFieldType == 13) {
				PickListFieldDefinition listField = (PickListFieldDefinition) field;
				Map<String, List<String>> valueToDisabledFields = null;
				if (listField.depFieldsMap != null && !listField.depFieldsMap.isEmpty()) {
					valueToDisabledFields = new HashMap<String, List<String>>();

					for (String value : listField.depFieldsMap.keySet()) {
						List<String> fieldNames = new ArrayList<String>();

						for (String fieldName : listField.depFieldsMap.get(value)) {
							// Pick-list dependencies are renamed the same way, and values that are
							// left with no shown fields are dropped.
							if (dataTypeToFieldSet.get(field.dataTypeName).containsKey(fieldName)) {
								fieldNames.add(dataTypeToFieldSet.get(field.dataTypeName).get(fieldName));
							}
						}

						if (!fieldNames.isEmpty()) {
							valueToDisabledFields.put(value, fieldNames);
						}
					}
				}

				if (valueToDisabledFields != null) {
					listField.depFieldsMap = valueToDisabledFields;
				}
			}
			fieldDefs.set(field);
		}

		if (!sortByFieldNames.isEmpty()) {
			// Convert the sort requirement to fields
			List<DataFieldDefinition> fieldDefListToUpdate = new ArrayList<DataFieldDefinition>();
			for (DataFieldDefinition field : fieldDefs.getDataFieldDefinitionList()) {
				boolean sortBy = sortByFieldNames.contains(field.dataFieldName);
				// This sets sortKey to true only on [S] columns. Cloned fields whose definition
				// already had sortKey lose it, but only when at least one column asked for
				// sorting. Otherwise the cloned flags stay as they were.
				if ((sortBy && !field.sortKey) || (field.sortKey && !sortBy)) {
					field.sortKey = sortBy;
					fieldDefListToUpdate.add(field);
				}
			}

			for (DataFieldDefinition field : fieldDefListToUpdate) {
				fieldDefs.set(field);
			}
		}

		for (Map<String, Object> fieldMap : fieldMapList) {
			for (TemporaryTableColumnDefinition column : columns) {
				fieldMap.put(column.getCompoundedFieldName() + HIDDEN_IDENTIFIER,
						fieldMap.get(column.getCompoundedFieldName()));
			}
		}

		final List<DataFieldDefinition> sortFields = new ArrayList<DataFieldDefinition>();
		for (DataFieldDefinition fieldDef : fieldDefs.getDataFieldDefinitionList()) {
			// Collect all the sort key fields
			if (fieldDef.sortKey) {
				sortFields.add(fieldDef);
			}
		}

		if (!sortFields.isEmpty()) {
			// Sort the list!
			Collections.sort(fieldMapList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					// Sort keys apply in the order of the definition list. The first field whose
					// values differ decides the order.
					for (DataFieldDefinition field : sortFields) {
						int comparison = compareObjects(field.dataFieldType, o1.get(field.dataFieldName),
								o2.get(field.dataFieldName));

						if (comparison != 0) {
							return comparison;
						}
					}

					return 0;
				}
			});
		}

		// The result holds the temporary definitions followed by the row maps, in that order.
		return new PluginResult(true, new ArrayList<Object>(Arrays.asList(fieldDefs, fieldMapList)));
	}

	private int compareObjects(short fieldType, Object o1, Object o2) {
		// Null values and blank strings sort after every other value and are equal to each other.
		if (o1 == null || (isString(fieldType) && StringUtils.isBlank((String) o1))) {
			return (o2 == null || (isString(fieldType) && StringUtils.isBlank((String) o2))) ? 0 : 1;
		} else if (o2 == null || (isString(fieldType) && StringUtils.isBlank((String) o2))) {
			return -1;
		}

		switch (fieldType) {
		case 0: // boolean
			boolean bool1 = Boolean.TRUE.equals(o1);
			boolean bool2 = Boolean.TRUE.equals(o2);

			// false sorts before true. When both are false, the break leads to returning 0.
			if (bool1) {
				return (bool2) ? 0 : 1;
			} else if (bool2) {
				return -1;
			}
			break;
		case 5: // short
			return Short.compare((Short) o1, (Short) o2);
		case 4: // integer
			return Integer.compare((Integer) o1, (Integer) o2);
		case 3: // long valued types
		case 7:
			return Long.compare((Long) o1, (Long) o2);
		case 1: // double
			return Double.compare((Double) o1, (Double) o2);
		case 13: // string valued types
		case 6:
		case 10:
			return AlphaIntegerStringComparator.ALPHA_INTEGER.compare((String) o1, (String) o2);
		}

		// Types not listed compare as equal, so they never change the order.
		return 0;
	}

	private boolean isString(short fieldType) {
		return 13 == fieldType || 10 == fieldType || 6 == fieldType;
	}

	/**
	 * Find the list of records related to the given records as described by the
	 * pointer
	 */
	private List<RecordModel> getRelationshipList(String dataType, List<RecordModel> recordList,
			HierarchyPointer pointer) throws Throwable {
		List<RecordModel> returnList = new ArrayList<RecordModel>(recordList.size());

		switch (pointer) {
		case PARENT:
			relationMan.loadParents(recordList, dataType);
			for (RecordModel record : recordList) {
				returnList.addAll(record.get(Parents.ofType(dataType)));
			}
			break;
		case CHILD:
			relationMan.loadChildren(recordList, dataType);
			for (RecordModel record : recordList) {
				returnList.addAll(record.get(Children.ofType(dataType)));
			}
			break;
		case ANCESTOR:
			ancestorMan.loadAncestors(recordList, dataType);
			for (RecordModel record : recordList) {
				returnList.addAll(ancestorMan.getKnownAncestors(record, dataType));
			}
			break;
		case DESCENDANT:
			ancestorMan.loadDescendants(recordList, dataType);
			for (RecordModel record : recordList) {
				returnList.addAll(ancestorMan.getKnownDescendants(record, dataType));
			}
			break;
		default:
			throw new WorkflowException("Provided relationshipt pointer is not supported!");
		}

		return returnList;
	}

	private Map<String, Integer> dataTypeCounter = new HashMap<String, Integer>();

	/**
	 * Parse the column definitions given for a data type, including display
	 * names and modifiers, into temporary table columns
	 */
	private List<TemporaryTableColumnDefinition> getColumns(String dataType, String fields) throws Throwable {
		// Repeated uses of the same data type get increasing numbers: 1 on first use, 2 on second.
		// The number is passed to each column so that the uses can be told apart.
		int count = (dataTypeCounter.containsKey(dataType)) ? dataTypeCounter.get(dataType) + 1 : 1;
		dataTypeCounter.put(dataType, count);

		List<TemporaryTableColumnDefinition> thisColumns = new ArrayList<TemporaryTableColumnDefinition>();

		boolean recIdAdded = false;

		// Fetch out individual columns
		for (String column : fields.split("\\s*((,)|(\\:)|(\\;))\\s*")) {
			String trimmedColumn = column.trim();

			// Fetch out the <Display Name>
			Matcher displayNameMatcher = Pattern.compile(".*(\\<([^\\<\\>]+)\\>).*").matcher(trimmedColumn);
			String displayName = null;
			if (displayNameMatcher.matches()) {
				// We have a <Field Name> entry that should be used as a new
				// column display name
				displayName = displayNameMatcher.group(2);
				trimmedColumn = trimmedColumn.replace(displayNameMatcher.group(1), "");
			}

			// Fetch out and modifiers that should be egistered for the field
			Set<String> modifiers = new HashSet<String>();
			Matcher modifierMatcher = Pattern.compile("(\\[([^\\[\\]]+)\\])").matcher(trimmedColumn);
			while (modifierMatcher.find()) {
				// Add the modifier to the set
				modifiers.add(modifierMatcher.group(2).toUpperCase().trim());
				// Remove the modifier piece from the string, leaving only the
				// field name behind
				trimmedColumn = trimmedColumn.replace(modifierMatcher.group(1), "");
			}

			String fieldName = trimmedColumn.trim();

			if (!getDefinitions(dataType).isFieldExist(fieldName)) {
				throw new WorkflowException(
						"Field '" + fieldName + "' does not exist on data type '" + dataType + "'!");
			}

			// Once RecordId has been seen, later fields cannot reset the flag.
			if (!recIdAdded) {
				// Determine if we have record id already added, in case someone
				// specifies it for us
				recIdAdded = "RecordId".equalsIgnoreCase(fieldName);
			}

			// Create a temporary column
			TemporaryTableColumnDefinition tempField = new TemporaryTableColumnDefinition(dataType, count, fieldName);

			tempField.setDisplayName(StringUtils.isBlank(displayName) ? null : displayName);

			tempField.setRequired(modifiers.contains("R"));

			// Set editable, and if we have a required field, ensure editable is
			// true
			tempField.setEditable(tempField.required || modifiers.contains("E"));

			tempField.setSortBy(modifiers.contains("S"));

			tempField.setVisible(!modifiers.contains("H"));

			// H wins over R and E, because a hidden column can be neither required nor edited.
			if (!tempField.visible) {
				// Always sett editable and required to false when we're not
				// displaying this column
				tempField.setRequired(false);
				tempField.setEditable(false);
			}

			thisColumns.add(tempField);
		}

		// Every entry carries a RecordId column, and row matching in execute relies on it.
		if (!recIdAdded) {
			// We should always get record id by default
			TemporaryTableColumnDefinition tempField = new TemporaryTableColumnDefinition(dataType, count, "RecordId");
			tempField.setVisible(false);
			thisColumns.add(tempField);
		}

		return thisColumns;
	}

	/**
	 * Contains an ENUM definition defining how two records are related
	 */
	private enum HierarchyPointer {
		PARENT("<-"), CHILD("->"), ANCESTOR("<="), DESCENDANT("=>");

		private String pointer;

		HierarchyPointer(String pointer) {
			this.pointer = pointer;
		}

		public static HierarchyPointer getHierarchyPointer(String pointer) {
			for (HierarchyPointer hierarchyPointer : HierarchyPointer.values()) {
				if (StringUtils.equals(pointer, hierarchyPointer.getPointer())) {
					return hierarchyPointer;
				}
			}
			return null;
		}

		private String getPointer() {
			return pointer;
		}
	}

	/**
	 * Track the columns of a task value entry together with the chain of data
	 * types and pointers leading to them from the source data type
	 */
	private class ColumnsAndHierarchy {
		List<TemporaryTableColumnDefinition> columns = new ArrayList<TemporaryTableColumnDefinition>();

		List<String> dataTypes = new ArrayList<String>();

		List<HierarchyPointer> pointers = new ArrayList<HierarchyPointer>();
	}
}
