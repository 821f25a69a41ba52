/* Stand-in for the maker's plugin utilities (not the real library): the text of a rule (a formula), as given. */
package com.renlavex.sapioutils.shared.expressionevaluator;

public class Rule {
	private final String text;

	public Rule(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
