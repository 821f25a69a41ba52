/*
 * On task submit, reads a value from a tagged field of the first attached task data record and
 * writes it as the PlateId of every attached Plate record. The data type that is queried defaults
 * to the task's own type and can be overridden through the task option value. It runs only when
 * the task carries the update-plate-ID option. It fails with a WorkflowException when there are no
 * records, no tagged field or no plates.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.UpdatePlateIdWithFieldValueTag;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the PlateId of every plate attached to the task to the value of the tagged field
 * on the first attached task data record.
 */
public class UpdatePlateIdWithFieldValueOnSubmit extends DefaultGenericPlugin {

	public UpdatePlateIdWithFieldValueOnSubmit(){
		setTaskSubmit(true);
		// One below MIDDLE places this plugin just ahead of the MIDDLE slot in plugin ordering.
		setOrder(PluginOrder.MIDDLE.getOrder() - 1);
	}
	
	@Override
	protected boolean shouldRun() throws Throwable {
		return TagUtilities.isTaskKeyInTask(UpdatePlateIdWithFieldValueTag.UPDATE_PLATE_ID_WITH_FIELD_VALUE, activeTask.getTask().getTaskOptions());
	}

	@Override
	protected PluginResult run() throws Throwable {
		String dataTypeName = activeTask.getDataTypeName();
		String taskOptionValue = TagUtilities.getTaskOptionValue(UpdatePlateIdWithFieldValueTag.UPDATE_PLATE_ID_WITH_FIELD_VALUE, activeTask.getTask().getTaskOptions());
		// A blank option value is matched as an empty string; when the DATA_TYPE_NAME pattern
		// matches, its first group replaces the task's own data type name.
		Matcher dataTypeMatcher = UpdatePlateIdWithFieldValueTag.DATA_TYPE_NAME.getRegex().matcher(StringUtils.isBlank(taskOptionValue) ? "" : taskOptionValue);
		if(dataTypeMatcher.matches())
			dataTypeName = dataTypeMatcher.group(1);
		
		List<DataRecord> attachedDataRecords = activeTask.getAttachedDataRecords(dataTypeName, user);
		if(attachedDataRecords.isEmpty())
			throw new WorkflowException("No data records found attached to this task");
		
		List<DataFieldDefinition> plateIdFields = new FieldDefinitions(dataTypeName, managerContext).getFieldsWithTag(new FieldTag[]{UpdatePlateIdWithFieldValueTag.UPDATE_PLATEID_WITH_FIELD_VALUE_FIELD_TAG});
		String plateId = "";
		if(plateIdFields.isEmpty()){
			// The error message names the tag by the first of its accepted spellings.
			String expectedFieldTag = (String) UpdatePlateIdWithFieldValueTag.UPDATE_PLATEID_WITH_FIELD_VALUE_FIELD_TAG.getPermutations().iterator().next();
			throw new WorkflowException("No field in task data record was found with tag " + expectedFieldTag);
		}
		else{
			// With several records or several tagged fields, only the first of each is read.
			plateId = (String) attachedDataRecords.get(0).getValue(plateIdFields.get(0).dataFieldName, user);
		}
		//set PlateId in the Plate
		List<DataRecord> attachedPlates = activeTask.getAttachedDataRecords("Plate", user);
		if(attachedPlates.isEmpty())
			throw new WorkflowException("No plates were found attached to this task");
		// Every attached plate receives the same value, however many plates there are.
		for(DataRecord plate: attachedPlates) {
			plate.setDataField("PlateId", plateId, user);
		}
		return new PluginResult(true);
	}

}
