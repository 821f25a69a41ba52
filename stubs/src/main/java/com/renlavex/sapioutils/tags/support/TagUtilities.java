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

	public static boolean isWorkflowKeyInWorkflow(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		return findOptionKey(workflowKey, workflowOptions) != null;
	}

	/** The first workflow option key that matches; null when none does. */
	public static String getWorkflowOptionKey(WorkflowKey workflowKey, Map<String, String> workflowOptions) {
		return findOptionKey(workflowKey, workflowOptions);
	}
}
