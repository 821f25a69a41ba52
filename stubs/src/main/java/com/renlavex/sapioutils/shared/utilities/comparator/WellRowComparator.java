/* Stand-in for the maker's plugin utilities (not the real library): orders records along the rows of a plate (A1, A2, ..., B1, ...). */
package com.renlavex.sapioutils.shared.utilities.comparator;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Comparator;

public class WellRowComparator implements Comparator<RecMapPair> {
	@Override
	public int compare(RecMapPair a, RecMapPair b) {
		int c = Integer.compare(WellPosition.row(a), WellPosition.row(b));
		return c != 0 ? c : Integer.compare(WellPosition.col(a), WellPosition.col(b));
	}
}
