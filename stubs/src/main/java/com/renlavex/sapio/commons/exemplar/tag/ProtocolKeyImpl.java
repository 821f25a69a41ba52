/* Stand-in for the maker's tag library: an option key of a protocol. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;

import java.util.regex.Pattern;

public class ProtocolKeyImpl extends AbstractTagComponent implements ProtocolKey {

	/** Only the pattern and display strings are kept: nothing in the stand-in reads the other arguments. */
	public ProtocolKeyImpl(Pattern regex, boolean flag, String... permutations) {
		super(regex, permutations);
	}
}
