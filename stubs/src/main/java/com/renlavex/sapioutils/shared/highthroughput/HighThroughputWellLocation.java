/* Stand-in for the maker's plugin utilities (not the real library): a well's place on a plate, its row letter(s) and column number. */
package com.renlavex.sapioutils.shared.highthroughput;

import java.util.Objects;

public final class HighThroughputWellLocation {
	private final String row;
	private final String column;

	private HighThroughputWellLocation(String row, String column) {
		this.row = row;
		this.column = column;
	}

	/** The location of a row ("A", "b ") and column ("1", "01"); rows are upper-cased, columns read as numbers. */
	public static HighThroughputWellLocation from(String row, String column) {
		String c = column.trim();
		try {
			c = String.valueOf(Integer.parseInt(c));
		} catch (NumberFormatException e) {
			// a column that is no number stays as written
		}
		return new HighThroughputWellLocation(row.trim().toUpperCase(), c);
	}

	public String getRow() {
		return row;
	}

	public String getColumn() {
		return column;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HighThroughputWellLocation other && row.equals(other.row) && column.equals(other.column);
	}

	@Override
	public int hashCode() {
		return Objects.hash(row, column);
	}

	/** Row then column, as A1. */
	@Override
	public String toString() {
		return row + column;
	}
}
