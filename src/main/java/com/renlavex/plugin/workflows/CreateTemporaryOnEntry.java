/*
 * Creates temporary records from a task's attached records when the task is entered, if the task
 * options carry the create-temporary key. shouldRun caches the task options in a field that run
 * reads, so run needs shouldRun to be called first. run matches the option value against four
 * patterns in turn and maps each listed source type's attached records into the temporary type. It
 * then places the new records in a custom report or adds them as task attachments, and does
 * nothing when records of the temporary type are already attached.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ThrowAwayDataTypeManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.CreateTemporaryTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class CreateTemporaryOnEntry extends DefaultGenericPlugin {
	/**
	 * Filled by shouldRun and read by run; it stays null until shouldRun has been called.
	 */
	private Map<String, String> taskOptions;

	public CreateTemporaryOnEntry() {
		super();
		setTaskEntry(true);
		setOrder(PluginOrder.LATE.getOrder());
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean shouldRun() throws RemoteException {
		taskOptions  = activeTask.getTask().getTaskOptions();
		if (TagUtilities.isTaskKeyInTask(CreateTemporaryTag.CREATE_TEMPORARY, taskOptions)) {
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Exception {
		// The option key is resolved from the tag, and the value stored under it is the text that
		// every pattern below is matched against.
		String taskKey = TagUtilities.getTaskOptionKey(CreateTemporaryTag.CREATE_TEMPORARY, taskOptions);
		String taskValue = taskOptions.get(taskKey);
		
		Matcher matcher = CreateTemporaryTag.MAP_FROM_MATCH_ON.getRegex().matcher(taskValue);
		// MAP FROM ... MATCH ON matches every MATCH ON value, so a report named after MATCH ON is
		// read with the MATCH ON ... CUSTOM REPORT pattern.
		Matcher matchOnReport = matcher.matches() ? CreateTemporaryTag.MAP_FROM_MATCH_ON_CUSTOM_REPORT.getRegex().matcher(taskValue) : null;
		
		// Patterns are tried from most to least specific, and the first full match supplies the
		// groups read below. If none matches, the task is rejected with a WorkflowException.
		if (!matcher.matches()) {
			matcher = CreateTemporaryTag.MAP_FROM_MATCH_ON_CUSTOM_REPORT.getRegex().matcher(taskValue);
		}

		if (!matcher.matches()) {
			matcher = CreateTemporaryTag.MAP_FROM_CUSTOM_REPORT.getRegex().matcher(taskValue);
		}

		if (!matcher.matches()) {
			matcher = CreateTemporaryTag.MAP_FROM.getRegex().matcher(taskValue);
		}

		if (!matcher.matches()) {
			throw new WorkflowException("Found a " + taskKey + " tag on task " + activeTask.getTask().getTaskName() + " without a correctly defined MAP FROM or MAP FROM MATCH ON task option value.");
		}

		// In every accepted pattern, group 1 holds the temporary data type and group 2 holds the
		// source type list.
		String throwAwayType = matcher.group(1).trim();
		String sourceType = matcher.group(2).trim();
		// The report name is the last group of a custom report pattern; for the others the report name
		// stays null and records go to attachments.
		String customReportName = matchOnReport != null ? (matchOnReport.matches() ? matchOnReport.group(4) : null) : matcher.groupCount() == 3 ? matcher.group(3) : null;

		// Returning early when the temporary type is already attached stops a repeated entry into
		// the task from creating a second set.
		List<DataRecord> attachedThrowAwayRecordList = activeTask.getAttachedDataRecords(throwAwayType, user);
		if (!attachedThrowAwayRecordList.isEmpty()) {
			logDebug("Task " + activeTask.getTask().getTaskName() + " already contains records of type " + throwAwayType + ".");
			return new PluginResult();
		}
		
		List<DataRecordMapPair> temporaryRecsList = new ArrayList<DataRecordMapPair>();

		// Source types are colon-separated, so a value of "A: B" gives the lookups A and B after
		// trimming. Types with no attached records are skipped.
		String[] sourceTypes = sourceType.split(":");
		for (String type : sourceTypes) {
			List<DataRecord> typeRecordList = activeTask.getAttachedDataRecords(type.trim(), user);
			if (typeRecordList != null && !typeRecordList.isEmpty()) {
				// A new ThrowAwayDataTypeManager is created for each source type, and all the
				// pairs it returns are gathered into one list.
				temporaryRecsList.addAll(new ThrowAwayDataTypeManager(managerContext).throwawayCreatorAndFieldMapper(throwAwayType, typeRecordList, null));
			}
		}

		if (!temporaryRecsList.isEmpty()) {
			boolean recsAdded = false;
			if (customReportName != null && !customReportName.isEmpty()) {
				CustomReportManagerExtender reportManager = new CustomReportManagerExtender(dataMgmtServer.getCustomReportManager(user));
				// A report already on the task takes precedence, and the named report is fetched
				// only when the task has none.
				CustomReport report = activeTask.getCustomReport(user);
				if (report == null) {
					report = reportManager.getCustomReport(user, customReportName);
				}

				if (report != null) { 
					// The report is rewritten to hold the new records and set back on the task,
					// and recsAdded marks that the records need no attachment.
					report = reportManager.changeCustomReport(report, DataRecordMapPair.getDataRecordList(temporaryRecsList));
					activeTask.setCustomReport(report);
					recsAdded = true;
				}
			}

			// Attachments are the fallback when no report name was given or when neither report
			// was found.
			if (!recsAdded) {
				activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(DataRecordMapPair.getDataRecordList(temporaryRecsList)));
			}
		}

		return new PluginResult();
	}
}
