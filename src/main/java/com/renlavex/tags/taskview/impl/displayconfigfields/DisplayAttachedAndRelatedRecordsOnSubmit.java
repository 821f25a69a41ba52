package com.renlavex.tags.taskview.impl.displayconfigfields;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapioutils.shared.utilities.selectionlist.PopulateDropList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the custom plugin for the "DisplayAttachedAndRelated Records Submit" tag.
 *
 */
public class DisplayAttachedAndRelatedRecordsOnSubmit extends DisplayAttachedAndRelatedRecordsBase {
	/** Constructor. */
	public DisplayAttachedAndRelatedRecordsOnSubmit() {
		setTemporaryDataTypeTaskSubmit(true);
	}

	/**
	 * The user object must be an ArrayList whose element 0 is the DataFieldDefinitions and element
	 * 1 the row maps; any other shape throws before anything is stored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected PluginResult execute() throws Throwable {				
		//It is assumed that the first parameter is the DataFieldDefinitions and the second 
		// is the records of type List<Map<String, Object>>
		DataFieldDefinitions fieldDefinitions = (DataFieldDefinitions) ((ArrayList<Object>) this.userObject).get(0);
		// Keyed by the compound column name "Type:n:Field", which is how editability is looked up
		// just before fields are set.
		Map<String, DataFieldDefinition> columnNameToFieldDef = new HashMap<>();
		for (DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
			columnNameToFieldDef.put(fieldDef.dataFieldName, fieldDef);
		}
		List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) ((ArrayList<Object>) this.userObject).get(1);

		//Assemble the maps containing the data to update the records.
		Map<String, Map<Long, Map<String, Object>>> dataTypeToUpdates = new HashMap<>();
		// Keyed by "recordId:field", so string values for the same record field are merged across
		// rows instead of the last row winning.
		Map<String, String> recIdToUpdatedFields = new HashMap<>();
		Set<String> skippedColumns = new HashSet<>();
		Set<String> skippedDataTypes = new HashSet<>();
		for (Map<String, Object> fieldMap : fieldMaps) {
			Map<String, Map<String, Object>> dataTypeToFields = new HashMap<>();
			// Look for any changed data fields in this record map
			for (String key : fieldMap.keySet()) {
				// Skip any columns that have been reported to be malformatted previously
				if (skippedColumns.contains(key)) {
					continue;
				}
				
				// Skip hidden columns and columns that have not been changed
				if (!key.endsWith("_HIDDEN_") && (key.endsWith("RecordId") || compareObjects(fieldMap.get(key), fieldMap.get(key + "_HIDDEN_")) != 0)) {
					// Column keys must be "Type:n:Field", for example "Sample:2:Volume" gives type
					// "Sample", key "Sample:2" and field "Volume".
					String[] dataTypeAndField = key.split("\\:");
					// Skip the column if the string is not formatted correctly
					if (dataTypeAndField.length != 3) {
						// Remembered so that later rows skip the bad column without logging it
						// again.
						skippedColumns.add(key);
						managerContext.getPluginLogger().logError("Unable to update record for column '" + key + "' because it is not in the correct format.");
						continue;
					}
					String dataType = dataTypeAndField[0];
					String numId = dataTypeAndField[1];
					String field = dataTypeAndField[2];
					Object value = fieldMap.get(key);
	
					// Store the new value and recordid in the map
					String dataTypeKey = dataType + ":" + numId;
					Long recId = (Long) fieldMap.get(dataTypeKey + ":RecordId");
					
					// Skip this dataTypeKey if it has been previously reported
					if (skippedDataTypes.contains(dataTypeKey)) {
						continue;
					}
					
					// Make sure the data type key has a field map
					if (!dataTypeToFields.containsKey(dataTypeKey)) {
						dataTypeToFields.put(dataTypeKey, new HashMap<String, Object>());
					}
					
					//Check if the value is an enum field type.
					DataFieldDefinition fieldDef = getDefinitions(dataType).getDefinition(field);
					// Field type 2 is handled as an enum. The display string is replaced by its
					// short index in the definition's values, and an unmatched string becomes
					// null.
					if (2 == fieldDef.dataFieldType) {
						String[] enumValues = ((EnumFieldDefinition) fieldDef).values; 
						//Search for index
						boolean foundMatch = false;
						for (short index = 0; index < enumValues.length; index++) {
							String enumVal = enumValues[index];
							if (StringUtils.equals(enumVal, (String) value)) {
								//Replace the string value in enum with the corresponding index.
								value = index;
								foundMatch = true;
								break;
							}
						}
						if (!foundMatch) {
							value = null;
						}						
					//Check for multi-select lists and remove duplicate data across records.
					} else if (getDefinitions(dataType).isStringField(field) && StringUtils.isNotBlank((String) value)) {
						// The latest merged value for this record and field is kept as the base
						// that later rows merge into.
						if (!recIdToUpdatedFields.containsKey(recId + ":" + field)){
							recIdToUpdatedFields.put(recId + ":" + field, (String) value);
						} else {
							String currentValue = recIdToUpdatedFields.get(recId + ":" + field);
							// Do not process data that is the same.
							if (StringUtils.equals(currentValue, (String) value)) {
								// This skips only this column, so an identical repeat adds nothing
								// to the field map.
								continue;
							}
							// Merging splits on commas, ignoring the spaces around them. With
							// current "A, B" and value "B,C" the result is "A,B,C", keeping the
							// first-seen order.
							List<String> splitVal = new ArrayList<String>(Arrays.asList(((String) value).split("\\s*,\\s*")));
							List<String> splitCurrentVal = new ArrayList<String>(Arrays.asList((currentValue).split("\\s*,\\s*")));
					        splitVal.removeAll(splitCurrentVal);
							//Join the values not in the original string.
					        if(!splitVal.isEmpty()) {
					        	splitCurrentVal.addAll(splitVal);
					        }
					        value = StringUtils.join(splitCurrentVal, ",");
					        recIdToUpdatedFields.put(recId + ":" + field, (String) value);
						}
					}
					dataTypeToFields.get(dataTypeKey).put(field, value);
				}
			}
			// If nothing was changed in this map, continue to the next
			if (dataTypeToFields.isEmpty()) {
				continue;
			}

			// Process the data fields to set to the records
			for (String dataTypeKey : dataTypeToFields.keySet()) {
				// Skip this dataTypeKey if it has been previously reported
				if (skippedDataTypes.contains(dataTypeKey)) {
					continue;
				}

				// Get the recordId value
				Long recId = (Long) dataTypeToFields.get(dataTypeKey).get("RecordId");
				
				// Remove the dataTypeKey if the recordId is null
				if (recId == null) {
					managerContext.getPluginLogger().logError("Unable to update records of type '" + dataTypeKey.split("\\:")[0] + "' because none of the columns specify its Record ID value.");
					skippedDataTypes.add(dataTypeKey);
					continue;
				}
				
				// Make sure the data type key exists in the maps
				if (!dataTypeToUpdates.containsKey(dataTypeKey)) {
					dataTypeToUpdates.put(dataTypeKey, new HashMap<Long,Map<String,Object>>());
				}
				
				// A copy, so removing RecordId does not alter this row's map.
				Map<String, Object> fieldsToSet = new HashMap<String, Object>(dataTypeToFields.get(dataTypeKey));
				
				// Remove the RecordId column from the list
				fieldsToSet.remove("RecordId");
				
				// If this recordId has already been processed, keep the earlier non-blank values
				if (dataTypeToUpdates.get(dataTypeKey).containsKey(recId)) {
					Map<String, Object> prevSetFields = dataTypeToUpdates.get(dataTypeKey).get(recId);
					Set<String> allFields = new HashSet<>(prevSetFields.keySet());
					allFields.addAll(fieldsToSet.keySet());
					for (String fieldName : allFields) {
						if ((fieldsToSet.get(fieldName) == null || StringUtils.isBlank(fieldsToSet.get(fieldName).toString()))
								&& prevSetFields.get(fieldName) != null && StringUtils.isNotBlank(prevSetFields.get(fieldName).toString())) {
							fieldsToSet.put(fieldName, prevSetFields.get(fieldName));
						}
					}
				}
				
				// Rows that only carried the RecordId add no update entry.
				if (!fieldsToSet.isEmpty()) {
					dataTypeToUpdates.get(dataTypeKey).put(recId, fieldsToSet);
				}
			}
		}
		
		if (dataTypeToUpdates.isEmpty()) {
			return new PluginResult(true);
		}
		
		// Need to get all the records of a given type and then savepoint each record
		for (String dataTypeKey : dataTypeToUpdates.keySet()) {
			String justDataType = dataTypeKey.split("\\:")[0];
			CustomReport report = this.reportMan.addAllDataFields(justDataType, new CustomReport());
			// The term selects every queued record id of this type in one report, as a brace list
			// such as "{12,15}".
			report.addTerm(justDataType, "RecordId", 2, "{" + StringUtils.join(dataTypeToUpdates.get(dataTypeKey).keySet(), ",")  + "}");
			List<DataRecord> recordsToUpdate = this.reportMan.runReport(this.user, report);
			if (recordsToUpdate.isEmpty()) {
				continue;
			}
			
			// Load the records into RecordModels and create a map of the recordIds to RecordModels
			List<RecordModel> recordModelsToUpdate = this.instanceMan.addExistingRecords(recordsToUpdate);
			Map<Long, RecordModel> recIdToRecordModel = new HashMap<Long, RecordModel>();
			for (RecordModel record : recordModelsToUpdate) {
				recIdToRecordModel.put(record.getRecordId(), record);
			}
			
			// Set the fields in each record
			for (Long recId : dataTypeToUpdates.get(dataTypeKey).keySet()) {
				Map<String,Object> fieldMap = dataTypeToUpdates.get(dataTypeKey).get(recId);
				RecordModel record = recIdToRecordModel.get(recId);
				for (String field : fieldMap.keySet()) {
					// Check if the field is editable before setting the field
					if (columnNameToFieldDef.get(dataTypeKey + ":" + field).editable) {
						record.setField(field, fieldMap.get(field));
					}					
				}
			}
		}
		// All updates are stored in one call after every type has been processed.
		this.transacMan.storeChanges();
		PopulateDropList.unregisterListImplementations(managerContext);
		return new PluginResult(true);
	}
	
	/** Compare two objects. */
	public static int compareObjects(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return 0;
			}
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		String o1_txt = o1.toString();
		String o2_txt = o2.toString();
		try {
			double o1_dbl = Double.parseDouble(o1_txt);
			double o2_dbl = Double.parseDouble(o2_txt);
			return Double.compare(o1_dbl, o2_dbl);
		} catch (Throwable e) {
			// Any string that Long.parseLong accepts also parses as a double, so this branch never
			// returns a result and the flow falls through to the string comparison.
			try {
				long o1_long = Long.parseLong(o1_txt);
				long o2_long = Long.parseLong(o2_txt);
				return Long.compare(o1_long, o2_long);
			} catch (Throwable e1) {}
			return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(o1_txt, o2_txt);
		}
	}
}
