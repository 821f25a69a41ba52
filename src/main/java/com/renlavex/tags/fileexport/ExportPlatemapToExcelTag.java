/*
 * Describes the Export Platemap To Excel tag, which binds one data-collection task key to the
 * ExportPlateMapSubmit plugin and attaches three optional values to that key. The values are
 * declared above the static block that registers them, since Java runs static initializers in
 * textual order.
 */
package com.renlavex.tags.fileexport;

import com.renlavex.plugin.workflows.ExportPlateMapSubmit;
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

public class ExportPlatemapToExcelTag extends AbstractTag {

	@Override
	public String getTagName () {
		return "Export Platemap To Excel";
	}
	
	@Override
	public String getWorkflowBuilderHelpText () {
		return "This tag runs late on submit. It will produce an excel file based on the attached plate. "
				+ "This excel file shows the platemapping for the wells and their id's. This will then "
				+ "attach the produced file to the experiment if it finds one (getExperiment()). Will produce one "
				+ "xls file per plate attached.";
	}
	
	@Override
	public String getCategory () {
		return "File Export";
	}
	
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
			 
			ExportPlateMapSubmit.class.getCanonicalName()
			 
			);
	}

	@Override
	public String getTagDocumentation () {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/fileexport/doc/ExportPlatemapToExcelTag.html"));
		} catch(Exception ex) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	@Override
	public List<TaskKey> getTaskOptions () {
		// The key pattern allows any run of whitespace around and between its words, so "EXPORT
		// PLATEMAP TO" followed by a line break and "EXCEL" matches like the single-spaced form;
		// it is registered only for data-collection tasks.
		return Arrays.asList(EXPORT_PLATEMAP_TO_EXCEL);
	}
	
	// Task Keys
	public static final TaskKey EXPORT_PLATEMAP_TO_EXCEL = new TaskKey(
		Pattern.compile("\\s*EXPORT\\s+PLATEMAP\\s+TO\\s+EXCEL\\s*", Pattern.DOTALL),
		new String[] {
			"EXPORT PLATEMAP TO EXCEL"
		}
	)
	;
	static {
		EXPORT_PLATEMAP_TO_EXCEL.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(
			TaskType.DATA_COLLECTION
		));
	}
	
	// Tag Values
	public static final TagValue PLATEWELL_384 = new TagValue(
		Pattern.compile("384", Pattern.DOTALL),
		new String[] {
			"384"
		}
	)
	;
	/**
	 * Group 1 stops at the first closing parenthesis, so "FIELDS TO SHOW (OtherSampleId, Volume)"
	 * yields "OtherSampleId, Volume". DOTALL lets the surrounding .* span lines, and at most one
	 * whitespace character may come before the parenthesis.
	 */
	public static final TagValue FIELDS_TO_SHOW = new TagValue(
		Pattern.compile(".*FIELDS TO SHOW\\s?\\((.+?)\\).*", Pattern.DOTALL),
		new String[] {
			"FIELDS TO SHOW (OtherSampleId)"
		}
	)
	;
	/**
	 * SINGLE_FILE, like the task key, allows extra whitespace around and between its two words,
	 * while PLATEWELL_384 is the bare literal 384.
	 */
	public static final TagValue SINGLE_FILE = new TagValue(
		Pattern.compile("\\s*SINGLE\\s+FILE\\s*", Pattern.DOTALL),
		new String[] {
			"SINGLE FILE"
		}
	)
	;
	static{
		EXPORT_PLATEMAP_TO_EXCEL.addTagValues(Arrays.asList(
			PLATEWELL_384,
			SINGLE_FILE,
			FIELDS_TO_SHOW
		));
	}

}
