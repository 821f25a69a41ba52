/*
 * Declares a task-view tag served by the aliquot maker RetrieveData plugin. Its one task option
 * key, SHOW_PLATE_LAYOUT_VIEW, is allowed only on plugin tasks in aliquot task sets and carries
 * one tag value that describes field lists per tab. Documentation is read from the taskview doc
 * resource folder, with a placeholder returned on failure.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class ShowPlateLayoutViewTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Show Plate Layout View";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Show task defined data for the individual aliquots on the plate";
	}

	@Override
	public String getCategory() {
		return "Task View";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(RetrieveData.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/taskview/doc/ShowPlateLayoutViewTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(SHOW_PLATE_LAYOUT_VIEW);
	}

	/**
	 * \s+ requires at least one whitespace character between words, while \s* at both ends allows
	 * padding.
	 */
	public static final TaskKey SHOW_PLATE_LAYOUT_VIEW =
			new TaskKey(
					Pattern.compile("\\s*SHOW\\s+PLATE\\s+LAYOUT\\s+VIEW\\s*",  Pattern.DOTALL),
					new String[] {
						"SHOW PLATE LAYOUT VIEW"
					});

	static {
		// Only PLUGIN tasks are allowed here; the other aliquot keys in this package also allow
		// DATA_COLLECTION.
		SHOW_PLATE_LAYOUT_VIEW.addValidWfBldrTaskType(
				TaskSetType.ALIQUOT, 
				EnumSet.of(TaskType.PLUGIN));
	}
	
	/**
	 * The first character class covers word characters, whitespace, '-' and '>'. In "Tab Name 1 ->
	 * (DataField1, DataField2)" it consumes "Tab Name 1 -> ", and the parenthesized field list
	 * matches the second class of word characters, commas and whitespace.
	 */
	public static final TagValue SHOW_PLATE_LAYOUT_VIEW_TASK_OPTION =
			new TagValue(
					Pattern.compile("\\s*[\\w\\s\\-{1}\\>{1}]*\\s*\\([\\w+,?\\s]+\\)\\s*", Pattern.DOTALL),
					new String[] {
						"Tab Name 1 -> (DataField1, DataField2, DataField3, ...)",
						"(DataField1, DataField2, ...) | (DataField3, DataField4,...)",
					});

	static {
		// This is the only value attached to the key.
		SHOW_PLATE_LAYOUT_VIEW.addTagValues(Arrays.asList(SHOW_PLATE_LAYOUT_VIEW_TASK_OPTION));
	}
}
