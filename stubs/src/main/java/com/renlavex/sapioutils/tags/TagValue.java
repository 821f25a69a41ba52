/* Stand-in for the maker's tag library: a value a tag option may carry; the matching lives in the exemplar TagValueImpl. */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;

import java.util.regex.Pattern;

public class TagValue extends TagValueImpl {

	public TagValue(Pattern regex, String... permutations) {
		super(regex, permutations);
	}
}
