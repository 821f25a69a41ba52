/* Stand-in for the maker's plugin utilities (not the real library): takes out the records whose status says they failed. */
package com.renlavex.sapioutils.shared.utilities.filter.impl;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;

public class FailedRecMapPairFilter extends Filter<RecMapPair> {
	@Override
	public boolean shouldRemove(RecMapPair element) {
		Object status = element.getFields().get("ExemplarSampleStatus");
		return status != null && status.toString().startsWith("Failed");
	}
}
