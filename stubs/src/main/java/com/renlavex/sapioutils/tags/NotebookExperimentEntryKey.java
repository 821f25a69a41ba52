/* Stand-in for the maker's tag library: an entry option key; the matching lives in the exemplar NotebookExperimentEntryKeyImpl. */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;

import java.util.regex.Pattern;

public class NotebookExperimentEntryKey extends NotebookExperimentEntryKeyImpl {

	/** A key with only a pattern, for looking an option up; it names no entry kinds. */
	public NotebookExperimentEntryKey(Pattern regex) {
		super(null, regex, false);
	}
}
