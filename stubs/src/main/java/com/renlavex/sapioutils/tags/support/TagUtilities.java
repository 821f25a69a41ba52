/* Stand-in for the maker's tag library: the exemplar TagUtilities plus the workflow option look-ups. */
package com.renlavex.sapioutils.tags.support;

import com.renlavex.sapioutils.tags.WorkflowKey;

import java.util.Map;

/**
 * Task, entry and experiment look-ups are inherited from the exemplar TagUtilities; this adds
 * the workflow options.
 */
public class TagUtilities extends com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities {

	private TagUtilities() {
	}

	/** The fields whose whole tag text matches the field tag, in the definitions' order. */
	public static java.util.List<com.renlavex.sapioutils.tags.MatchingFieldTag> getMatchingFields(com.renlavex.sapioutils.tags.FieldTag fieldTag,
			com.renlavex.api.datafielddefinition.DataFieldDefinitions definitions) {
		java.util.List<com.renlavex.sapioutils.tags.MatchingFieldTag> list = new java.util.ArrayList<>();
		for (com.renlavex.api.datafielddefinition.DataFieldDefinition def : definitions.getDataFieldDefinitionList()) {
			if (def.tag != null && fieldTag.matches(def.tag)) {
				list.add(new com.renlavex.sapioutils.tags.MatchingFieldTag(fieldTag, def));
			}
		}
		return list;
	}

	public static boolean isWorkflowKeyInWorkflow(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		return findOptionKey(workflowKey, workflowOptions) != null;
	}

	/** The first workflow option key that matches; null when none does. */
	public static String getWorkflowOptionKey(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		return findOptionKey(workflowKey, workflowOptions);
	}
}
