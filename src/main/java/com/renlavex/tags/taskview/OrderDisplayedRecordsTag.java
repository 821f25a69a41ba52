/*
 * Declares a task-view tag made of one task option and one field tag, tied to a single plugin
 * class. The option ORDER ... RECORDS BY TAGGED FIELD names either the displayed records or a
 * bracketed data type, and a static block limits it to ACTION and PLUGIN tasks. The field marker
 * FIELD FOR SORTING may be set on eleven short data-type codes.
 */
package com.renlavex.tags.taskview;

import com.renlavex.plugin.workflows.OrderDisplayedRecords;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class OrderDisplayedRecordsTag extends AbstractTag {

	/**
	 * Constructor for OrderDisplayedRecordsTag
	 */
	public OrderDisplayedRecordsTag() {
		super();
	}

	/**
	 * The name of the command
	 */
	public String getTagName() {
		return "Order Displayed Records";
	}

	/**
	 * The description of the command
	 */
	public String getWorkflowBuilderHelpText() {
		return "This tag is used to order the records displayed at the appropriate task by a comma delimited set of fields defined in the task option value. "
			+ "This tag requires a data type that is to be sorted to contain a Long field with a field tag of <!-- FIELD FOR SORTING -->. This field does not need to be visible. It does need to be set as a Sort By field on the associated data type.";
	}

	/**
	 * The category of the command
	 */
	public String getCategory() {
		return "Task View";
	}

	/**
	 * The name of the plugins associated with this command
	 */
	public List<String> getPluginNames() {
		return Arrays.asList(OrderDisplayedRecords.class.getCanonicalName());
	}

	public String getTagDocumentation() {
		try {
			// Any exception while reading the help page yields the placeholder markup instead of
			// propagating.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/taskview/doc/OrderDisplayedRecordsTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(ORDER_DISPLAYED_RECORDS);
	}

	public List<FieldTag> getFieldTags() {
		return Arrays.asList(RECORD_SORT_VALUES);
	}

	/**
	 * Group 1 is 'DISPLAYED' when that word is used, otherwise null. Group 2 is the bracket
	 * content without the brackets, so 'ORDER [Sample] RECORDS BY TAGGED FIELD' gives null and
	 * 'Sample'. Empty brackets or nested brackets do not match, since the class excludes both
	 * bracket characters and needs at least one character.
	 */
	public final static TaskKey ORDER_DISPLAYED_RECORDS = new TaskKey(
			// Regex:
			Pattern.compile("\\s*ORDER\\s+(?:(DISPLAYED)|(?:\\[([^\\[\\]]+)\\]))\\s+RECORDS\\s+BY\\s+TAGGED\\s+FIELD\\s*", Pattern.DOTALL),

			// Example Values:
			new String[]{"ORDER DISPLAYED RECORDS BY TAGGED FIELD", "ORDER [{DataTypeName}] RECORDS BY TAGGED FIELD", "ORDER [Sample] RECORDS BY TAGGED FIELD"});

	static {
		// Narrower than the attachment tags, which accept TaskType.ALL: only ACTION and PLUGIN
		// tasks are listed.
		ORDER_DISPLAYED_RECORDS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.PLUGIN));
	}
	
	/**
	 * The marker text is matched literally with single spaces, unlike the \s* spacing the
	 * selection-list field tags allow, though DOTALL still lets it sit anywhere in multi-line
	 * text.
	 */
	public final static FieldTag RECORD_SORT_VALUES = new FieldTag(
    		// Regex:
		    Pattern.compile(".*<!-- FIELD FOR SORTING -->.*", Pattern.DOTALL),

    		// Valid DataTypes:
    		Arrays.asList((short) 4,
    					  (short) 0,
    					  (short) 5,
    					  (short) 1,
    					  (short) 10,
    					  (short) 13,
    					  (short) 6,
    					  (short) 3,
    					  (short) 8,
    					  (short) 7,
    					  (short) 9),

    		// ExampleValues:
    		new String[] { "<!-- FIELD FOR SORTING -->" });

}
