/* Stand-in for the maker's tag library: an option key of a notebook experiment entry. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import java.util.List;

/**
 * An entry option key: matched against the option keys of an ELN experiment entry.
 */
public interface NotebookExperimentEntryKey extends TagComponent {

	/** Adds values that an option with this key may carry. */
	void addTagValues(List<? extends TagValue> tagValues);
}
