/*
 * Shows a yes/no dialog when a workflow task carrying the reminder tag is entered or submitted.
 * shouldRun checks whether the active task's options contain the entry or submit key, depending on
 * the mode set on the plugin, and caches that option's value in a field. run then parses the
 * header and body from the cached value, so it relies on shouldRun having been called first. The
 * user's answer becomes the plugin result.
 */
package com.renlavex.plugin.workflows.reminder;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.DisplayYesNoReminderTag;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for DisplayYesNoReminder plugins. DO NOT DEPLOY THIS CLASS!!
 */
public class DisplayYesNoReminderBase extends DefaultGenericPlugin {
	/**
	 * Written by shouldRun and read by run; stays null until shouldRun reaches one of the two mode
	 * branches.
	 */
	private String taskOptionValue;

	@Override
	protected boolean shouldRun() throws Exception {

		// Entry is tested before submit, so if both flags were set, only the entry key would be
		// consulted.
		if (isTaskEntry()) {

			Boolean isValidTask = TagUtilities.isTaskKeyInTask(
					DisplayYesNoReminderTag.DISPLAY_YES_NO_REMINDER_ENTRY, activeTask.getTask()
							.getTaskOptions());
			taskOptionValue = TagUtilities
					.getTaskOptionValue(DisplayYesNoReminderTag.DISPLAY_YES_NO_REMINDER_ENTRY,
							activeTask.getTask().getTaskOptions());
			return isValidTask;
		} else if (isTaskSubmit()) {

			Boolean isValidTask = TagUtilities.isTaskKeyInTask(
					DisplayYesNoReminderTag.DISPLAY_YES_NO_REMINDER_SUBMIT, activeTask.getTask()
							.getTaskOptions());
			taskOptionValue = TagUtilities
					.getTaskOptionValue(DisplayYesNoReminderTag.DISPLAY_YES_NO_REMINDER_SUBMIT,
							activeTask.getTask().getTaskOptions());
			return isValidTask;
		} else {
			return false;
		}
	}

	@Override
	public PluginResult run() throws Exception {
		if (StringUtils.isBlank(taskOptionValue)) {
			throw new WorkflowException(
					StringUtil
							.formatDisplayMessage(
									"For the DISPLAY YES NO REMINDER tag, the task option value cannot be empty.",
									70));
		}
		String header = "";
		String message = "";
		Boolean dialogResult = false;

		Matcher m = DisplayYesNoReminderTag.REMINDER_BODY.getRegex().matcher(
				taskOptionValue);
		// Every match overwrites the previous one, so if the body pattern appears twice, the last
		// match is used.
		while (m.find()) {
			message = m.group(1);
		}
		Matcher headerMatcher = DisplayYesNoReminderTag.REMINDER_HEADER
				.getRegex().matcher(taskOptionValue);
		while (headerMatcher.find()) {
			header = headerMatcher.group(1);

		}
		// A missing header falls back to a default title, while a missing body is rejected below.
		if (header.isEmpty()) {
			header = "Reminder";
		}
		if (message.isEmpty()) {
			throw new WorkflowException(
					StringUtil
							.formatDisplayMessage(
									"For the DISPLAY YES NO REMINDER tag, the task option value for Body needs to be formatted as BODY"
											+ " [Some value]. "
											+ "This"
											+ "value cannot be left empty or cannot be in any other format",
									70));
		}

		// Yes becomes a true result and No becomes false.
		dialogResult = clientCallback.showYesNoDialog(header, message);
		if (dialogResult) {
			return new PluginResult(true);
		} else {
			return new PluginResult(false);

		}
	}

}
