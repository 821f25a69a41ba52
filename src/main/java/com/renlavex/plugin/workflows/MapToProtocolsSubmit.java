package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.tags.experimentsandprotocols.MapToProtocolsTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Map the attached records' field values to their protocol records.
 * <p>
 * If only a single record is attached, all of its non-empty fields that exist on the
 * protocols are copied to every protocol record.
 * <p>
 * If multiple records are attached, each one is matched to a protocol record by a field
 * (SampleId, or the field named in the task option's value) and its fields are copied to that protocol.
 */

public class MapToProtocolsSubmit extends DefaultGenericPlugin
{
	/**
	 * withDataTypeName and dataTypeName are set only by shouldRun, which must run first; they
	 * override the protocol type derived from the experiment.
	 */
	private DataRecordUtilManager drum;
	private boolean withDataTypeName = false;
	private String keyToUseForTaskValue = "";
	private String dataTypeName = "";


	public MapToProtocolsSubmit()
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.LATE.getOrder());
	}


	@Override
	protected boolean shouldRun() throws Throwable
	{
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

		for (Map.Entry<String, String> taskOption : taskOptions.entrySet()) {
			String key = taskOption.getKey();

			Matcher matcher = MapToProtocolsTag.MAP_TO_PROTOCOLS.getRegex().matcher(key);
			// The first option key matching the tag is used. Group 1 marks the "with data type
			// name" form, which then needs a non-blank type name in group 2.
			if (StringUtils.isNotBlank(key) && matcher.matches()) {
				if (StringUtils.isNotBlank(matcher.group(1))) {
					if (!StringUtils.isNotBlank(matcher.group(2))) {
						logError("The data type name parameter is empty for the MAP TO PROTOCOLS WITH DATA TYPE NAME task option.");
						return false;
					}
					withDataTypeName = true;
					dataTypeName = matcher.group(2);
				}

				// The key is kept so that run can read this option's value later as the field to
				// match on.
				keyToUseForTaskValue = key;
				return true;
			}
		}

		return false;
	}


	/**
	 * If only one attached record, copy all fields to its protocol record.
	 * Otherwise, there must be a unique identifier for each attached record's protocols.
	 */
	@Override
	protected PluginResult run() throws Throwable
	{
		drum = new DataRecordUtilManager(managerContext);

		List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords(user);
		if (attachedRecords.isEmpty())
			return new PluginResult();

		if (attachedRecords.size() == 1)
			return mapOneRecordToProtocols(attachedRecords.get(0));

		return mapRecordsToProtocols(attachedRecords);
	}


	private PluginResult mapOneRecordToProtocols(DataRecord attachedRecord) throws Throwable
	{
		List<DataRecord> protocolRecords = getProtocolRecords();
		Map<String, Object> attachedRecordValues = attachedRecord.getFields(user);
		Map<String, Object> protocolFields = protocolRecords.get(0).getFields(user);

		// Find matching field values between the attached and protocol records
		Map<String, Object> protocolUpdateMap = new HashMap<>();

		for (String field : attachedRecordValues.keySet())
		{

			// Null or empty values and SampleId are skipped, so existing protocol values are never
			// cleared in single-record mode.
			if (attachedRecordValues.get(field) == null || (String.valueOf(attachedRecordValues.get(field)).isEmpty()) || !protocolFields.containsKey(field) || "SampleId".equals(field)) {
				continue;
			}

			protocolUpdateMap.put(field, attachedRecordValues.get(field));
		}

		//Set all of the attached record's mapped fields to each of the protocol records
		List<Map<String, Object>> protocolUpdateFields = Collections.nCopies(protocolRecords.size(), protocolUpdateMap);
		dataRecordManager.setFieldsForRecords(protocolRecords, protocolUpdateFields, user);

		return new PluginResult();
	}


	private PluginResult mapRecordsToProtocols(List<DataRecord> attachedRecords) throws Throwable
	{
		String fieldToMatchOn =  "SampleId";
		// The option value, trimmed, names the match field; a blank or absent value falls back to
		// SampleId.
		String taskOptionValue = (String) activeTask.getTask().getTaskOptions().get(keyToUseForTaskValue);

		if (taskOptionValue != null && !taskOptionValue.trim().isEmpty()) {
			fieldToMatchOn = taskOptionValue.trim();
		}

		List<DataRecord> protocolRecords = getProtocolRecords();
		Map<String, Object> protocolFields = protocolRecords.get(0).getFields(user);

		if (!protocolFields.containsKey(fieldToMatchOn)) {
			throw new WorkflowException("Field " + fieldToMatchOn + " is not defined on protocol records of type " + protocolRecords.get(0).getDataTypeName() + ".");
		}

		//Protocol records keyed by their value of the field to match on
		Map<String, DataRecordMapPair> sampleIdToProtocol = DataRecordMapPair.toMapFieldAndPair(fieldToMatchOn, protocolRecords, managerContext);

		// Match each attached record to its corresponding protocol
		List<Map<String, Object>> attachedRecordsValues = dataRecordManager.getFieldsForRecords(attachedRecords, user);

		List<Map<String, Object>> protocolUpdateValues = new ArrayList<>();
		// The list is rebuilt in attached-record order so that index i lines up with update map i.
		protocolRecords = new ArrayList<>();

		for (Map<String, Object> attachedValues : attachedRecordsValues)
		{
			Map<String, Object> protocolUpdateMap = new HashMap<>();
			protocolUpdateValues.add(protocolUpdateMap); //Map for corresponding protocol record

			if (!attachedValues.containsKey(fieldToMatchOn)) {
				throw new WorkflowException("Data record " + attachedRecords.get(0).getDataTypeName() + " does not have a field named " + fieldToMatchOn + " which is used in locating corresponding protocol records");
            }

			Object valueToMatchOn = attachedValues.get(fieldToMatchOn);

			if (valueToMatchOn == null) {
				throw new WorkflowException("Field " + fieldToMatchOn + ", used in locating a corresponding protocol record, has an unspecified value");
			}

			if (!sampleIdToProtocol.containsKey(valueToMatchOn)){
				throw new WorkflowException("Missing a protocol record with a field value of " + valueToMatchOn + " for a match on field " + fieldToMatchOn + ".");
			}

			protocolRecords.add(sampleIdToProtocol.get(valueToMatchOn).getDataRecord());

			for (String field :  attachedValues.keySet()) {
				// SampleId is never overwritten, even when it is not the match field.
				if (!protocolFields.containsKey(field) || "SampleId".equals(field)) {
					continue;
				}
				protocolUpdateMap.put(field, attachedValues.get(field));
			}

		}

		dataRecordManager.setFieldsForRecords(protocolRecords, protocolUpdateValues, user);

		return new PluginResult();
	}


	/**
	 * Locates the protocol records attached to a task, otherwise locate from an attached sample.
	 */
	private List<DataRecord> getProtocolRecords() throws Throwable
	{
		// A missing experiment is an error here because the protocol type name is derived from it
		// unless the option supplies one.
		DataRecord experiment = drum.getExperiment();
		if (experiment == null) {
			throw new WorkflowException("Failed to locate an experiment record corresponding to the current workflow.");
		}

		String protocolName = "";
		if (withDataTypeName)
			protocolName = dataTypeName;
		else
			protocolName = drum.renameExperimentToProtocol(experiment.getDataTypeName());

		List<DataRecord> protocolRecordList = activeTask.getAttachedDataRecords(protocolName, user);

		if (protocolRecordList == null || protocolRecordList.isEmpty()) {
			//No protocols attached, getting associated samples
			List<DataRecord> sampleRecordList = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
			if (sampleRecordList == null || sampleRecordList.isEmpty()) {
				throw new WorkflowException("Failed to locate protocol records.");
			}
			protocolRecordList = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getChildrenOfType(sampleRecordList, protocolName, user));
			// Null children are dropped so that callers can read get(0) from a list that is
			// non-empty.
			protocolRecordList = ListUtils.removeNullValues(protocolRecordList);
			if (protocolRecordList.isEmpty()) {
				throw new WorkflowException("Attached sample records are missing associated protocol records.");
			}
		}

		return protocolRecordList;
	}
}
