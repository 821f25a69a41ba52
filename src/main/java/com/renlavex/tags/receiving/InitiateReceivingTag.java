/*
 * Declares the Initiate Receiving workflow tag. It gives a display name, help text, a category,
 * the plugin class it relies on, bundled HTML documentation and one task option key. The class's
 * static blocks set up the key: they record which task types are valid under each task set type
 * and attach one value marker. Every getter returns a constant or that static key, so the static
 * setup has already run by the time any of them is called.
 */
package com.renlavex.tags.receiving;

import com.renlavex.plugin.workflows.receiving.InitiateReceivingSubmit;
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

public class InitiateReceivingTag extends AbstractTag {
	@Override
	public String getTagName() {
		return "Initiate Receiving";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "It is meant for building a receiving workflow.  It denotes tasks where samples are first selected. It will take those samples and attach them to the later \"FINISH RECEIVING\" and \"RECEIVING STORAGE\" tasks.";
	}

	@Override
	public String getCategory() {
		return "Receiving";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(InitiateReceivingSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		// Reads the bundled HTML page through the resource loader. Any exception, such as a
		// missing resource, is caught and turned into a fixed placeholder, so a failed read never
		// reaches the caller.
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/receiving/doc/InitiateReceivingTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(INITIATE_RECEIVING);
	}

	/**
	 * Whitespace is allowed around the key and as any run between the two words, so "  INITIATE
	 * RECEIVING " fits the pattern as a whole string.
	 */
	public static final TaskKey INITIATE_RECEIVING = new TaskKey(Pattern.compile("\\s*INITIATE\\s+RECEIVING\\s*"), "INITIATE RECEIVING");
	static {
		// This block has to stay below the field declaration, because naming the field earlier is
		// an illegal forward reference. The ALL set type is limited to five task types, while END,
		// GATHER_DATA, START and STORAGE each accept TaskType.ALL.
		INITIATE_RECEIVING.addValidWfBldrTaskType(TaskSetType.ALL,
				EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.INPUT_SELECTION, TaskType.INFORMATION, TaskType.PLUGIN));
		INITIATE_RECEIVING.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.ALL));
		INITIATE_RECEIVING.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
		INITIATE_RECEIVING.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.ALL));
		INITIATE_RECEIVING.addValidWfBldrTaskType(TaskSetType.STORAGE, EnumSet.of(TaskType.ALL));
	}

	/**
	 * Without DOTALL, the dot does not cross line breaks, so both words must sit on one line of
	 * the value; "X DISABLE  OTHERS" fits.
	 */
	public static final TagValue DISABLE_OTHERS = new TagValue(Pattern.compile(".*DISABLE\\s+OTHERS.*"), "DISABLE OTHERS");

	static {
		INITIATE_RECEIVING.addTagValues(Arrays.asList(DISABLE_OTHERS));
	}
}
