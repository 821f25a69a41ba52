/*
 * Describes a workflow-builder tag that lets the DisplayAttachmentsButton plugin be attached to
 * tasks. The builder reads the name, help text, category and plugin names from the getters. It
 * gets the tag's HTML help from a classpath resource. getTaskOptions offers the one task key,
 * which the static block sets up when the class loads.
 */
package com.renlavex.tags.attachmentrecords;

import com.renlavex.plugin.workflows.DisplayAttachmentsButton;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class DisplayAttachmentsButtonTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Display Attachments Button";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag Displays a list of attachments by filename that are associated with the current task by way of the "
				+ "ActiveTaskId field on the attachment record. Any file attachment records in the system that have an "
				+ "ActiveTaskId that matches the current ActiveTask Id will populate the menu to be shown. The files need not "
				+ "be actually attached to the task.";
	}

	@Override
	public String getCategory() {
		return "Attachment Records";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(DisplayAttachmentsButton.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// Any exception from loading or reading the resource is swallowed, so a missing or
			// unreadable HTML file gives the placeholder below instead of an error.
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/attachmentrecords/doc/DisplayAttachmentsButtonTag.html"));
		} catch (Exception e) {
		}

		return "<b>NOT IMPLEMENTED</b>";
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(DISPLAY_ATTACHMENTS_BUTTON);
	}

	/**
	 * The pattern allows whitespace around and between the words, so "  DISPLAY   ATTACHMENTS
	 * BUTTON " fits it. The second argument holds the single-spaced form.
	 */
	public static final TaskKey DISPLAY_ATTACHMENTS_BUTTON = new TaskKey(
			Pattern.compile("\\s*DISPLAY\\s+ATTACHMENTS\\s+BUTTON\\s*"), "DISPLAY ATTACHMENTS BUTTON");
	static {
		// This runs right after the field above is set, and allows the key for every task set type
		// and for TaskType.ALL.
		DISPLAY_ATTACHMENTS_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}

}
