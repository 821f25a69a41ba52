/* Stand-in for the maker's tag library: what every part of a tag (key, value, field tag) offers. */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A piece of a tag: a compiled pattern that option keys, option values or field tags are matched
 * against, and the display strings the workflow builder offers for it.
 */
public interface TagComponent {

	/** The pattern as the tag declared it. */
	Pattern getRegex();

	/** The same pattern compiled again with the given {@link Pattern} flags added to its own. */
	Pattern getRegex(int flags);

	/** Whether the whole text matches the pattern; false for null. */
	boolean matches(String text);

	/** Whether the whole text matches the pattern with the given {@link Pattern} flags added. */
	boolean matches(String text, int flags);

	/** The display strings, in the order they were declared; the first is the main form. */
	List<String> getPermutations();
}
