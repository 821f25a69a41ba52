/* Stand-in for the maker's tag library: an option key of a step. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;

import java.util.regex.Pattern;

public class StepKeyImpl extends AbstractTagComponent implements StepKey {

	/** Only the pattern and display strings are kept: nothing in the stand-in reads the other arguments. */
	public StepKeyImpl(String stepTypes, Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
	}
}
