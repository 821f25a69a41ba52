/* Stand-in for the maker's exemplar library (not the real one): the older name of RecordModelUtil's helpers. */
package com.renlavex.sapio.commons.exemplar.recordmodel.utils;

import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;

public class RecordModelUtils extends RecordModelUtil {

	private RecordModelUtils() {
	}
}
