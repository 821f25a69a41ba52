/* Stand-in for the maker's tag library: a value a tag option may carry. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;

import java.util.regex.Pattern;

public class TagValueImpl extends AbstractTagComponent implements TagValue {

	public TagValueImpl(Pattern regex, String... permutations) {
		super(regex, permutations);
	}
}
