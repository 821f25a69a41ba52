/*
 * Describes the Export To Excel tag, which exposes four data-collection task keys served by the
 * three ExportDCtoExcel plugins: toolbar button, submit, entry and a plain form. Each key gets its
 * task types in its own static block, and later blocks attach values. The toolbar key receives a
 * free-form instrument value plus an instrument-type value, and each other key receives its own
 * instrument-type value. Java runs these blocks in textual order, so every key and value exists
 * before it is attached.
 */
package com.renlavex.tags.fileexport;

import com.renlavex.plugin.workflows.exportdctofile.ExportDCtoExcelButton;
import com.renlavex.plugin.workflows.exportdctofile.ExportDCtoExcelEntry;
import com.renlavex.plugin.workflows.exportdctofile.ExportDCtoExcelSubmit;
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

public class ExportToExcelTag extends AbstractTag {

	@Override
	public String getTagName () {
		return "Export To Excel";
	}
	
	@Override
	public String getWorkflowBuilderHelpText () {
		return "This tag is used to  provide a toolbar button on Data Collection task that the user can use to export the field values "
				+ "for the records on that task to an Excel workbook (.xls). The first row will contain the field display names as headers "
				+ "and the value for each record will be displayed on a separate row";
	}
	
	@Override
	public String getCategory () {
		return "File Export";
	}
	
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
			 
			ExportDCtoExcelButton.class.getCanonicalName(),
			 
			ExportDCtoExcelSubmit.class.getCanonicalName(),
			 
			ExportDCtoExcelEntry.class.getCanonicalName()
			 
			);
	}

	@Override
	public String getTagDocumentation () {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/fileexport/doc/ExportToExcelTag.html"));
		} catch(Exception ex) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions () {
		// The plain EXPORT TO EXCEL key text is a prefix of the other three. A pattern that must
		// match the whole text keeps them apart, but a substring search would also find it inside
		// "EXPORT TO EXCEL SUBMIT".
		return Arrays.asList(EXPORT_TO_EXCEL_TOOLBAR_BUTTON, EXPORT_TO_EXCEL_ON_SUBMIT, EXPORT_TO_EXCEL_ON_ENTRY, EXPORT_TO_EXCEL_TAG);
	}
	
	// Task Keys
	public static final TaskKey EXPORT_TO_EXCEL_TOOLBAR_BUTTON = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+TO\\s+EXCEL\\s+TOOLBAR\\s+BUTTON\\s*"),
		new String[] {
			"EXPORT TO EXCEL TOOLBAR BUTTON"
		}
	)
	;
	static {
		// Like the other three keys, the toolbar key's pattern allows any whitespace around and
		// between its words.
		EXPORT_TO_EXCEL_TOOLBAR_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	public static final TaskKey EXPORT_TO_EXCEL_ON_SUBMIT = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+TO\\s+EXCEL\\s+SUBMIT\\s*"),
		new String[] {
			"EXPORT TO EXCEL SUBMIT"
		}
	)
	;
	static {
		// This block, like the next two, adds task types to the key declared just above it.
		EXPORT_TO_EXCEL_ON_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	public static final TaskKey EXPORT_TO_EXCEL_ON_ENTRY = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+TO\\s+EXCEL\\s+ENTRY\\s*"),
		new String[] {
			"EXPORT TO EXCEL ENTRY"
		}
	)
	;
	static {
		EXPORT_TO_EXCEL_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	public static final TaskKey EXPORT_TO_EXCEL_TAG = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+TO\\s+EXCEL\\s*"),
		new String[] {
			"EXPORT TO EXCEL"
		}
	)
	;
	static {
		EXPORT_TO_EXCEL_TAG.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	
	// Tag Values
	public static final TagValue EXPORT_TO_EXCEL_ON_ENTRY_TAG_VALUE = new TagValue(
		Pattern.compile(".*INSTRUMENT TYPE SPECIFIED ON EXPERIMENT\\s*\\((.+)\\).*"),
		new String[] {
			"INSTRUMENT TYPE SPECIFIED ON EXPERIMENT"
		}
	)
	;
	/**
	 * The four instrument-type values share one pattern without DOTALL. Its greedy group reaches
	 * the last closing parenthesis on the line, so "INSTRUMENT TYPE SPECIFIED ON EXPERIMENT (Plate
	 * Reader)" yields "Plate Reader". Text with no parenthesised part, like the listed sample,
	 * does not match.
	 */
	public static final TagValue EXPORT_TO_EXCEL_TASK_VALUE = new TagValue(
		Pattern.compile(".*INSTRUMENT TYPE SPECIFIED ON EXPERIMENT\\s*\\((.+)\\).*"),
		new String[] {
			"INSTRUMENT TYPE SPECIFIED ON EXPERIMENT"
		}
	)
	;
	public static final TagValue EXPORT_TO_EXCEL_TOOLBAR_BUTTON_TAG_VALUE = new TagValue(
		Pattern.compile(".*INSTRUMENT TYPE SPECIFIED ON EXPERIMENT\\s*\\((.+)\\).*"),
		new String[] {
			"INSTRUMENT TYPE SPECIFIED ON EXPERIMENT"
		}
	)
	;
	public static final TagValue EXPORT_TO_EXCEL_ON_SUBMIT_TAG_VALUE = new TagValue(
		Pattern.compile(".*INSTRUMENT TYPE SPECIFIED ON EXPERIMENT\\s*\\((.+)\\).*"),
		new String[] {
			"INSTRUMENT TYPE SPECIFIED ON EXPERIMENT"
		}
	)
	;
	public static final TagValue INSTRUMENT = new TagValue(
		Pattern.compile("(.+)"),
		new String[] {
			"{instrument}"
		}
	)
	;
	static{
		// The toolbar key is the only key given both INSTRUMENT, which matches any non-empty text,
		// and an instrument-type value.
		EXPORT_TO_EXCEL_TOOLBAR_BUTTON.addTagValues(Arrays.asList(
			INSTRUMENT,
			EXPORT_TO_EXCEL_TOOLBAR_BUTTON_TAG_VALUE
		));
	}
	static{
		EXPORT_TO_EXCEL_ON_SUBMIT.addTagValues(Arrays.asList(
			EXPORT_TO_EXCEL_ON_SUBMIT_TAG_VALUE
		));
	}
	static{
		EXPORT_TO_EXCEL_ON_ENTRY.addTagValues(Arrays.asList(
			EXPORT_TO_EXCEL_ON_ENTRY_TAG_VALUE
		));
	}
	static{
		// Each of the four instrument-type values is a separate object attached to exactly one
		// key, so editing one of these patterns changes the value of only that key.
		EXPORT_TO_EXCEL_TAG.addTagValues(Arrays.asList(
			EXPORT_TO_EXCEL_TASK_VALUE
		));
	}

}
