/* Stand-in for the maker's plugin utilities (not the real library): the order positions of a plate or rack are filled in. */
package com.renlavex.sapioutils.shared.enums;

public enum Order {
	/** Down each column, then the next column: A1, B1, ..., H1, A2. */
	COLUMN,
	/** Along each row, then the next row: A1, A2, ..., A12, B1. */
	ROW
}
