/* Stand-in for the maker's tag library: an option key of a notebook experiment entry. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;

import java.util.List;
import java.util.regex.Pattern;

public class NotebookExperimentEntryKeyImpl extends AbstractTagComponent implements NotebookExperimentEntryKey {

	/** Only the pattern and display strings are kept: nothing in the stand-in reads the other arguments. */
	public NotebookExperimentEntryKeyImpl(String entryTypes, Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
	}

	@Override
	public void addTagValues(List<? extends TagValue> tagValues) {
		registerTagValues(tagValues);
	}
}
