/* Stand-in for the maker's plugin utilities (not the real library): orders records down the columns of a plate (A1, B1, ..., A2, ...). */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;

public class WellColComparator implements Comparator<RecMapPair> {
	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		int c = Integer.compare(WellPosition.col(a), WellPosition.col(b));
		return c != 0 ? c : Integer.compare(WellPosition.row(a), WellPosition.row(b));
	}
}
