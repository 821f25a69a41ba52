/*
 * Describes the Export To CSV tag, which offers one data-collection task key backed by the
 * ExportDCtoCsvButton plugin and lets that key carry one free-form value. The key gets its task
 * types in one static block, and the value is attached in a later block after its declaration.
 */
package com.renlavex.tags.fileexport;

import com.renlavex.plugin.workflows.exportdctofile.ExportDCtoCsvButton;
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

public class ExportToCSVTag extends AbstractTag {

	@Override
	public String getTagName () {
		return "Export To CSV";
	}
	
	@Override
	public String getWorkflowBuilderHelpText () {
		return "This tag is used to  provide a toolbar button on Data Collection task that the user can use to export the field values "
				+ "for the records on that task to a Csv file (.csv). The first row will contain the field display names as headers "
				+ "and the value for each record will be displayed on a separate row.";
	}
	
	@Override
	public String getCategory () {
		return "File Export";
	}
	
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
			 
			ExportDCtoCsvButton.class.getCanonicalName()
			 
			);
	}

	@Override
	public String getTagDocumentation () {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/fileexport/doc/ExportToCSVTag.html"));
		} catch(Exception ex) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions () {
		// The key pattern allows any whitespace around and between its five words, and the key is
		// registered for data-collection tasks in every task set.
		return Arrays.asList(EXPORT_TO_CSV_TOOLBAR_BUTTON);
	}
	
	// Task Keys
	public static final TaskKey EXPORT_TO_CSV_TOOLBAR_BUTTON = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+TO\\s+CSV\\s+TOOLBAR\\s+BUTTON\\s*"),
		new String[] {
			"EXPORT TO CSV TOOLBAR BUTTON"
		}
	)
	;
	static {
		EXPORT_TO_CSV_TOOLBAR_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	
	// Tag Values
	public static final TagValue INSTRUMENT = new TagValue(
		Pattern.compile("(.+)"),
		new String[] {
			"{instrument}"
		}
	)
	;
	static{
		// INSTRUMENT's pattern "(.+)" matches any non-empty text and captures all of it, so "Plate
		// Reader" yields "Plate Reader". Without DOTALL it cannot cross a line terminator, and
		// "{instrument}" is only the sample text it lists.
		EXPORT_TO_CSV_TOOLBAR_BUTTON.addTagValues(Arrays.asList(
			INSTRUMENT
		));
	}

}
