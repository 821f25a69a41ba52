/*
 * Describes the Time Check tag: a TIME CHECK task key served by the TimeAutoSetEntry and
 * TimeCheckOnSubmit plugins, two values that may follow that key, and three field tags that mark
 * the fields involved. Static blocks run in textual order, so each key is built before its task
 * types and values are attached. Documentation comes from a bundled HTML resource and falls back
 * to a placeholder on any failure.
 */
package com.renlavex.tags.fieldvalidation;

import com.renlavex.plugin.workflows.TimeAutoSetEntry;
import com.renlavex.plugin.workflows.TimeCheckOnSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class TimeCheckTag extends AbstractTag {

	@Override
	public String getTagName () {
		return "Time Check";
	}
	
	@Override
	public String getWorkflowBuilderHelpText () {
		return "This tag indicates that all of the fields marked with a \"{@link #TIME}\" "
				+ "field tag must have a time format that corresponds to military time: "
				+ "HH:MM where the HH may be a value of 0 - 24 and the MM can be in a space "
				+ "of 0 - 59.";
	}
	
	@Override
	public String getCategory () {
		return "Field Validation";
	}
	
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
			 
			TimeAutoSetEntry.class.getCanonicalName(), 
			TimeCheckOnSubmit.class.getCanonicalName()
			 
			);
	}

	@Override
	public String getTagDocumentation () {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/fieldvalidation/doc/TimeCheckTag.html"));
		} catch(Exception ex) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions () {
		return Arrays.asList(TIME_CHECK);
	}
	
	@Override
	public List<FieldTag> getFieldTags () {
		// The TIME pattern puts the format in group 1 for the ": x" and "= x" forms and in group 2
		// for "(x)". For example, "<!-- TIME (HH:mm) -->" gives group 2 "HH:mm", "<!-- TIME :
		// HH:mm -->" gives group 1 "HH:mm " with a trailing space, and a bare "<!-- TIME -->"
		// matches with both groups null.
		return Arrays.asList(TIME, AUTO_SET_LOCAL_TIME, AUTO_FORMAT_TIME);
	}
	
	// Task Keys
	public static final TaskKey TIME_CHECK = new TaskKey(
		Pattern.compile("TIME CHECK"),
		new String[] {
			"TIME CHECK"
		}
	)
	;
	static {
		// The key text must be exactly "TIME CHECK" with one space, and it is registered for
		// action and plugin tasks in every task set.
		TIME_CHECK.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.ACTION,
			TaskType.PLUGIN
		));
	}
	
	// Tag Values
	public static final TagValue TIME_FORMAT = new TagValue(
		Pattern.compile("(?:[Hh]{2}:mm(?::ss)?|[0-2][0-9]:[0-5][0-9](:[0-5][0-9])?)"),
		new String[] {
			"HH:mm",
			"HH:mm:ss",
			"hh:mm",
			"hh:mm:ss"
		}
	)
	;
	public static final TagValue MILITARY_TIME = new TagValue(
		Pattern.compile("MILITARY"),
		new String[] {
			"MILITARY"
		}
	)
	;
	static{
		// TIME_FORMAT accepts either a letter pattern such as "hh:mm" or "HH:mm:ss", or a literal
		// clock value such as "07:30" or "23:15:45", and it captures only the seconds of a literal
		// value. This block must stay below both declarations, because naming them earlier is an
		// illegal forward reference.
		TIME_CHECK.addTagValues(Arrays.asList(
			TIME_FORMAT,
			MILITARY_TIME
		));
	}
	
	// Field Tags
	public static final FieldTag TIME = new FieldTag(
		Pattern.compile(".*<!-- TIME (?:[:=] (.+?)|\\((.+?)\\) )?-->.*", Pattern.DOTALL),
		Arrays.asList(
			(short)4, 
			(short)0, 
			(short)5, 
			(short)1, 
			(short)10, 
			(short)13, 
			(short)6, 
			(short)3, 
			(short)8, 
			(short)7, 
			(short)9
		),
		new String[] {
			"<!-- TIME (hh:mm) -->",
			"<!-- TIME (HH:mm) -->",
			"<!-- TIME (hh:mm:ss) -->",
			"<!-- TIME : hh:mm -->",
			"<!-- TIME : HH:mm -->",
			"<!-- TIME : hh:mm:ss -->",
			"<!-- TIME = hh:mm -->",
			"<!-- TIME = HH:mm -->",
			"<!-- TIME = hh:mm:ss -->"
		}
	)
	;
	/**
	 * The optional spaces let "<!--AUTO SET LOCAL TIME-->" match as well, while AUTO_FORMAT_TIME
	 * below needs the exact spacing of its sample.
	 */
	public static final FieldTag AUTO_SET_LOCAL_TIME = new FieldTag(
		Pattern.compile(".*<!-- ?AUTO SET LOCAL TIME ?-->.*", Pattern.DOTALL),
		Arrays.asList(
			(short)4, 
			(short)0, 
			(short)5, 
			(short)1, 
			(short)10, 
			(short)13, 
			(short)6, 
			(short)3, 
			(short)8, 
			(short)7, 
			(short)9
		),
		new String[] {
			"<!-- AUTO SET LOCAL TIME -->"
		}
	)
	;
	public static final FieldTag AUTO_FORMAT_TIME = new FieldTag(
		Pattern.compile(".*<!-- AUTO FORMAT TIME -->.*", Pattern.DOTALL),
		Arrays.asList(
			(short)4, 
			(short)0, 
			(short)5, 
			(short)1, 
			(short)10, 
			(short)13, 
			(short)6, 
			(short)3, 
			(short)8, 
			(short)7, 
			(short)9
		),
		new String[] {
			"<!-- AUTO FORMAT TIME -->"
		}
	)
	;

}
