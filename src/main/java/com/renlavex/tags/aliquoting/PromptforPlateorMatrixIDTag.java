/*
 * Declares an aliquoting tag with two task option keys, one for plate IDs and one for matrix rack
 * IDs. In the workflow builder, both keys are allowed only on data-collection and plugin tasks in
 * aliquot task sets. Only the plate key receives tag values: a DATA TYPE list and SHOW
 * NON-CONTROL. Two field tags mark destination ID fields with HTML comments. Each static block
 * runs after the field it configures, because static initialization follows textual order.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.PromptForMatrixRackIdEntry;
import com.renlavex.aliquot.PromptForPlateIdEntry;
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

public class PromptforPlateorMatrixIDTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Prompt for Plate or Matrix ID";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Prompt the user to scan an ID for either a Plate or a Matrix rack, depending on the task option key.";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		// Plate-ID and matrix-rack plugins are listed in the same order as the task keys returned
		// below.
		return Arrays.asList(PromptForPlateIdEntry.class.getCanonicalName(),PromptForMatrixRackIdEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/PromptforPlateorMatrixIDTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(PROMPT_FOR_PLATE_ID, PROMPT_FOR_MATRIX_RACK_ID);
	}
	
	@Override
	public List<FieldTag> getFieldTags() {
		return Arrays.asList(ALIQUOT_DESTINATION_PLATE_ID, ALIQUOT_DESTINATION_MATRIX_RACK_ID);
	}

	/**
	 * Because \s* allows zero spaces, "PROMPTFORPLATEID" also matches. Group 1 captures "ENFORCE
	 * UNIQUE" when it is present, as in "PROMPT FOR PLATE ID ENFORCE UNIQUE", and is null for
	 * plain "PROMPT FOR PLATE ID".
	 */
	public static final TaskKey PROMPT_FOR_PLATE_ID =
			new TaskKey(
					Pattern.compile("\\s*PROMPT\\s*FOR\\s*PLATE\\s*ID(?:\\s*(ENFORCE\\s*UNIQUE))?\\s*", Pattern.DOTALL),
					new String[] {
						"PROMPT FOR PLATE ID",
						"PROMPT FOR PLATE ID ENFORCE UNIQUE"
					});
	
	static {
		PROMPT_FOR_PLATE_ID.addValidWfBldrTaskType(
				TaskSetType.ALIQUOT, 
				EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
	}
	
	/**
	 * Unlike the plate key, this pattern is a literal phrase with single spaces and no optional
	 * suffix, so "PROMPT  FOR MATRIX RACK ID" with two spaces does not match.
	 */
	public static final TaskKey PROMPT_FOR_MATRIX_RACK_ID =
			new TaskKey(
					Pattern.compile("PROMPT FOR MATRIX RACK ID", Pattern.DOTALL),
					new String[] {
						"PROMPT FOR MATRIX RACK ID"
					});
	
	static {
		// This block registers the valid task types for PROMPT_FOR_MATRIX_RACK_ID.
		PROMPT_FOR_MATRIX_RACK_ID.addValidWfBldrTaskType(
				TaskSetType.ALIQUOT, 
				EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
	}
	
	/**
	 * NAME and S are both optional, so "DATA TYPE", "DATA TYPES" and "DATA TYPE NAME" all match.
	 * Group 1 takes the bracket contents, which cannot contain brackets; "DATA TYPES [Sample,
	 * PlateWell]" yields "Sample, PlateWell".
	 */
	public static final TagValue DATA_TYPE_NAME =
			new TagValue(
					Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL),
					new String[] {
							"DATA TYPE [{Data Type Name}]",
							"DATA TYPE [Sample]",
							"DATA TYPE [Sample, PlateWell]"
					});

	/**
	 * Only surrounding whitespace is allowed, and the words must keep a single space and the
	 * hyphen.
	 */
	public static final TagValue SHOW_NONCONTROL =
			new TagValue(
					Pattern.compile("\\s*SHOW NON-CONTROL\\s*", Pattern.DOTALL),
					new String[] {
							"SHOW NON-CONTROL"
					});

	static {
		// Both values are attached to the plate key only, so the matrix rack key accepts none.
		PROMPT_FOR_PLATE_ID.addTagValues(Arrays.asList(DATA_TYPE_NAME, SHOW_NONCONTROL));	
	}

	// field type codes this tag applies to
	public static final FieldTag ALIQUOT_DESTINATION_PLATE_ID =
			new FieldTag(
					Pattern.compile(".*<!--\\s*ALIQUOT\\s*(DESTINATION|)\\s*PLATE\\s*ID\\s*-->.*", Pattern.DOTALL),
					Arrays.asList((short)4,(short)0,(short)5,(short)1,
							(short)10,(short)13,(short)6,(short)3,
							(short)8,(short)7,(short)9),
					new String[] {
							"<!-- ALIQUOT DESTINATION PLATE ID -->"
					});

	/**
	 * This pattern requires DESTINATION, while the plate pattern's (DESTINATION|) group makes it
	 * optional. As a result, "<!-- ALIQUOT PLATE ID -->" matches only the plate field tag. Both
	 * field tags carry the same list of eleven short codes.
	 */
	public static final FieldTag ALIQUOT_DESTINATION_MATRIX_RACK_ID =
			new FieldTag(
					Pattern.compile(".*<!--\\s*ALIQUOT\\s*DESTINATION\\s*MATRIX\\s*RACK\\s*ID\\s*-->.*", Pattern.DOTALL),
					Arrays.asList((short)4,(short)0,(short)5,(short)1,
							(short)10,(short)13,(short)6,(short)3,
							(short)8,(short)7,(short)9),
					new String[] {
							"<!-- ALIQUOT DESTINATION MATRIX RACK ID -->"
					});
}
