/* Stand-in for the maker's tag library: the pattern and display strings shared by every tag part. */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagComponent;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds the compiled pattern and the display permutations of a key, value or field tag, and does
 * the matching for all of them.
 */
public abstract class AbstractTagComponent implements TagComponent {

	private final Pattern regex;
	private final List<String> permutations;
	private final List<TagValue> tagValues = new ArrayList<>();

	protected AbstractTagComponent(Pattern regex, String... permutations) {
		this.regex = Objects.requireNonNull(regex, "regex");
		this.permutations = permutations == null
				? Collections.emptyList()
				: Collections.unmodifiableList(Arrays.asList(permutations.clone()));
	}

	@Override
	public Pattern getRegex() {
		return regex;
	}

	@Override
	public Pattern getRegex(int flags) {
		int combined = regex.flags() | flags;
		return combined == regex.flags() ? regex : Pattern.compile(regex.pattern(), combined);
	}

	@Override
	public boolean matches(String text) {
		return text != null && regex.matcher(text).matches();
	}

	@Override
	public boolean matches(String text, int flags) {
		return text != null && getRegex(flags).matcher(text).matches();
	}

	@Override
	public List<String> getPermutations() {
		return permutations;
	}

	/** Keeps the values for the keys that accept them (task keys and entry keys). */
	protected void registerTagValues(List<? extends TagValue> values) {
		if (values != null) {
			tagValues.addAll(values);
		}
	}

	/** The first display string, or the pattern text when there is none. */
	@Override
	public String toString() {
		return permutations.isEmpty() ? regex.pattern() : permutations.get(0);
	}
}
