/*
 * Declares the workflow tag that links the single task key SET UP DAUGHTER PLATE to the
 * SetUpDaughterPlateEntry plugin. The workflow builder reads its name, its Aliquoting category,
 * its help text and its HTML documentation from the getters. The static block limits the key to
 * data collection tasks of aliquot task sets.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.SetUpDaughterPlateEntry;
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

/**
 * Sets up the aliquots of a daughter plate on task entry: each aliquot keeps the well position of
 * its source sample.
 */
public class SetUpDaughterPlateTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Set Up Daughter Plate";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Compute and define aliquot values during the entry into a task that creates a daughter plate. Blank destination well position, row and column fields are filled from the position of the attached source sample.";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(SetUpDaughterPlateEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			// A missing or unreadable documentation resource is not treated as an error; any
			// exception gives a placeholder, so the builder always has text to show.
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(),
					"com/renlavex/tags/aliquoting/doc/SetUpDaughterPlateTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(SET_UP_DAUGHTER_PLATE);
	}

	/**
	 * The pattern contains no dot, so DOTALL changes nothing and the key is plain literal text.
	 */
	static final public TaskKey SET_UP_DAUGHTER_PLATE = new TaskKey(Pattern.compile("SET UP DAUGHTER PLATE", Pattern.DOTALL),
			"SET UP DAUGHTER PLATE");

	static {
		// Static initialisers run in textual order, so the key above already exists when this
		// restriction is added, once, at class load.
		SET_UP_DAUGHTER_PLATE.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION));
	}
}
