/*
 * Declares an aliquoting tag for the UpdatePlateIdWithFieldValueOnSubmit plugin. Its single task
 * key is allowed on data-collection and plugin tasks in aliquot task sets and carries a DATA TYPE
 * value. Its single field tag marks the source field with an HTML comment and applies to one field
 * type code. In that comment, the trailing word "tag" is matched case-sensitively in lowercase, so
 * "TAG" does not match.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.UpdatePlateIdWithFieldValueOnSubmit;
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

public class UpdatePlateIdWithFieldValueTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Update PlateId With Field Value";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Set the Plate ID field on the Plate records using the value obtained from a tagged field.";
	}

	@Override
	public String getCategory() {
		return "Aliquoting";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(UpdatePlateIdWithFieldValueOnSubmit.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/UpdatePlateIdWithFieldValueTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(UPDATE_PLATE_ID_WITH_FIELD_VALUE);
	}


	@Override
	public List<FieldTag> getFieldTags() {
		// Only one field tag is returned, and it is the one declared at the end of the class.
		return Arrays.asList(UPDATE_PLATEID_WITH_FIELD_VALUE_FIELD_TAG);
	}


	/**
	 * This is a literal phrase with single spaces; DOTALL has no effect because the pattern
	 * contains no dot.
	 */
	public static final TaskKey UPDATE_PLATE_ID_WITH_FIELD_VALUE =
			new TaskKey(
					Pattern.compile("UPDATE PLATE ID WITH FIELD VALUE", Pattern.DOTALL),
					new String[] {
						"UPDATE PLATE ID WITH FIELD VALUE"
					});

	static {
		// The registration happens in a static block that runs after the field is assigned, so the
		// key is never null here.
		UPDATE_PLATE_ID_WITH_FIELD_VALUE.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
	}

	/**
	 * This pattern is the same as the one in PromptforPlateorMatrixIDTag but is a separate
	 * instance. For example, "DATA TYPE NAME [Plate]" yields group 1 "Plate".
	 */
	public static final TagValue DATA_TYPE_NAME =
			new TagValue(
					Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL),
					new String[] {
							"DATA TYPE [{Data Type Name}]",
							"DATA TYPE [Sample]",
							"DATA TYPE [Sample, PlateWell]"
					});

	static {
		// Attaching DATA_TYPE_NAME here makes it the only value the task key accepts.
		UPDATE_PLATE_ID_WITH_FIELD_VALUE.addTagValues(Arrays.asList(DATA_TYPE_NAME));
	}

	// field type code this tag applies to
	public static final FieldTag UPDATE_PLATEID_WITH_FIELD_VALUE_FIELD_TAG =
			new FieldTag(
					Pattern.compile(".*<!--\\s*UPDATE\\s+PLATE\\s+ID\\s+WITH\\s+FIELD\\s+VALUE\\s+tag\\s*-->.*", Pattern.DOTALL),
					Arrays.asList((short)6),
					new String[] {
							"<!-- UPDATE PLATE ID WITH FIELD VALUE tag -->"
					});
}
