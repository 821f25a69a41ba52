/* Stand-in for the maker's accession service (not the real one): IDs of a prefix, the next number and a suffix. */
package com.renlavex.accessionservice.operators;

import com.renlavex.accessionservice.operators.definitions.AccessionOperator;

public class AccessionWithPrefixSuffix implements AccessionOperator {
	private final String prefix;
	private final String suffix;

	public AccessionWithPrefixSuffix(String prefix, String suffix) {
		this.prefix = prefix == null ? "" : prefix;
		this.suffix = suffix == null ? "" : suffix;
	}

	/** The name of the counter of this prefix and suffix. */
	public static String getDefaultAccessorName(String prefix, String suffix) {
		return "PREFIX_SUFFIX(" + (prefix == null ? "" : prefix) + "," + (suffix == null ? "" : suffix) + ")";
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getSuffix() {
		return suffix;
	}

	@Override
	public Integer getNumberOfDigits() {
		return null;
	}
}
