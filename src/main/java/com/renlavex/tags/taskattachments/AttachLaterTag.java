/*
 * Declares a task-attachment tag whose three task options are regex TaskKeys tied to one plugin
 * class. Two static blocks run in text order when the class loads. The first marks every key valid
 * for TaskSetType.ALL with TaskType.ALL. The second attaches the shared KEY_TYPES_PATTERN tag
 * value to each key, so that field has to stay declared above the second block.
 */
package com.renlavex.tags.taskattachments;

import com.renlavex.plugin.workflows.attach.AttachLater;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class AttachLaterTag extends AbstractTag {

	/**
	 * Constructor for AttachLaterTag
	 */
	public AttachLaterTag() {
		super();
	}

	/**
	 * The name of the command
	 */
	public String getTagName() {
		return "Attach Later";
	}

	/**
	 * The description of the command
	 */
	public String getWorkflowBuilderHelpText() {
		return "Copy records from one task to subsequent tasks in the workflow.";
	}

	/**
	 * The category of the command
	 */
	public String getCategory() {
		return "Task Attachments";
	}

	/**
	 * The name of the plugins associated with this command
	 */
	public List<String> getPluginNames() {
		return Arrays.asList(AttachLater.class.getCanonicalName());
	}

	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/taskattachments/doc/AttachLaterTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(ATTACH_LATER, ATTACH_HERE, ATTACH_LATER_ENTRY_OR_SUBMIT);
	}

	/**
	 * Greedy group 1 takes everything after LATER, trailing spaces included, so 'ATTACH LATER
	 * Sample ON FIRST SUBMIT ONLY' yields 'Sample ON FIRST SUBMIT ONLY'. It also matches 'ATTACH
	 * LATER ON ENTRY Sample', giving 'ON ENTRY Sample' as group 1.
	 */
	@Deprecated
	public final static TaskKey ATTACH_LATER = new TaskKey(
			// Regex:
			Pattern.compile("^\\s*ATTACH\\s*LATER\\s*(.+)\\s*$", Pattern.DOTALL),

			// Example Values:
			new String[]{"ATTACH LATER {DataTypeName}", "ATTACH LATER Sample", "ATTACH LATER Plate", "ATTACH LATER Plate->Sample", "ATTACH LATER {DataTypeName} ON FIRST SUBMIT ONLY", "ATTACH LATER Sample ON FIRST SUBMIT ONLY", "ATTACH LATER Plate->Sample ON FIRST SUBMIT ONLY"});

	/**
	 * Same shape as ATTACH_LATER: group 1 is all text after HERE, and because \s* allows no space,
	 * 'ATTACHHERE' also matches.
	 */
	public final static TaskKey ATTACH_HERE = new TaskKey(
			// Regex:
			Pattern.compile("^\\s*ATTACH\\s*HERE\\s*(.+)\\s*$", Pattern.DOTALL),

			// Example Values:
			new String[]{"ATTACH HERE {DataTypeName}", "ATTACH HERE Sample", "ATTACH HERE Plate"});


	/**
	 * Group 1 is the optional position word and is null when left out, group 2 is ON ENTRY or ON
	 * SUBMIT, and group 3 is the rest. 'ATTACH LATER LATE ON ENTRY Sample' gives LATE, ON ENTRY
	 * and Sample, and 'ATTACH LATER ON ENTRYPlate->Sample' still matches because \s* allows no
	 * space.
	 */
	public final static TaskKey ATTACH_LATER_ENTRY_OR_SUBMIT = new TaskKey(
			// Regex:
			Pattern.compile("^\\s*ATTACH\\s*LATER\\s*((?:FIRST)|(?:EARLY)|(?:MIDDLE)|(?:LATE)|(?:LAST))?\\s*((?:ON\\s*ENTRY)|(?:ON\\s*SUBMIT))\\s*(.+)\\s*$", Pattern.DOTALL),

			// Example Values:
			new String[]{"ATTACH LATER LATE ON ENTRY {DataTypeName}", "ATTACH LATER ON ENTRY {DataTypeName}", "ATTACH LATER ON SUBMIT {DataTypeName}", "ATTACH LATER ON ENTRY Sample", "ATTACH LATER ON SUBMIT Sample", "ATTACH LATER ON ENTRY Plate", "ATTACH LATER ON ENTRYPlate->Sample", "ATTACH LATER ON ENTRY {DataTypeName} ON FIRST SUBMIT ONLY", "ATTACH LATER ON ENTRY Sample ON FIRST SUBMIT ONLY", "ATTACH LATER ON ENTRY Plate->Sample ON FIRST SUBMIT ONLY"});

	static {
		ATTACH_LATER.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
		ATTACH_HERE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
		ATTACH_LATER_ENTRY_OR_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
	}
	

	/**
	 * For 'Plate->Sample', group 1 is 'Plate', group 2 is the arrow '->' and group 3 is 'Sample'.
	 * For a bare 'Sample', the possessive \w++ cannot give back characters to let an arrow follow,
	 * so the arrow part is skipped and only group 3 is set.
	 */
	public final static TagValue KEY_TYPES_PATTERN = new TagValue(
			// Regex:
	    Pattern.compile("(?:(?:(\\w++)? ?((?:->)|(?:<-)))? ?(\\w+))+?", Pattern.DOTALL),

		// Example Values:
		new String[] {"{keyValue}", "{keyValue1}:{keyValue2}"});

	static{
		ATTACH_LATER.addTagValues(Arrays.asList(KEY_TYPES_PATTERN));
		ATTACH_HERE.addTagValues(Arrays.asList(KEY_TYPES_PATTERN));
		ATTACH_LATER_ENTRY_OR_SUBMIT.addTagValues(Arrays.asList(KEY_TYPES_PATTERN));
	}
}
