/* Stand-in for the maker's plugin utilities (not the real library): the well position (RowPosition, ColPosition) of a record/field pair, for the well comparators. */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

final class WellPosition {
	private WellPosition() {
	}

	/** The row letters' place (A = 0, ..., Z, AA, ...); records without a row sort last. */
	static int row(RecMapPair pair) {
		Object row = pair.getFields().get("RowPosition");
		if (row == null || row.toString().isBlank()) {
			return Integer.MAX_VALUE;
		}
		return Location.rowNumber(row.toString().trim().toUpperCase());
	}

	/** The column number; records without a column sort last. */
	static int col(RecMapPair pair) {
		Object col = pair.getFields().get("ColPosition");
		try {
			return col == null ? Integer.MAX_VALUE : Integer.parseInt(col.toString().trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
