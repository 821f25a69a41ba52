/* Stand-in for the maker's tag library: an option key of a notebook experiment entry. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;

import java.util.List;
import java.util.regex.Pattern;

public class NotebookExperimentEntryKeyImpl extends AbstractTagComponent implements NotebookExperimentEntryKey {

	/** Comma-separated entry kinds the key applies to, e.g. "Form,Table"; null when not given. */
	private final String entryTypes;
	/** Passed by the tags as given; nothing in this stand-in reads it. */
	private final boolean flag;

	public NotebookExperimentEntryKeyImpl(String entryTypes, Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
		this.entryTypes = entryTypes;
		this.flag = flag;
	}

	@Override
	public void addTagValues(List<? extends TagValue> tagValues) {
		registerTagValues(tagValues);
	}
}
