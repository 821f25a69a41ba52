/*
 * Declares a tag that retrieves records of one data type for attached records of another. Its
 * single task key names both types in brackets. It takes one value that chooses whether
 * descendants, ancestors or both are searched, and the registered plugin does the retrieval.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.attach.RetrieveRecordsForRecords;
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

public class RetrieveRecordsforDataTypeTag extends AbstractTag {

	//@formatter:off

	public static final TaskKey RETRIEVE_DATA_TYPE_FOR_DATA_TYPE =
			new TaskKey(
					Pattern.compile("RETRIEVE\\s*\\[([^\\[\\]]+)\\]\\s*FOR\\s*\\[([^\\[\\]]+)\\]"),
					new String[]{"RETRIEVE [Project] FOR [Sample]"
								,"RETRIEVE [Request] FOR [Sample]"
								,"RETRIEVE [DataType] FOR [DataType]"});
	/**
	 * The three alternatives sit in separate groups, so a successful match sets exactly one of
	 * groups 1 to 3. For example, "RETRIEVE BOTH" sets group 3 and leaves groups 1 and 2 null.
	 */
	public static final TagValue RETRIEVE_DESCENDANTS_OR_ANCESTORS =
			new TagValue(
					Pattern.compile(".*RETRIEVE\\s*(?:(DESCENDANTS)|(ANCESTORS)|(BOTH)).*"),
					new String[]{"RETRIEVE DESCENDANTS"
								,"RETRIEVE ANCESTORS"
								,"RETRIEVE BOTH"}
			);
	

	//@formatter:on

	static {
		// Registers the key for all task set types and all task types rather than for a narrow
		// subset.
		RETRIEVE_DATA_TYPE_FOR_DATA_TYPE.addValidWfBldrTaskType(TaskSetType.ALL,
																EnumSet.of(TaskType.ALL));
		RETRIEVE_DATA_TYPE_FOR_DATA_TYPE.addTagValues(Arrays.asList(new com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue[]{RETRIEVE_DESCENDANTS_OR_ANCESTORS}));
	}

	@Override
	public String getTagName() {
		return "Retrieve Records for Data Type";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Retrieve a set of records given a data type name for a set of attached records of a particular data type";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(new String[] {
				RetrieveRecordsForRecords.class.getCanonicalName()
		});
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(),
															   "com/renlavex/tags/workflowcontrol/doc/RetrieveRecordsforDataTypeTag.html")
			);
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		// In the key's pattern, each bracket must hold at least one character and no brackets, and
		// the whitespace around FOR is optional. For "RETRIEVE [Project] FOR [Sample]", group 1 is
		// "Project" and group 2 is "Sample".
		return Arrays.asList(new TaskKey[]{RETRIEVE_DATA_TYPE_FOR_DATA_TYPE});
	}

}
