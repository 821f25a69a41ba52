/*
 * Task entry plugin that fills empty user fields on the active step's records with the current
 * user when a task is entered. shouldRun turns it on only for tasks not in status 2 whose long
 * description fully matches the TECHNICIAN pattern or which have a task option key matching
 * SET_TECHNICIAN. run walks the task's map from data type to field names and reads each field's
 * tag. It writes either a USER LIST formatted user string or the plain display name into blank
 * fields of matching records. All edits are saved together by one storeChanges call at the end.
 */
package com.renlavex.plugin.technician;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.TaskEntryPlugin;
import com.renlavex.api.plugin.invocation.context.TaskEntryContext;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.workflow.Task;
import com.renlavex.plugin.userlist.UserListTagHelper;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.tags.fieldsetting.SetTechnicianTag;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class SetTechnician extends ExemplarVeloxServerPlugin<TaskEntryContext> implements TaskEntryPlugin {
	@Override
	public String getDescription() {
		return "Set Technician Task Entry Plugin";
	}

	@Override
	public int getOrder() {
		return PluginOrder.LATE.getOrder();
	}

	@Override
	protected boolean shouldRun(TaskEntryContext ctx) throws Throwable {
		if (ctx.getActiveTask() == null)
			return false;
		// Without a task there is no long description or option map to inspect, so the plugin
		// stays off.
		Task task = ctx.getActiveTask().getTask();
		if (task == null)
			return false;
		// The long description must match the TECHNICIAN pattern as a whole (matches, not find);
		// when it does, the option keys are not checked.
		String taskLongDesc = task.getLongDesc();
		// status 2 is the closed task status
		if (StringUtils.isNotBlank(taskLongDesc) && SetTechnicianTag.TECHNICIAN.getRegex().matcher(taskLongDesc).matches())
			return ctx.getActiveTask().getStatus() != 2;

		Map<String, String> taskOptions = task.getTaskOptions();
		if (taskOptions == null || taskOptions.isEmpty())
			return false;

		// Only option keys are tested, each with a full match; option values play no part and the
		// first matching key decides.
		for (String key : taskOptions.keySet()) {
			if (SetTechnicianTag.SET_TECHNICIAN.getRegex().matcher(key).matches())
				return ctx.getActiveTask().getStatus() != 2;
		}
		return false;
	}
	
	@Override
	protected PluginResult run(TaskEntryContext ctx) throws Throwable {
		// Copied into a new list so the experiment can be added without altering the step's own
		// record list.
		List<RecordModel> recordList = new ArrayList<>(activeStep.getRecords());
		if (recordList.isEmpty()) {
			// When the step has no records, the experiment record is filled instead.
			recordList.add(activeProtocol.getExperiment());
			if (recordList.isEmpty()) {
				return new PluginResult(true);
			}
		}

		String username = user.getUsername();
		// Looked up once before the loops; a missing UserInfo throws here, before any field is
		// touched.
		UserInfo userInfo = getUserInfo(username);

		// A blank full name falls back to the username, e.g. a full name of two spaces trims to
		// empty and the username is written.
		String displayName = user.getFullName().trim();
		if (displayName.isEmpty()) {
			displayName = username;
		}

		Object tech;
		// Maps each data type name to the field names the task exposes to this user.
		Map<String, List<String>> dataFieldNameListMap = ctx.getActiveTask().getDataFieldNameListMap(user);
		for (String dataType : dataFieldNameListMap.keySet()) {
			DataTypeDefinition dtDef = dtMan.getDataTypeDefinition(dataType);
			Map<String, VeloxFieldDefinition<?>> dfDefMap = dtDef.getVeloxFieldDefinitionMapWithExtensions(user);
			for (String fieldName : dataFieldNameListMap.get(dataType)) {
				VeloxFieldDefinition<?> dataFieldDef = dfDefMap.get(fieldName);
				if (dataFieldDef == null)
					continue;
				String tag = dataFieldDef.getTag();

				if (StringUtils.isBlank(tag))
					continue;

				// USER LIST is tested first, with find, so a tag carrying both USER LIST and
				// TECHNICIAN markers gets the formatted user string.
				boolean hasUserListPattern = UserListDatafieldTag.USER_LIST.getRegex().matcher(tag).find();
				if (hasUserListPattern) {
					// The helper parses the tag's groups and display formats; its formats decide
					// the text written below.
					UserListTagHelper userListTag = new UserListTagHelper(getExemplarContext(), tag);
					if (userListTag.hasWitnessTag()) {
						continue; // We don't want to handle cases where this is a witness datafield.
					}

					for (RecordModel record : recordList) {
						// Type names are compared ignoring case, so records of other types in the
						// list are left alone.
						if (!dataType.equalsIgnoreCase(record.getDataTypeName()))
							continue;

						tech = record.getField(fieldName);
						// Only null or whitespace-only values are filled; an existing entry is
						// never overwritten.
						if (tech != null && !tech.toString().trim().isEmpty())
							continue;
						record.setField(fieldName, UserListTagHelper.UserDisplayArgs.applyFormat(userInfo, userListTag.getFormats()));
					}

				} else if (SetTechnicianTag.TECHNICIAN.getRegex().matcher(tag).find()) {
					for (RecordModel record : recordList) {
						if (!dataType.equalsIgnoreCase(record.getDataTypeName()))
							continue;

						tech = record.getField(fieldName);
						if (tech != null && !tech.toString().trim().isEmpty())
							continue;
						record.setField(fieldName, displayName);
					}
				}
			}
		}
		recMan.storeChanges();
		return new PluginResult();
	}

	private UserInfo getUserInfo(@NonNull String username) throws Throwable {
		UserInfo userInfo = dataMgmtServer.getVeloxUserManager(user).getUserInfo(user, username);
		if (userInfo == null) {
			throw new RuntimeException("No UserInfo found for username: " + username);
		}
		return userInfo;
	}
}
