/* Stand-in for the maker's plugin utilities (not the real library): takes out the pairs that hold no record (empty places). */
package com.renlavex.sapioutils.shared.utilities.filter.impl;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;

public class FullDataRecordMapPairFilter extends Filter<RecMapPair> {
	@Override
	public boolean shouldRemove(RecMapPair element) {
		return element.getDataRecord() == null;
	}
}
