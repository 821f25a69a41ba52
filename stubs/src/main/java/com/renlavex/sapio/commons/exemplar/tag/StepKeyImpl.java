/* Stand-in for the maker's tag library: an option key of a step. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;

import java.util.regex.Pattern;

public class StepKeyImpl extends AbstractTagComponent implements StepKey {

	/** Comma-separated step kinds the key applies to, e.g. "Table,Plugin"; null for any kind. */
	private final String stepTypes;
	/** Passed by the tags as given; nothing in this stand-in reads it. */
	private final boolean flag;

	public StepKeyImpl(String stepTypes, Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
		this.stepTypes = stepTypes;
		this.flag = flag;
	}
}
