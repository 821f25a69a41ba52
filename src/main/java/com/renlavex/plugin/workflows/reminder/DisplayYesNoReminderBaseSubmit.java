package com.renlavex.plugin.workflows.reminder;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

/**
 * Base class to extend when creating a DisplayYesNoReminder plugin.
 */
public class DisplayYesNoReminderBaseSubmit extends
		DisplayYesNoReminderBase {
	public DisplayYesNoReminderBaseSubmit() {
		// Fires this reminder when the task is submitted, so it reads the submit tag key.
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}
}
