package com.renlavex.plugin.workflows.reminder;

import com.renlavex.sapioutils.shared.enums.PluginOrder;

/**
 * Base class to extend when creating a DisplayYesNoReminder plugin.
 */
public class DisplayYesNoReminderBaseEntry extends DisplayYesNoReminderBase {
	public DisplayYesNoReminderBaseEntry() {
		// Fires this reminder when the task is entered, so it reads the entry tag key.
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}
}
