/* Stand-in for the maker's tag library: a tag placed in a data field definition. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FieldTagImpl extends AbstractTagComponent implements FieldTag {

	/** Field type codes (as the server numbers them) a field must have to carry this tag. */
	private final List<Short> validDataTypes;

	public FieldTagImpl(Pattern regex, List<Short> validDataTypes, String... permutations) {
		super(regex, permutations);
		this.validDataTypes = validDataTypes == null ? Collections.emptyList() : List.copyOf(validDataTypes);
	}
}
