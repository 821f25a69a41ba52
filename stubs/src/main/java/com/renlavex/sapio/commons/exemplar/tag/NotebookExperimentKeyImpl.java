/* Stand-in for the maker's tag library: an option key of a notebook experiment. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey;

import java.util.regex.Pattern;

public class NotebookExperimentKeyImpl extends AbstractTagComponent implements NotebookExperimentKey {

	/** Only the pattern and display strings are kept: nothing in the stand-in reads the other arguments. */
	public NotebookExperimentKeyImpl(Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
	}
}
