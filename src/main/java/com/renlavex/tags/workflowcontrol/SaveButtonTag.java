/*
 * Describes a save-button tag to the tag framework. It defines one task key with one optional
 * value that asks for the task's submit plugins to run too, the plugin class that handles the
 * button, display text and a classpath HTML page with a fallback.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.SaveButton;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SaveButtonTag extends AbstractTag {

	//@formatter:off

	public static final TaskKey SAVE_BUTTON =
			new TaskKey(
					Pattern.compile(".*SAVE BUTTON.*"),
					new String[]{"SAVE BUTTON"});
	/**
	 * The pattern is case-sensitive and matches the phrase anywhere in a line. "Also Run Submit
	 * Plugins" matches, but "RUN SUBMIT PLUGINS" does not.
	 */
	public static final TagValue RUN_SUBMIT_PLUGINS =
			new TagValue(
					Pattern.compile(".*Run Submit Plugins.*"),
					new String[]{"Run Submit Plugins"});
	//@formatter:on

	static {
		// Attaches the optional value to the key. This must follow the field declarations, since
		// static initializers run in text order.
		SAVE_BUTTON.addTagValues(Arrays.asList(new com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue[]{RUN_SUBMIT_PLUGINS}));
	}

	@Override
	public String getTagName() {
		return "Save Button";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This button will save the data the is currently changed on the screen.  If the task option value Run Submit Plugins is listed, then the submit plugins from the task will also be ran when the button is clicked.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(new String[] {
				SaveButton.class.getCanonicalName()
		});
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(),
															   "com/renlavex/tags/workflowcontrol/doc/SaveButtonTag.html")
			);
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		// The key's pattern needs exactly one space in "SAVE BUTTON" but allows any surrounding
		// text on the same line.
		return Arrays.asList(new TaskKey[]{SAVE_BUTTON});
	}

}
