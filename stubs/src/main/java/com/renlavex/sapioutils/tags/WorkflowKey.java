/* Stand-in for the maker's tag library: a workflow option key; the matching lives in the exemplar AbstractTagComponent. */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTagComponent;

import java.util.regex.Pattern;

/**
 * A workflow option key: matched against the option keys of a workflow template.
 */
public class WorkflowKey extends AbstractTagComponent {

	public WorkflowKey(Pattern regex, String... permutations) {
		super(regex, permutations);
	}
}
