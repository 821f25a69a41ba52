/*
 * Stand-in for the maker's plugin utilities (not the real library): a position on a plate or rack,
 * its row letters (left) and column number (right): "B7" is row B, column 7.
 */
package com.renlavex.sapioutils.shared.utilities;

import org.apache.commons.lang3.tuple.MutablePair;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Location extends MutablePair<String, String> {
	private static final Pattern POSITION = Pattern.compile("\\s*([A-Za-z]+)\\s*0*(\\d+)\\s*");

	public Location(String row, String column) {
		super(row, column);
	}

	/** The position written as row letters and column number; a text that is not one gives no row or column. */
	public Location(String position) {
		super(null, null);
		Matcher m = position == null ? null : POSITION.matcher(position);
		if (m != null && m.matches()) {
			left = m.group(1).toUpperCase();
			right = m.group(2);
		}
	}

	/**
	 * The position at the index (from 0) of a grid of the size (rows, columns) filled in the order:
	 * by column, index 9 of 8 by 12 is B2; by row, it is A10.
	 */
	public Location(int index, org.apache.commons.lang3.tuple.Pair<Integer, Integer> rowsAndColumns, com.renlavex.sapioutils.shared.enums.Order order) {
		super(null, null);
		int rows = rowsAndColumns.getLeft();
		int columns = rowsAndColumns.getRight();
		int row = order == com.renlavex.sapioutils.shared.enums.Order.ROW ? index / columns : index % rows;
		int column = order == com.renlavex.sapioutils.shared.enums.Order.ROW ? index % columns : index / rows;
		left = rowLetters(row + 1);
		right = Integer.toString(column + 1);
	}

	/** Sorts the positions in the order they are filled in (see Order). */
	public static void sort(java.util.List<Location> locations, com.renlavex.sapioutils.shared.enums.Order order) {
		java.util.Comparator<Location> byRow = java.util.Comparator.comparingInt(Location::getRowNumber);
		java.util.Comparator<Location> byColumn = java.util.Comparator.comparingInt(Location::getColumnNumber);
		locations.sort(order == com.renlavex.sapioutils.shared.enums.Order.ROW ? byRow.thenComparing(byColumn) : byColumn.thenComparing(byRow));
	}

	/** The position written out (B7). */
	public String getAsString() {
		return toString();
	}

	/** The position of a well or tube's fields (RowPosition, ColPosition). */
	public Location(Map<String, Object> fields) {
		this(fields.get("RowPosition") + "" + fields.get("ColPosition"));
	}

	/** The position of a well or tube. */
	public Location(RecMapPair pair) {
		this(pair.getFields());
	}

	/** The row number, from 1: A is 1, Z 26, AA 27. */
	public int getRowNumber() {
		return rowNumber(left);
	}

	/** The row number of upper-case row letters: A is 1, Z 26, AA 27. */
	public static int rowNumber(String rowLetters) {
		int n = 0;
		for (char c : rowLetters.toCharArray()) {
			n = n * 26 + (c - 'A' + 1);
		}
		return n;
	}

	public int getColumnNumber() {
		return Integer.parseInt(right);
	}

	/** The row letters of a row number from 1: 1 is A, 27 AA. */
	public static String rowLetters(int rowNumber) {
		StringBuilder s = new StringBuilder();
		for (int n = rowNumber; n > 0; n = (n - 1) / 26) {
			s.insert(0, (char) ('A' + (n - 1) % 26));
		}
		return s.toString();
	}

	@Override
	public String toString() {
		return (left == null ? "" : left) + (right == null ? "" : right);
	}
}
