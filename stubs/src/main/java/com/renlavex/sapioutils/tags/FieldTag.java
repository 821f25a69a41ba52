/* Stand-in for the maker's tag library: a tag placed in a data field definition; the matching lives in the exemplar FieldTagImpl. */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapio.commons.exemplar.tag.FieldTagImpl;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FieldTag extends FieldTagImpl {

	public FieldTag(Pattern regex, List<Short> validDataTypes, String... permutations) {
		super(regex, validDataTypes, permutations);
	}

	/** A field tag with only a pattern: any field type, no display strings. */
	public FieldTag(Pattern regex) {
		this(regex, Collections.emptyList());
	}
}
