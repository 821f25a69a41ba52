/*
 * Describes a workflow-builder tag that offers three tracking task keys, all handled by the
 * EditProtocolsBase plugin. The builder reads the tag's name, help text, category and plugin from
 * the getters, and its HTML help from a classpath resource. Each key is set up by the static block
 * just after it, when the class loads. All three keys are allowed only on DATA_COLLECTION tasks,
 * in any task set type.
 */
package com.renlavex.tags.consumable;

import com.renlavex.plugin.workflows.protocols.EditProtocolsBase;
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

public class QCConsumableTrackingTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "QC Consumable Tracking";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Track consumables throughout quality control usage.";
	}

	@Override
	public String getCategory() {
		return "Materials Management";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(EditProtocolsBase.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// If loading fails, the exception is dropped and the method falls through to the
			// placeholder text, so callers always get a non-null string.
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/plugin/tags/materialsmanagement/doc/QCConsumableTrackingTag.html"));
		} catch (Exception e) {
		}

		return "<b>NOT IMPLEMENTED</b>";
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		// The list follows the order of the field declarations below, and all three keys point to
		// the same single plugin.
		return Arrays.asList(QC_CONSUMABLE_TRACKING, QC_REAGENT_TRACKING, INSTRUMENT_CONSUMABLE_TRACKING);
	}

	/**
	 * This pattern has no whitespace classes, so it only covers the three words with exactly one
	 * space between them. The text argument repeats the words as written.
	 */
	public static final TaskKey QC_CONSUMABLE_TRACKING = new TaskKey(
			Pattern.compile("QC CONSUMABLE TRACKING"), "QC CONSUMABLE TRACKING");
	static {
		// Static blocks run in the order they appear, so each key is set up after its own field is
		// assigned.
		QC_CONSUMABLE_TRACKING.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
	}

	public static final TaskKey QC_REAGENT_TRACKING = new TaskKey(Pattern.compile("QC REAGENT TRACKING"),
			"QC REAGENT TRACKING");
	static {
		QC_REAGENT_TRACKING.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
	}

	/**
	 * This key follows the same setup as the two QC keys: a literal single-spaced pattern, and
	 * allowed only on DATA_COLLECTION tasks.
	 */
	public static final TaskKey INSTRUMENT_CONSUMABLE_TRACKING = new TaskKey(
			Pattern.compile("INSTRUMENT CONSUMABLE TRACKING"), "INSTRUMENT CONSUMABLE TRACKING");
	static {
		INSTRUMENT_CONSUMABLE_TRACKING.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
	}

}
