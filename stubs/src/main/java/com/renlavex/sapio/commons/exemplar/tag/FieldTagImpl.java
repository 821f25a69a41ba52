/* Stand-in for the maker's tag library: a tag placed in a data field definition. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag;

import java.util.List;
import java.util.regex.Pattern;

public class FieldTagImpl extends AbstractTagComponent implements FieldTag {

	/** Only the pattern and display strings are kept: nothing in the stand-in reads the other arguments. */
	public FieldTagImpl(Pattern regex, List<Short> validDataTypes, String... permutations) {
		super(regex, permutations);
	}
}
