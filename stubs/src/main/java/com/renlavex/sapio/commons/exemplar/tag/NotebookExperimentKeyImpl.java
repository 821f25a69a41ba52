/* Stand-in for the maker's tag library: an option key of a notebook experiment. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey;

import java.util.regex.Pattern;

public class NotebookExperimentKeyImpl extends AbstractTagComponent implements NotebookExperimentKey {

	/** Passed by the tags as given; nothing in this stand-in reads it. */
	private final boolean flag;

	public NotebookExperimentKeyImpl(Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
		this.flag = flag;
	}
}
