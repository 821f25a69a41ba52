/* Stand-in for the maker's utility library: text helpers for messages shown to users. */
package com.renlavex.sapioutils.shared.utilities;

import java.util.Collection;
import java.util.StringJoiner;

public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Wraps the message at word boundaries so that no line is longer than the width; existing line
	 * breaks stay, and a word longer than the width gets a line of its own.
	 */
	public static String formatDisplayMessage(String message, int width) {
		if (message == null || width <= 0) {
			return message;
		}
		StringBuilder out = new StringBuilder();
		String[] lines = message.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				out.append('\n');
			}
			int lineLength = 0;
			for (String word : lines[i].split(" ")) {
				if (word.isEmpty()) {
					continue;
				}
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					out.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					out.append(' ');
					lineLength++;
				}
				out.append(word);
				lineLength += word.length();
			}
		}
		return out.toString();
	}

	/** One line per item, each starting with a bullet, e.g. "\u2022 A\n\u2022 B". */
	public static String getListWithBullets(Collection<?> items) {
		StringJoiner joiner = new StringJoiner("\n");
		if (items != null) {
			for (Object item : items) {
				joiner.add("\u2022 " + item);
			}
		}
		return joiner.toString();
	}

	/** A run of the given number of spaces; empty for zero or less. */
	public static String getSpaces(int count) {
		return count <= 0 ? "" : " ".repeat(count);
	}

	/** The items separated by ", ", e.g. "Volume, Concentration". */
	public static String buildString(Collection<?> items) {
		StringJoiner joiner = new StringJoiner(", ");
		if (items != null) {
			for (Object item : items) {
				joiner.add(String.valueOf(item));
			}
		}
		return joiner.toString();
	}
}
