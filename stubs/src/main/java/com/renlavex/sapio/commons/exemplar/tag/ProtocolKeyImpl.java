/* Stand-in for the maker's tag library: an option key of a protocol. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;

import java.util.regex.Pattern;

public class ProtocolKeyImpl extends AbstractTagComponent implements ProtocolKey {

	/** Passed by the tags as given; nothing in this stand-in reads it. */
	private final boolean flag;

	public ProtocolKeyImpl(Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
		this.flag = flag;
	}
}
